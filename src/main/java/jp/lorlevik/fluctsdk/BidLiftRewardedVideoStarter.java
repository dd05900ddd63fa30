/*
 * Sets up the BidLift fullscreen video starter for rewarded video: its bid request uses
 * RewardAdRequestFactory and the rewarded video's creative entries. Targeting, settings and the
 * log helpers are passed through unchanged.
 */
package jp.lorlevik.fluctsdk;

import jp.lorlevik.fluctsdk.internal.loader.RewardAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * The BidLift starter of rewarded videos.
 */
public class BidLiftRewardedVideoStarter extends BidLiftFullscreenVideoStarter {
    public BidLiftRewardedVideoStarter(String groupId, String unitId, String pricePoint,
                              BidLiftFullscreenVideoStarter.Listener listener, LorlevikRewardedVideoSettings settings,
                              LorlevikAdRequestTargeting targeting, LogEventDataProvider dataProvider,
                              LogEventRecorder recorder) {
        // Each starter gets its own new factory instance.
        super(groupId, unitId, pricePoint, listener, settings, targeting, dataProvider, recorder, new RewardAdRequestFactory(),
                LorlevikRewardedVideo.creativeEntries());
    }
}
