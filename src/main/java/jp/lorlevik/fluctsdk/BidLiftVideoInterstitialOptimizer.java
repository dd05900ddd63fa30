/*
 * Sets up the BidLift fullscreen video optimizer for video interstitials: requests go through
 * VideoAdRequestFactory and use the interstitial's creative entries and settings.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;

import jp.lorlevik.fluctsdk.internal.loader.VideoAdRequestFactory;

/**
 * The BidLift optimizer of video interstitials.
 */
public class BidLiftVideoInterstitialOptimizer extends BidLiftFullscreenVideoOptimizer {
    public BidLiftVideoInterstitialOptimizer(String groupId, String unitId, String pricePoint,
                                BidLiftFullscreenVideoOptimizer.Listener listener,
                                LorlevikVideoInterstitialSettings settings, Context context) {
        super(groupId, unitId, pricePoint, listener, settings, context, new VideoAdRequestFactory(),
                LorlevikVideoInterstitial.creativeEntries());
    }
}
