/*
 * Sets up the BidLift fullscreen video optimizer for rewarded video: requests go through
 * RewardAdRequestFactory and use the rewarded video's creative entries and settings.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;

import jp.lorlevik.fluctsdk.internal.loader.RewardAdRequestFactory;

/**
 * The BidLift optimizer of rewarded videos.
 */
public class BidLiftRewardedVideoOptimizer extends BidLiftFullscreenVideoOptimizer {
    public BidLiftRewardedVideoOptimizer(String groupId, String unitId, String pricePoint,
                                BidLiftFullscreenVideoOptimizer.Listener listener,
                                LorlevikRewardedVideoSettings settings, Context context) {
        super(groupId, unitId, pricePoint, listener, settings, context, new RewardAdRequestFactory(),
                LorlevikRewardedVideo.creativeEntries());
    }
}
