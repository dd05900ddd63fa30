package jp.lorlevik.fluctsdk.shared;

import androidx.annotation.Nullable;

/**
 * The ad networks that a fullscreen waterfall can hold, with the custom event classes (under
 * jp.lorlevik.mediation) that play their rewarded videos and video interstitials; null where a
 * network has none.
 */
public enum AdNetwork {
    LORLEVIK("RewardedVideoLorlevik", "VideoInterstitialLorlevik"),
    APP_LOVIN("RewardedVideoAppLovin", null),
    AD_COLONY("RewardedVideoAdColony", "VideoInterstitialAdColony"),
    MAIO("RewardedVideoMaio", null),
    UNITY_ADS("RewardedVideoUnityAds", null),
    PANGLE("RewardedVideoPangle", null);

    @Nullable
    private final String rewardedVideoClassName;
    @Nullable
    private final String videoInterstitialClassName;

    AdNetwork(@Nullable String rewardedVideoClassName, @Nullable String videoInterstitialClassName) {
        this.rewardedVideoClassName = rewardedVideoClassName;
        this.videoInterstitialClassName = videoInterstitialClassName;
    }

    @Nullable
    public String getRewardedVideoClassName() {
        return rewardedVideoClassName;
    }

    @Nullable
    public String getVideoInterstitialClassName() {
        return videoInterstitialClassName;
    }

    /** The network whose custom event has this class name, or null. */
    @Nullable
    public static AdNetwork fromClassName(String className) {
        for (AdNetwork network : values()) {
            if (className.equals(network.rewardedVideoClassName) || className.equals(network.videoInterstitialClassName)) {
                return network;
            }
        }
        return null;
    }
}
