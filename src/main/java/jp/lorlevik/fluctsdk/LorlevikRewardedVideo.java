/*
 * Gives the app one rewarded-video object per group and unit pair, kept in a static map keyed by
 * FullscreenAdController.buildKey. getInstance initializes the SDK, checks the settings and then
 * either creates the object or hands the new activity to the existing one. Each object owns one
 * FullscreenAdController built with the rewarded endpoint and creative list, and loadAd, show and
 * isAdLoaded pass straight to it. The controller's events come back through an anonymous
 * AdEventListener that forwards each one to the app's Listener, if one is set.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.internal.LorlevikSDK;
import jp.lorlevik.fluctsdk.internal.adsettings.FullscreenAdController;
import jp.lorlevik.fluctsdk.internal.adsettings.FullscreenVideoController;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.AdColonyParams;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.AppLovinParams;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.LorlevikParams;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.PangleParams;
import jp.lorlevik.fluctsdk.internal.loader.RvEndpoint;
import jp.lorlevik.fluctsdk.shared.BrowserDetector;

/**
 * A rewarded video of one group and unit, one instance for each; its work is FullscreenAdController's.
 */
public class LorlevikRewardedVideo {

    public interface Listener {
        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onOpened(String groupId, String unitId);

        void onStarted(String groupId, String unitId);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onClosed(String groupId, String unitId);

        void onShouldReward(String groupId, String unitId);
    }

    /**
     * No method of this class removes an entry, so each instance and its controller stay for the
     * process's lifetime once created.
     */
    private static final Map<String, LorlevikRewardedVideo> instances = new HashMap<>();

    private final FullscreenAdController controller;
    /**
     * Null until setListener is called; every forwarded event checks it, so events that arrive
     * before a listener is set are dropped, not queued.
     */
    private Listener listener;

    private LorlevikRewardedVideo(String groupId, String unitId, Activity activity, LorlevikRewardedVideoSettings settings) {
        // The controller reports app and zone ids, and each callback passes them on unchanged as
        // the listener's group and unit ids.
        controller = new FullscreenAdController(groupId, unitId, activity, settings, new FullscreenAdController.AdEventListener() {
            @Override
            public void onLoaded(String appId, String zoneId) {
                if (listener != null) {
                    listener.onLoaded(appId, zoneId);
                }
            }

            @Override
            public void onFailedToLoad(String appId, String zoneId, LorlevikErrorCode errorCode) {
                if (listener != null) {
                    listener.onFailedToLoad(appId, zoneId, errorCode);
                }
            }

            @Override
            public void onFailedToPlay(String appId, String zoneId, LorlevikErrorCode errorCode) {
                if (listener != null) {
                    listener.onFailedToPlay(appId, zoneId, errorCode);
                }
            }

            @Override
            public void onOpened(String appId, String zoneId) {
                if (listener != null) {
                    listener.onOpened(appId, zoneId);
                }
            }

            @Override
            public void onStarted(String appId, String zoneId) {
                if (listener != null) {
                    listener.onStarted(appId, zoneId);
                }
            }

            @Override
            public void onClosed(String appId, String zoneId) {
                if (listener != null) {
                    listener.onClosed(appId, zoneId);
                }
            }

            @Override
            public void onShouldReward(String appId, String zoneId) {
                if (listener != null) {
                    listener.onShouldReward(appId, zoneId);
                }
            }
        }, new RvEndpoint(), creativeEntries(),
                new BrowserDetector(activity), FullscreenAdController.mainThreadDispatcher);
    }

    /** The instance of this group and unit, now on this activity; all use the same settings. */
    public static synchronized LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity,
                                                 LorlevikRewardedVideoSettings settings) {
        // Runs first on every call; LorlevikSDK keeps only the first context's application context
        // and ignores later ones.
        LorlevikSDK.initialize(activity);
        // Checked on every call, before the lookup, but only the first call's settings reach a
        // controller, since later calls reuse the existing instance.
        FullscreenVideoController.checkSettings(settings);
        String key = FullscreenAdController.buildKey(groupId, unitId);
        LorlevikRewardedVideo instance = instances.get(key);
        if (instance == null) {
            instance = new LorlevikRewardedVideo(groupId, unitId, activity, settings);
            instances.put(key, instance);
        } else {
            // An existing instance keeps its controller and is given the new activity, rather than
            // a second controller being built.
            instance.controller.attachActivity(activity);
        }
        return instance;
    }

    /** The ad networks' creatives that a rewarded video can play. */
    static List<CreativeEntry> creativeEntries() {
        // Four creative kinds; the video interstitial's list has only two, without the AppLovin
        // and Pangle entries.
        return Arrays.<CreativeEntry>asList(new LorlevikParams.LorlevikRewardedParams(), new AppLovinParams.AppLovinRewardedParams(),
                    new AdColonyParams.AdColonyRewardedParams(), new PangleParams.PangleRewardedParams());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd(LorlevikAdRequestTargeting targeting) {
        controller.loadAd(targeting);
    }

    public void show() {
        controller.show();
    }

    public boolean isAdLoaded() {
        // Answered by controller.canPlay() on each call, so it reflects the controller's state at
        // that moment.
        return controller.canPlay();
    }
}
