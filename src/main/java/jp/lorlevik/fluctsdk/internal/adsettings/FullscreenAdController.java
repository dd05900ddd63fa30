/*
 * Wraps one fullscreen video ad slot, identified by an app id and a zone id, for a host activity
 * that is held only weakly. Load, show and the state queries all go through getOrCreateAd, which
 * builds one FullscreenVideoController on first use, registers this object as its listener and
 * attaches the current activity; that cached ad is the shared state. Failed preconditions are
 * never thrown but posted through the dispatcher to the listener. The ad's own callbacks are
 * forwarded to the AdEventListener, and load failure, play failure and close drop the cached ad so
 * the next call builds a fresh one.
 */
package jp.lorlevik.fluctsdk.internal.adsettings;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.LorlevikSDK;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.loader.UrlAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.BrowserDetector;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * Controller of fullscreen video ads.
 */
public class FullscreenAdController implements FullscreenVideoController.Listener {
    /**
     * Listener for fullscreen ad events.
     */
    public interface AdEventListener {
        void onLoaded(String appId, String zoneId);

        void onFailedToLoad(String appId, String zoneId, LorlevikErrorCode errorCode);

        void onFailedToPlay(String appId, String zoneId, LorlevikErrorCode errorCode);

        void onOpened(String appId, String zoneId);

        void onStarted(String appId, String zoneId);

        void onClosed(String appId, String zoneId);

        void onShouldReward(String appId, String zoneId);
    }

    /**
     * Posts work to the main thread, so the failure callbacks in loadAd and show reach the
     * listener after the calling method has returned; the controller uses the instance passed to
     * its constructor.
     */
    public interface MainThreadDispatcher {
        void post(Runnable runnable);
    }

    /**
     * Default dispatcher that builds a Handler on the main Looper for each post, so runnables are
     * queued to the main thread whatever thread calls post.
     */
    public static MainThreadDispatcher mainThreadDispatcher = new MainThreadDispatcher() {
        @Override
        public void post(Runnable runnable) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    };

    public final String appId;
    public final String zoneId;
    public final FullscreenVideoSettings settings;
    public final AdEventListener listener;
    public final UrlAdRequestFactory adFactory;
    public final List<CreativeEntry> paramsProviders;
    public final BrowserDetector browserDetector;
    public final MainThreadDispatcher dispatcher;

    /**
     * The activity is held only through a WeakReference so the controller does not keep a
     * destroyed activity alive, which is why every later use re-reads activityRef; the ad itself
     * is not created here but on first use.
     */
    public FullscreenAdController(String appId,
                           String zoneId,
                           Activity currentActivity,
                           FullscreenVideoSettings settings,
                           AdEventListener listener,
                           UrlAdRequestFactory adFactory,
                           List<CreativeEntry> creativeEntries,
                           BrowserDetector browserDetector,
                           MainThreadDispatcher dispatcher) {
        this.appId = appId;
        this.zoneId = zoneId;
        this.activityRef = new WeakReference<>(currentActivity);
        this.settings = settings;
        this.listener = listener;
        this.adFactory = adFactory;
        this.paramsProviders = creativeEntries;
        this.browserDetector = browserDetector;
        this.dispatcher = dispatcher;
    }

    // a reference needed by calls to the respective methods of associated ad.
    public WeakReference<Activity> activityRef;

    // ad reference so that we can call show later after calling load on it.
    public FullscreenVideoController ad;

    /**
     * Joins the ids with a hyphen, e.g. "a1" and "z9" give "a1-z9"; ids that contain hyphens can
     * give equal keys, as ("a-b","c") and ("a","b-c") both give "a-b-c".
     */
    public static String buildKey(String appId, String zoneId) {
        return appId + "-" + zoneId;
    }

    /**
     * Checks whether the ad can be played.
     *
     * @return If it is a playable state, it is {@code true}, otherwise {@code false}
     */
    public boolean canPlay() {
        // Returns false rather than failing when the activity is gone or the SDK is not
        // initialized; otherwise the ad is fetched or created and asked for readiness, so this
        // check can itself build and attach an ad.
        final Activity activity = activityRef.get();
        if (activity == null) {
            return false;
        }

        if (!LorlevikSDK.isInitialized()) {
            return false;
        }

        ad = getOrCreateAd(appId, zoneId, activity, settings);
        return ad.isReady();
    }

    public boolean isLoading() {
        // Also goes through getOrCreateAd, so a state query can build and attach a new ad when
        // none is cached.
        final Activity activity = activityRef.get();
        if (ad == null && activity == null) {
            return false;
        }
        ad = getOrCreateAd(appId, zoneId, activity, settings);
        return ad.isLoading();
    }

    public boolean isPlaying() {
        final Activity activity = activityRef.get();
        if (ad == null && activity == null) {
            return false;
        }
        ad = getOrCreateAd(appId, zoneId, activity, settings);
        return ad.isPlaying();
    }

    /**
     * Loads the ad.
     */
    public void loadAd(LorlevikAdRequestTargeting targeting) {
        // Validate COPPA
        boolean isChildForCOPPA = (targeting != null && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs()));
        // Checks run in a fixed order and only the first failing one is reported: child-directed
        // targeting, then a collected activity, then an uninitialized SDK, then no browser; a null
        // targeting counts as not child-directed.
        if (isChildForCOPPA) {
            // Posted rather than called directly, so loadAd returns before the listener hears of
            // the failure; onFailedToLoad also drops any cached ad.
            dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    onFailedToLoad(appId, zoneId, LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS);
                }
            });
            return;
        }

        final Activity activity = activityRef.get();
        if (activity == null) {
            // Context has gone because for instance the activity is already destroyed
            dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    onFailedToLoad(appId, zoneId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            });
            return;
        }
        // An uninitialized SDK is reported here as NO_ADS, while show reports the same condition
        // as ILLEGAL_STATE.
        if (!LorlevikSDK.isInitialized()) {
            dispatcher.post(new Runnable() {
                public void run() {
                    onFailedToLoad(appId, zoneId, LorlevikErrorCode.NO_ADS);
                }
            });
            return;
        }
        // A load needs an installed browser; without one it fails before any ad object is created.
        if (!browserDetector.isBrowserInstalled()) {
            dispatcher.post(new Runnable() {
                public void run() {
                    onFailedToLoad(appId, zoneId, LorlevikErrorCode.BROWSER_NOT_FOUND);
                }
            });

            return;
        }

        // Reuses the cached ad if there is one, so repeated loads go to the same controller; the
        // outcome arrives later through this class's Listener methods.
        ad = getOrCreateAd(appId, zoneId, activity, settings);
        ad.load(targeting);
    }

    /**
     * Returns the cached ad unchanged when set, ignoring the arguments. Otherwise it builds a new
     * controller with application-context log helpers, the shared request factory and the creative
     * entries, registers this as its listener and attaches the activity. The new instance is
     * returned but not stored, so callers assign it to the field. The activity must be non-null
     * when a new ad is built, since its application context is read.
     */
    public final FullscreenVideoController getOrCreateAd(String appId, String zoneId, Activity activity, FullscreenVideoSettings settings) {
        if (ad != null) {
            return ad;
        }
        final FullscreenVideoController ad = new FullscreenVideoController(
                appId,
                zoneId,
                settings,
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext()),
                adFactory,
                paramsProviders);
        ad.setListener(this);
        ad.attach(activity);
        return ad;
    }

    /**
     * Dropping the ad makes the next getOrCreateAd build and attach a fresh one; called after load
     * failure, play failure and close.
     */
    public final void clearAd() {
        ad = null;
    }

    /**
     * Shows the ad.
     */
    public void show() {
        // A collected activity and an uninitialized SDK are both reported as ILLEGAL_STATE through
        // onFailedToPlay, posted asynchronously, and that callback also drops the cached ad.
        if (activityRef.get() == null) {
            dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    onFailedToPlay(appId, zoneId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            });
            return;
        }
        if (!LorlevikSDK.isInitialized()) {
            dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    onFailedToPlay(appId, zoneId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            });
            return;
        }
        // If no ad is cached, because none was loaded or it was cleared after a failure or close,
        // this builds a fresh one and calls show on it.
        ad = getOrCreateAd(appId, zoneId, activityRef.get(), settings);
        ad.show();
    }

    /**
     * Replaces the weakly held activity so later checks, loads and shows use the new one.
     */
    public void attachActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        // If we keep reference to the ad, it doesn't matter if it's a fresh one or not as long as it has been attached with the activity via getOrCreateAd method.
        ad = getOrCreateAd(appId, zoneId, activityRef.get(), settings);
        ad.attach(activity);
    }

    @Override
    public void onLoaded(final String appId, final String zoneId) {
        // A successful load keeps the cached ad so a later show plays that same instance.
        listener.onLoaded(appId, zoneId);
    }

    @Override
    public void onFailedToLoad(final String appId, final String zoneId, final LorlevikErrorCode errorCode) {
        // Clearing before notifying means a listener that calls loadAd again from this callback
        // gets a newly built ad, not the failed one.
        clearAd();
        listener.onFailedToLoad(appId, zoneId, errorCode);
    }

    @Override
    public void onFailedToPlay(String appId, String zoneId, LorlevikErrorCode errorCode) {
        clearAd();
        listener.onFailedToPlay(appId, zoneId, errorCode);
    }

    @Override
    public void onOpened(String appId, String zoneId) {
        listener.onOpened(appId, zoneId);
    }

    @Override
    public void onStarted(final String appId, final String zoneId) {
        listener.onStarted(appId, zoneId);
    }

    @Override
    public void onClosed(final String appId, final String zoneId) {
        // A closed ad is dropped, so the next load starts with a new controller.
        clearAd();
        listener.onClosed(appId, zoneId);
    }

    @Override
    public void onShouldReward(final String appId, final String zoneId) {
        listener.onShouldReward(appId, zoneId);
    }
}
