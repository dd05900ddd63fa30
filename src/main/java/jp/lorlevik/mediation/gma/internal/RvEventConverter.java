/*
 * Turns lorlevik rewarded video events into calls on GMA rewarded callbacks, bound to one adapter
 * instance. Playback methods accept a callback that may be null and then do nothing, which drops
 * events that arrive before a load succeeds. onLoad hands the adapter to GMA and returns the
 * callback that later events use.
 */
package jp.lorlevik.mediation.gma.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;

/** Bridge class to interact between Google Mobile Ads Mediation Adapter. */
public class RvEventConverter {

    /**
     * Passed to onSuccess as the loaded MediationRewardedAd.
     */
    private final MediationRewardedAd instance;
    public RvEventConverter(MediationRewardedAd instance) {
        this.instance = instance;
    }

    public void onOpened(MediationRewardedAdCallback rewardedAdCallback) {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onAdOpened();
        }
    }

    public void onClosed(MediationRewardedAdCallback rewardedAdCallback) {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onAdClosed();
        }
    }

    public void onClicked(MediationRewardedAdCallback rewardedAdCallback) {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.reportAdClicked();
        }
    }

    public void onStarted(MediationRewardedAdCallback rewardedAdCallback) {
        if (rewardedAdCallback != null) {
            // A start event is reported as both a video start and an impression, in that order.
            rewardedAdCallback.onVideoStart();
            rewardedAdCallback.reportAdImpression();
        }
    }

    public MediationRewardedAdCallback onLoad(@NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mMediationAdLoadCallback) {
        // GMA returns the callback for the loaded ad, and the bridge keeps it for all later
        // events.
        return mMediationAdLoadCallback.onSuccess(instance);
    }

    public void onFailedToLoad(@NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mMediationAdLoadCallback,
                               String errorMessage) {
        // There is no null guard here; the caller must pass a non-null load callback.
        mMediationAdLoadCallback.onFailure(errorMessage);
    }

    public void onShouldRewarded(MediationRewardedAdCallback rewardedAdCallback) {
        if (rewardedAdCallback != null) {
            // A reward event marks the video as complete and then grants GMA's default reward
            // item.
            rewardedAdCallback.onVideoComplete();
            rewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
        }
    }

    public void onFailedToPlay(MediationRewardedAdCallback rewardedAdCallback,
                               String errorMessage) {
        if (rewardedAdCallback != null) {
            rewardedAdCallback.onAdFailedToShow(errorMessage);
        }
    }
}
