/*
 * Runs one ad server request on a LorlevikAsyncTask and reports the outcome to a single
 * AdServerCallback. In the background it sets the User-Agent header, adds the advertising ID and
 * limit-ad-tracking flag unless skipped, and executes the request. It wraps the response or the
 * thrown exception, together with the advertising info, in an AdServerResponse, and onPostExecute
 * routes that object to onSuccess or onError. setCallback must be called before the task finishes,
 * or the result is dropped.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.AdvertisingInfoProvider;
import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;

public class AdServerTask extends LorlevikAsyncTask<Void, Void, AdServerTask.AdServerResponse> {

    public interface AdServerCallback {
        void onSuccess(HttpResponse response, AdvertisingHolder advertisingHolder);

        void onError(HttpResponse response, Exception e, AdvertisingHolder advertisingHolder);
    }

    /**
     * doInBackground sets response with a null exception when the call returns, and sets exception
     * with a null response when anything throws.
     */
    public static class AdServerResponse {
        public final HttpResponse response;
        public final Exception exception;
        public final AdvertisingHolder advertisingHolder;

        public AdServerResponse(HttpResponse response, Exception exception, AdvertisingHolder advertisingHolder) {
            this.response = response;
            this.exception = exception;
            this.advertisingHolder = advertisingHolder;
        }

        public static HttpResponse responseOf(AdServerResponse adServerResponse) {
            return adServerResponse.response;
        }

        public AdvertisingHolder getAdvertisingHolder() {
            return advertisingHolder;
        }

        public HttpResponse getResponse() {
            return response;
        }

        public Exception getException() {
            return exception;
        }
    }

    public static final String logTag = "c";
    /**
     * Held weakly so that a pending task does not keep the Context alive; once the Context has
     * been collected, the advertising lookup is skipped.
     */
    public final WeakReference<Context> contextRef;
    public final HttpRequest request;
    public final boolean skipAdvertising;
    public AdServerCallback callback;

    public AdServerTask(Context context, HttpRequest request, boolean skipAdvertising) {
        super(LorlevikAsyncTask.Feature.AD_SERVER_REQUEST);
        this.contextRef = new WeakReference<>(context);
        this.request = request;
        this.skipAdvertising = skipAdvertising;
    }

    public void setCallback(AdServerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public AdServerResponse doInBackground(Void... voids) {
        AdvertisingInfo info = null;
        try {
            Context context = contextRef.get();
            DeviceInfo.initDefaultUserAgent(context);
            // The User-Agent header and the advertising parameters are added here at execution
            // time, not when the factory builds the request.
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(request);
            builder.addHeader("User-Agent", DeviceInfo.getUserAgent());
            // The advertising ID is not sent for child-directed requests
            if (!skipAdvertising && context != null) {
                info = new AdvertisingInfoProvider().getAdvertisingInfo(context);
                // lmt is sent as "1" or "0"; when no info is returned, both ifa and lmt are left
                // off.
                if (info != null) {
                    builder.addQueryParam("ifa", info.getAdvertisingId())
                            .addQueryParam("lmt", info.isLmt() ? "1" : "0");
                }
            }
            HttpClient client = new HttpClient();
            HttpRequest getRequest = builder.build();
            LorlevikInternalLog.d(logTag, "url: " + getRequest.getUrl());
            HttpResponse response = client.execute(getRequest);

            LorlevikInternalLog.dLarge(logTag, response.getBody());

            // An AdvertisingHolder is created on both paths, so the callbacks get whatever info
            // was fetched, or null when the lookup was skipped or the failure came first.
            return new AdServerResponse(response, null, new AdvertisingHolder(info));
        } catch (Exception e) {
            return new AdServerResponse(null, e, new AdvertisingHolder(info));
        }
    }

    @Override
    public void onPostExecute(AdServerResponse response) {
        // Without a callback, the finished result is discarded.
        if (callback == null) {
            return;
        }
        // Only status 200 counts as success: a 204 goes to onError with a null exception, and a
        // thrown failure goes there with a null response.
        if (AdServerResponse.responseOf(response) != null && AdServerResponse.responseOf(response).getStatusCode() == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(response.getResponse(), response.getAdvertisingHolder());
        } else {
            callback.onError(response.getResponse(), response.getException(), response.getAdvertisingHolder());
        }
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Wrapper passed to both callbacks; its advertisingInfo is null when the lookup was skipped,
     * returned nothing, or never ran because an earlier step threw.
     */
    public static class AdvertisingHolder {
        public final AdvertisingInfo advertisingInfo;

        public AdvertisingHolder(AdvertisingInfo advertisingInfo) {
            this.advertisingInfo = advertisingInfo;
        }

        public AdvertisingInfo getAdvertisingInfo() {
            return advertisingInfo;
        }
    }
}
