/*
 * Builds a request whose format parameters come only from the screen size, plus a fixed api list
 * and delivery type, and passes it to the shared builder without targeting.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import android.content.Context;
import android.util.DisplayMetrics;

import jp.lorlevik.fluctsdk.shared.MediaId;

public class BasicAdRequestFactory extends AdRequestFactory {

    /**
     * Targeting is passed as null, so the request carries child=false and underage=false and no
     * targeting fields.
     */
    public AdServerTask createRequest(Context context, MediaId mediaId, String agid, String gender) {
        HttpRequest plainRequest = buildPlainRequest(context);
        return super.buildRequest(context, plainRequest, mediaId, null);
    }

    public final HttpRequest buildPlainRequest(Context context) {
        // devicew and deviceh are raw pixel sizes taken from the display metrics.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new HttpRequest.HttpRequestBuilder("https://sdk.adserver.example/sdk/a/p/")
                .addQueryParam("api", "5,6")
                .addQueryParam("devicew", String.valueOf(displayMetrics.widthPixels))
                .addQueryParam("deviceh", String.valueOf(displayMetrics.heightPixels))
                .addQueryParam("deliveryType", "SDK")
                .addQueryParam("href", "https://creative.adserver.example")
                .build();
    }

}
