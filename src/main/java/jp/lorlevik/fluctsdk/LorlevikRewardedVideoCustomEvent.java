/*
 * Defines the contract each ad-network adapter implements to play one fullscreen video: load with
 * the server's params, show on an activity, report its loadStatus, and name itself and its network
 * SDK version. Results go back through Listener, whose two failure callbacks carry the mapped
 * LorlevikErrorCode together with the network's raw code and extra creative info for the log
 * event.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * A custom event that loads and plays one ad network's fullscreen video. The SDK creates it by
 * class name (jp.lorlevik.mediation.&lt;class name&gt;) with the constructor
 * (Map, Activity, Boolean, Boolean, Listener, LorlevikAdRequestTargeting).
 */
public abstract class LorlevikRewardedVideoCustomEvent {

    public interface Listener {
        void onLoaded(LorlevikRewardedVideoCustomEvent customEvent);

        void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode,
                            String rawErrorCode, FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent);

        void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode,
                            String rawErrorCode, FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onOpened(LorlevikRewardedVideoCustomEvent customEvent);

        void onStarted(LorlevikRewardedVideoCustomEvent customEvent);

        void onClicked(LorlevikRewardedVideoCustomEvent customEvent);

        void onClosed(LorlevikRewardedVideoCustomEvent customEvent);
    }

    public abstract String getName();

    public abstract String getSdkVersion();

    public abstract void load(Map<String, String> params, Activity activity);

    public abstract void show(Activity activity);

    /**
     * Lets the caller query an adapter's load state at any time, separately from the Listener
     * callbacks.
     */
    public abstract AdnetworkStatus loadStatus();
}
