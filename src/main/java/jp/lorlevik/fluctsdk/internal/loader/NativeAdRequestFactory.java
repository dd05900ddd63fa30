/*
 * Builds a native ad request that tells the server which views the app's binder can show, one true
 * or false flag per element. It then passes that request, with the caller's targeting, to the
 * shared builder. The element flag names match the keys NcrEvent logs for the same elements.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import android.content.Context;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.shared.MediaId;

public class NativeAdRequestFactory extends AdRequestFactory {
    public AdServerTask createRequest(Context context, MediaId mediaId, LorlevikViewBinder viewBinder, LorlevikAdRequestTargeting targeting) {
        HttpRequest plainRequest = buildRequest(viewBinder);
        return super.buildRequest(context, plainRequest, mediaId, targeting);
    }

    public HttpRequest buildRequest(LorlevikViewBinder binder) {
        return new HttpRequest.HttpRequestBuilder("https://native.adserver.example/sdk/a/ncr/v1")
                .addQueryParam("ncr_adv", "")
                .addQueryParam("protocols", "7")
                .addQueryParam("e_title", elementPresence(binder, LorlevikViewBinder.Element.TITLE))
                .addQueryParam("e_description", elementPresence(binder, LorlevikViewBinder.Element.DESCRIPTION))
                .addQueryParam("e_mainMedia", elementPresence(binder, LorlevikViewBinder.Element.MAIN_MEDIA))
                .addQueryParam("e_icon", elementPresence(binder, LorlevikViewBinder.Element.ICON))
                .addQueryParam("e_adchoice", elementPresence(binder, LorlevikViewBinder.Element.ADCHOICE))
                .addQueryParam("e_buttonLabel", elementPresence(binder, LorlevikViewBinder.Element.CTA_LABEL))
                .addQueryParam("e_productName", elementPresence(binder, LorlevikViewBinder.Element.PRODUCT_NAME))
                .addQueryParam("e_advertiserName", elementPresence(binder, LorlevikViewBinder.Element.ADVERTISER_NAME))
                .build();
    }

    /**
     * String.valueOf turns the binder's answer into "true" or "false"; for example, a binder with
     * an icon gives e_icon=true.
     */
    public final String elementPresence(LorlevikViewBinder binder, LorlevikViewBinder.Element element) {
        return String.valueOf(binder.hasElement(element));
    }
}
