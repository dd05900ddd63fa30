/*
 * Fetches an ad response for one group and unit and turns it into a Creative through a callback.
 * load builds a request task from the factory, registers callbacks and runs it. On success the
 * body goes through handleResponse, which checks the adStatus field in the JSON before parsing.
 * Each task callback leads to one listener call, either onSucceeded or onFailed.
 */
package jp.lorlevik.fluctsdk.internal.ad.response;

import android.content.Context;

import java.net.HttpURLConnection;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.loader.AdServerTask;
import jp.lorlevik.fluctsdk.internal.loader.BasicAdRequestFactory;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;
import jp.lorlevik.fluctsdk.shared.MediaId;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeRequest {
    public static final String TAG = "CreativeRequest";

    public final String groupId;
    public final String unitId;
    public final int width;
    public final int height;
    public final BasicAdRequestFactory requester;

    public final Callback listener;

    public CreativeRequest(String groupId, String unitId, int width, int height, BasicAdRequestFactory requester, Callback listener) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.width = width;
        this.height = height;
        this.requester = requester;
        this.listener = listener;
    }

    public void load(Context context) {
        AdServerTask task = requester.createRequest(context, new MediaId(groupId, unitId), String.valueOf(height), String.valueOf(width));
        task.setCallback(new AdServerTask.AdServerCallback() {
            @Override
            public void onSuccess(HttpResponse response, AdServerTask.AdvertisingHolder holder) {
                try {
                    LorlevikInternalLog.d(TAG, "success request g: %s, u: %s", groupId, unitId);
                    // Any JSONException from parsing the body, reading adStatus or running
                    // Creative.parse is thrown before the listener is called and lands in the
                    // catch below as SERVER_ERROR.
                    handleResponse(response);
                } catch (JSONException e) {
                    LorlevikInternalLog.d(TAG, "invalid json, error: %s", e.toString());
                    listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
                }
            }

            @Override
            public void onError(HttpResponse response, Exception e, AdServerTask.AdvertisingHolder holder) {
                LorlevikInternalLog.d(TAG, "failed request g: %s, u: %s", groupId, unitId);
                listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
            }
        });
        task.execute();
    }

    public void handleResponse(HttpResponse response) throws JSONException {
        JSONObject json = new JSONObject(response.getBody());

        // adStatus is read from the JSON body, not taken from the HTTP status; a missing or
        // non-integer field throws JSONException.
        int adStatus = json.getInt("adStatus");
        // 204 means the server had no ad and maps to NO_ADS; any other value except 200 is treated
        // as SERVER_ERROR.
        if (adStatus == HttpURLConnection.HTTP_NO_CONTENT) {
            LorlevikInternalLog.d(TAG, "no ad");
            listener.onFailed(LorlevikErrorCode.NO_ADS);
            return;
        }

        if (adStatus != HttpURLConnection.HTTP_OK) {
            LorlevikInternalLog.d(TAG, "invalid ad status, ad status: %s", adStatus);
            listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
            return;
        }

        Creative creative = Creative.parse(json, unitId);
        // null means no ad in the response matched this unitId with a non-null price.
        if (creative == null) {
            listener.onFailed(LorlevikErrorCode.NO_ADS);
        } else {
            listener.onSucceeded(creative);
        }
    }

    /**
     * Receives the outcome of load; the shown code calls it from the task's callbacks.
     */
    public interface Callback {
        void onSucceeded(Creative creative);

        void onFailed(LorlevikErrorCode code);
    }
}
