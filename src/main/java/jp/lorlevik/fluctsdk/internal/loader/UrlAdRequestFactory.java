/*
 * Builds screen-size requests on an endpoint that each subclass returns from getUrl. It adds the
 * measurement API parameter when enabled, then passes the result with the targeting to the shared
 * builder.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import android.content.Context;
import android.util.DisplayMetrics;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.internal.ApiFramework;
import jp.lorlevik.fluctsdk.shared.MediaId;

abstract public class UrlAdRequestFactory extends AdRequestFactory {
    public AdServerTask createRequest(Context context, MediaId mediaId, LorlevikAdRequestTargeting targeting) {
        HttpRequest plainRequest = buildRequest(context);
        return super.buildRequest(context, plainRequest, mediaId, targeting);
    }

    public HttpRequest buildRequest(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // devicew and deviceh are physical pixels, while w and h give the same sizes in
        // density-independent pixels, rounded: 1080 px at density 2.625 gives 411.43, sent as 411.
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(getUrl())
                .addQueryParam("protocols", "3,6")
                .addQueryParam("devicew", String.valueOf(displayMetrics.widthPixels))
                .addQueryParam("deviceh", String.valueOf(displayMetrics.heightPixels))
                .addQueryParam("w", String.valueOf(Math.round(displayMetrics.widthPixels / displayMetrics.density)))
                .addQueryParam("h", String.valueOf(Math.round(displayMetrics.heightPixels / displayMetrics.density)));
        // The api parameter is present only when Lorlevik.useOmsdk() returns true; otherwise the
        // request carries no API framework list.
        if (Lorlevik.useOmsdk()) {
            builder.addQueryParam("api", ApiFramework.joinValues(ApiFramework.OMID1));
        }
        return builder.build();
    }

    /**
     * Subclasses return the endpoint here, and buildRequest calls it for every request.
     */
    abstract public String getUrl();
}
