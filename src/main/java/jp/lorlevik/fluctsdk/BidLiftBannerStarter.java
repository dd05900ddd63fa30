/*
 * Shows a BidLift banner after a single bid request for the high unit. On success the high unit is
 * shown with the creative's ad JSON as its page; on failure the low unit is shown with
 * LoadByGroupHtmlFactory. Both paths meet in show, which builds a LorlevikAdView with the caller's
 * targeting and forwards its load, failure and leave-application events to the listener. unloadAd
 * blocks a late show and releases the current view.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;

import jp.lorlevik.fluctsdk.internal.ad.response.Creative;
import jp.lorlevik.fluctsdk.internal.ad.response.CreativeRequest;
import jp.lorlevik.fluctsdk.internal.ad.template.HtmlFactory;
import jp.lorlevik.fluctsdk.internal.ad.template.LoadByGroupHtmlFactory;
import jp.lorlevik.fluctsdk.internal.ad.template.SetResponseHtmlFactory;
import jp.lorlevik.fluctsdk.internal.loader.BasicAdRequestFactory;

/**
 * BidLift banner, first in the waterfall: asks for a bid on the high unit and shows its creative;
 * when there is none, it shows the low unit the usual way (the ad server's page picks the ad).
 */
public class BidLiftBannerStarter {

    public interface Listener {
        void onLoaded(LorlevikAdView adView);

        void onFailedToLoad(LorlevikErrorCode errorCode);

        void onLeftApplication();
    }

    private final String groupId;
    private final String lowUnitId;
    private final String highUnitId;
    private final Listener listener;
    private LorlevikAdView adView;
    /**
     * Set by unloadAd and never cleared, so a bid answered after unloading shows nothing.
     */
    private boolean unloaded;

    public BidLiftBannerStarter(String groupId, String lowUnitId, String highUnitId, Listener listener) {
        this.groupId = groupId;
        this.lowUnitId = lowUnitId;
        this.highUnitId = highUnitId;
        this.listener = listener;
    }

    public void request(final int width, final int height, final Context context,
                        final LorlevikAdRequestTargeting targeting) {
        // The bid request carries no targeting; only the view built in show receives it.
        new CreativeRequest(groupId, highUnitId, width, height, new BasicAdRequestFactory(), new CreativeRequest.Callback() {
            @Override
            public void onSucceeded(Creative creative) {
                show(context, highUnitId, width, height, targeting, new SetResponseHtmlFactory(creative.getAdJson()));
            }

            @Override
            public void onFailed(LorlevikErrorCode code) {
                // Any failure code from the high unit leads to the low unit, and the code itself
                // is not passed on.
                show(context, lowUnitId, width, height, targeting, new LoadByGroupHtmlFactory());
            }
        }).load(context);
    }

    private void show(Context context, String unitId, int width, int height,
                      LorlevikAdRequestTargeting targeting, HtmlFactory htmlFactory) {
        if (unloaded) {
            return;
        }
        // Stored so the listener can return the view in onLoaded and unloadAd can release it.
        adView = new LorlevikAdView(context, groupId, unitId, width, height, targeting, new LorlevikAdView.Listener() {
            @Override
            public void onLoaded() {
                listener.onLoaded(adView);
            }

            @Override
            public void onFailedToLoad(LorlevikErrorCode errorCode) {
                listener.onFailedToLoad(errorCode);
            }

            @Override
            public void onLeftApplication() {
                listener.onLeftApplication();
            }

            @Override
            public void onUnloaded() {
            }
        }, htmlFactory);
        adView.loadAd();
    }

    public void unloadAd() {
        unloaded = true;
        if (adView != null) {
            adView.unloadAd();
            adView = null;
        }
    }
}
