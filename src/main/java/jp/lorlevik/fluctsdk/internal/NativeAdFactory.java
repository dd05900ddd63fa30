/*
 * Turns a response body into a native ad. The first entry of the ads array becomes a video
 * presenter when its asset has a vasttag string and an image ad otherwise; both share the
 * process-wide bitmap cache.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;

import jp.lorlevik.fluctsdk.internal.event.NcrEventListener;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdFactory {
    public final Context context;

    public NativeAdFactory(Context context) {
        this.context = context;
    }

    public NativeAd2 createAd(String body, final NcrEventListener eventListener, LogEventDataProvider logEventDataProvider) throws JSONException {
        final JSONObject json = new JSONObject(body);

        // A body without ads yields null rather than an error, while an empty ads array makes
        // getJSONObject(0) throw JSONException.
        if (!json.has("ads")) {
            return null;
        }

        final JSONArray ads = json.getJSONArray("ads");
        final JSONObject adJson = ads.getJSONObject(0);
        if (isVideoAd(adJson)) {
            final VideoAd ad = new VideoAd(adJson);
            return new VideoAdPresenter(context, ad, new CacheService(context), BitmapCache.getCache(context), eventListener, logEventDataProvider);
        } else {
            final ImageAd ad = new ImageAd(adJson);
            return new ImageNativeAd(context, ad, BitmapCache.getCache(context), eventListener);
        }
    }

    /**
     * Any JSONException, such as a missing asset or vasttag, counts as not video, so such entries
     * take the image path.
     */
    public final boolean isVideoAd(JSONObject json) {
        try {
            json.getJSONObject("asset").getString("vasttag");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
