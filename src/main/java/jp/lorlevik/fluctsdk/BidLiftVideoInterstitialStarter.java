/*
 * Sets up the BidLift fullscreen video starter for video interstitials: its bid request uses
 * VideoAdRequestFactory and the interstitial's creative entries. Targeting, settings and the log
 * helpers are passed through unchanged.
 */
package jp.lorlevik.fluctsdk;

import jp.lorlevik.fluctsdk.internal.loader.VideoAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * The BidLift starter of video interstitials.
 */
public class BidLiftVideoInterstitialStarter extends BidLiftFullscreenVideoStarter {
    public BidLiftVideoInterstitialStarter(String groupId, String unitId, String pricePoint,
                              BidLiftFullscreenVideoStarter.Listener listener, LorlevikVideoInterstitialSettings settings,
                              LorlevikAdRequestTargeting targeting, LogEventDataProvider dataProvider,
                              LogEventRecorder recorder) {
        // Each starter gets its own new factory instance.
        super(groupId, unitId, pricePoint, listener, settings, targeting, dataProvider, recorder, new VideoAdRequestFactory(),
                LorlevikVideoInterstitial.creativeEntries());
    }
}
