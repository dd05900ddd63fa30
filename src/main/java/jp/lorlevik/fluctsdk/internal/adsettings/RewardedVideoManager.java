/*
 * Runs a waterfall of rewarded-video adapters for one media and slot ID. load builds an adapter
 * per creative, sorts them by priority and loads them one at a time, moving to the next when the
 * current one fails and reporting NO_ADS after the last. adapters and currentIndex together
 * identify the one live adapter; every callback is ignored unless it comes from that adapter while
 * the manager is in the matching ManagerState. The activity is held weakly and must be set through
 * setActivity before load or play. Each step is recorded as a LogEvent in eventRecorder, printed
 * in debug mode, and reported to the ManagerListener keyed by media and slot ID.
 */
package jp.lorlevik.fluctsdk.internal.adsettings;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.internal.loader.AdEventTrackerFactory;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class RewardedVideoManager implements RewardedVideoAdapter.AdapterCallback {
    public ManagerListener listener;
    public final RewardedVideoAdapterFactory adapterFactory;
    public final AdEventTrackerFactory trackingSender;
    public final String mediaId;
    public final String slotId;
    public final FullscreenVideoSettings settings;
    public LorlevikAdRequestTargeting targeting;
    public final LogEventDataProvider dataProvider;
    public final LogEventRecorder eventRecorder;

    public AdvertisingInfo adInfo;
    /**
     * Stays -1 until load picks the first adapter; afterwards it is the index of the adapter whose
     * callbacks count.
     */
    public int currentIndex;
    /**
     * Weak, so the manager does not keep the activity alive. Once it is cleared, createAdapters
     * builds nothing, and loadAdapter and play report ILLEGAL_STATE.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Replaced on every load that reaches createAdapters, and null before that; play and the
     * callbacks check for null.
     */
    public List<RewardedVideoAdapter> adapters;
    public ManagerState state;

    /**
     * Tags every event this manager records as belonging to the rewarded endpoint.
     */
    public static final FullscreenVideoLogEventBuilder.EndpointType ENDPOINT_TYPE =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    @SuppressWarnings("PMD.ExcessiveParameterList")
    public RewardedVideoManager(
            String mediaId,
            String slotId,
            FullscreenVideoSettings settings,
            LorlevikAdRequestTargeting targeting,
            LogEventDataProvider dataProvider,
            LogEventRecorder eventRecorder,
            AdvertisingInfo adInfo,
            ManagerListener listener,
            RewardedVideoAdapterFactory adapterFactory,
            AdEventTrackerFactory trackingSender
    ) {
        this.mediaId = mediaId;
        this.slotId = slotId;
        this.settings = settings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.eventRecorder = eventRecorder;
        this.adInfo = adInfo;
        this.currentIndex = -1;
        this.state = ManagerState.NOT_LOADED;
        this.listener = listener;
        this.adapterFactory = adapterFactory;
        this.trackingSender = trackingSender;
    }

    /**
     * Returns an empty list when no activity is set or it has been collected, which load then
     * reports as FAILED_MAKE_ADAPTERS. A creative whose adapter cannot be built is skipped after a
     * CREATIVE_PARSE_ERROR is recorded, so one bad creative does not stop the rest.
     */
    public List<RewardedVideoAdapter> createAdapters(CreativeSettings config) {
        List<RewardedVideoAdapter> list = new ArrayList<>();
        if (activityRef == null) { return list; }
        final Activity activity = activityRef.get();
        if (activity == null) { return list; }

        for (Creative creative : config.getCreatives()) {
            try {
                // When the config says to ignore local settings, both flags are false; otherwise
                // they take the local settings' test and debug modes.
                RewardedVideoAdapter adapter = adapterFactory.createAdapter(
                        creative,
                        activity,
                        !(config.isIgnoreLocalSettings())
                                ? this.settings.isTestMode() : false,                    // globalTestMode
                        (!config.isIgnoreLocalSettings() && this.settings.isDebugMode()),// globalDebugMode
                        this,
                        this.targeting
                );
                list.add(adapter);
            } catch (Throwable e) {
                LogEvent event;
                // Reflection wraps what the custom event's constructor threw. Unwrapping it lets
                // an AdnetworkCreativeParseException keep its own error code, while everything
                // else is reported as WRONG_CONFIGURATION.
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException) e).getTargetException();
                }

                if (e instanceof AdnetworkCreativeParseException) {
                    event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(((AdnetworkCreativeParseException) e).errorCode)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                } else {
                    event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                }
                this.eventRecorder.addEvent(event);
                logEvent(event);
            }
        }
        // Sorts by ascending priority: an adapter with priority 1 is tried before one with
        // priority 2, so index 0 holds the lowest value.
        Collections.sort(list, new Comparator<RewardedVideoAdapter>() {
            @Override
            public int compare(RewardedVideoAdapter lhs, RewardedVideoAdapter rhs) {
                if (lhs.getCreative().getPriority() < rhs.getCreative().getPriority()) {
                    return -1;
                }
                return 1;
            }
        });
        return list;
    }

    /**
     * The two early exits both report WRONG_CONFIGURATION but record different events:
     * FAILED_MAKE_AD_CONFIG when the config lists no creatives, and FAILED_MAKE_ADAPTERS when
     * creatives exist but none could be built, including when no activity is set.
     */
    public void load(CreativeSettings config) {
        if (config.getCreatives().size() == 0) {
            final LogEvent failedMakeAdConfigEvent =
                    this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .build();
            this.eventRecorder.addEvent(failedMakeAdConfigEvent);
            logEvent(failedMakeAdConfigEvent);
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.slotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        this.adapters = createAdapters(config);
        if (this.adapters.size() == 0) {
            final LogEvent failedMakeAdaptersEvent =
                    this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .build();
            this.eventRecorder.addEvent(failedMakeAdaptersEvent);
            logEvent(failedMakeAdaptersEvent);
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.slotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // Starts the waterfall at the first adapter; later ones are loaded only from
        // onAdapterFailedToLoad.
        this.currentIndex = 0;
        loadAdapter(this.adapters, currentIndex);
    }

    /**
     * Plays the current adapter once it has loaded; otherwise reports NOT_READY.
     */
    public void play() {
        // Any exception is recorded as a CRASH event and then rethrown to the caller.
        try {
            if (this.adapters == null || this.adapters.isEmpty() || this.state != ManagerState.LOADED) {
                if (this.listener != null) {
                    this.listener.onFailedToPlay(this.mediaId, this.slotId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }

            if (this.activityRef == null) {
                if (this.listener != null) {
                    this.listener.onFailedToPlay(this.mediaId, this.slotId, LorlevikErrorCode.ILLEGAL_STATE);
                }
                return;
            }

            final Activity activity = activityRef.get();
            if (activity == null) {
                if (this.listener != null) {
                    this.listener.onFailedToPlay(this.mediaId, this.slotId, LorlevikErrorCode.ILLEGAL_STATE);
                }
                return;
            }

            this.adapters.get(this.currentIndex).play(activity);
        } catch (Exception e) {
            logException(e);
            throw e;
        }
    }

    @Override
    public void onAdapterLoaded(RewardedVideoAdapter adapter) {
        try {
            // Only a result from the current adapter while loading counts, so a late success from
            // an adapter the waterfall already moved past is dropped.
            if (state != ManagerState.LOADING || this.adapters == null || adapter != this.adapters.get(currentIndex)) {
                return;
            }

            this.state = ManagerState.LOADED;

            final LogEvent readyEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.READY)
                    .setCreative(adapter.getCreative()).setAdapter(adapter).build();
            this.eventRecorder.addEvent(readyEvent);
            logEvent(readyEvent);

            if (this.listener != null) {
                this.listener.onLoaded(this.mediaId, this.slotId);
            }
        } catch (Exception e) {
            logException(e);
            throw e;
        }
    }

    @Override
    public void onAdapterFailedToLoad(RewardedVideoAdapter adapter, LorlevikErrorCode lorlevikError, String adnwErrorCode,
                               FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo) {
        try {
            if (this.state != ManagerState.LOADING || this.adapters == null || adapter != this.adapters.get(this.currentIndex)) {
                return;
            }

            // FAILED_READY is recorded for every adapter that fails; NOFILL is recorded only once,
            // when the whole list is exhausted.
            final LogEvent failedReadyEvent =
                    this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                            .setCreative(adapter.getCreative()).setAdapter(adapter)
                            .setErrorCode(lorlevikError).setAdnwErrorCode(adnwErrorCode)
                            .setExtraCreativeInfo(extraInfo)
                            .build();
            this.eventRecorder.addEvent(failedReadyEvent);
            logEvent(failedReadyEvent);

            // Checks for the last adapter. With 3 adapters, a failure at index 2 gives 3 - 1 <= 2,
            // so the slot reports NO_ADS; at index 0 or 1 the next adapter is loaded instead.
            if ((this.adapters.size() - 1) <= this.currentIndex) {
                this.state = ManagerState.NOT_LOADED;

                final LogEvent nofillEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.NOFILL)
                        .setCreative(adapter.getCreative()).setAdapter(adapter)
                        .setErrorCode(lorlevikError).setAdnwErrorCode(adnwErrorCode)
                        .build();
                this.eventRecorder.addEvent(nofillEvent);
                logEvent(nofillEvent);

                if (this.listener != null) {
                    this.listener.onFailedToLoad(this.mediaId, this.slotId, LorlevikErrorCode.NO_ADS);
                }
                return;
            }
            this.currentIndex = this.currentIndex + 1;
            loadAdapter(this.adapters, currentIndex);
        } catch (Exception e) {
            logException(e);
            throw e;
        }
    }

    /**
     * The state becomes LOADING before adapter.load, so a synchronous result from the adapter
     * passes the state check in the callbacks. A missing or collected activity reports
     * ILLEGAL_STATE and leaves the state as it was.
     */
    public void loadAdapter(List<RewardedVideoAdapter> adapters, int i) {
        if (this.activityRef == null) {
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.slotId, LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }

        final RewardedVideoAdapter adapter = adapters.get(i);
        final Activity activity = activityRef.get();

        if (adapter == null || activity == null){
            if (this.listener != null) {
                this.listener.onFailedToLoad(this.mediaId, this.slotId, LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }

        this.state = ManagerState.LOADING;
        adapter.load(activity);

        // Recorded after load returns, once the network request has been issued.
        final LogEvent requestAdnwEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                .setCreative(adapter.getCreative()).setAdapter(adapter).build();
        this.eventRecorder.addEvent(requestAdnwEvent);
        logEvent(requestAdnwEvent);
    }


    @Override
    public void onAdapterShouldReward(RewardedVideoAdapter adapter) {
        try {
            // A reward counts only after onAdapterStarted has moved the manager to PLAY; a reward
            // reported before the start callback is dropped.
            if (this.state != ManagerState.PLAY || this.adapters == null || adapter != this.adapters.get(this.currentIndex)) {
                return;
            }

            final LogEvent completeEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                    .setCreative(adapter.getCreative()).setAdapter(adapter).build();
            this.eventRecorder.addEvent(completeEvent);
            logEvent(completeEvent);

            if (this.listener != null) {
                this.listener.onShouldReward(this.mediaId, this.slotId);
            }
        } catch (Exception e) {
            logException(e);
            throw e;
        }
    }

    @Override
    public void onAdapterFailedToPlay(
            RewardedVideoAdapter adapter,
            LorlevikErrorCode lorlevikError,
            String adnwErrorCode,
            FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo
    ) {
        try {
            // Accepted both before start (LOADED) and during playback (PLAY), so a show that fails
            // before starting is reported too.
            if ((this.state != ManagerState.LOADED && this.state != ManagerState.PLAY) || this.adapters == null || adapter != this.adapters.get(this.currentIndex)) {
                return;
            }

            this.state = ManagerState.NOT_LOADED;

            final LogEvent failedPlayEvent =
                    this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                            .setCreative(adapter.getCreative()).setAdapter(adapter)
                            .setErrorCode(lorlevikError).setAdnwErrorCode(adnwErrorCode)
                            .setExtraCreativeInfo(extraInfo)
                            .build();
            this.eventRecorder.addEvent(failedPlayEvent);
            logEvent(failedPlayEvent);

            if (this.listener != null) {
                this.listener.onFailedToPlay(this.mediaId, this.slotId, lorlevikError);
            }
        } catch (Exception e) {
            // Unlike load, reward and close, this callback logs the exception without rethrowing
            // it, as the start and click callbacks also do.
            logException(e);
        }
    }

    @Override
    public void onAdapterOpened(RewardedVideoAdapter adapter) {
        // Opened is forwarded only while LOADED, that is, before onAdapterStarted switches the
        // state to PLAY; an open reported after the start is dropped.
        if (this.state != ManagerState.LOADED || this.adapters == null || adapter != this.adapters.get(this.currentIndex)) {
            return;
        }
        if (this.listener != null) {
            this.listener.onOpened(this.mediaId, this.slotId);
        }
    }

    @Override
    public void onAdapterStarted(RewardedVideoAdapter adapter) {
        try {
            if (this.state != ManagerState.LOADED || this.adapters == null || adapter != this.adapters.get(this.currentIndex)) {
                return;
            }

            // Switching to PLAY is what lets the reward, click and close callbacks through.
            this.state = ManagerState.PLAY;

            // Tracking info is sent only for creatives of type ADNW.
            if (Creative.AdNetworkType.ADNW == adapter.getCreative().getType()) {
                trackingSender.createTracker().sendTrackingEvent(
                        adapter.getCreative().getTrackingUrl()
                );
            }
            final LogEvent startEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.START)
                    .setCreative(adapter.getCreative()).setAdapter(adapter).build();
            this.eventRecorder.addEvent(startEvent);
            logEvent(startEvent);

            if (this.listener != null) {
                this.listener.onStarted(this.mediaId, this.slotId);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void onAdapterClicked(RewardedVideoAdapter adapter) {
        try {
            if (this.state != ManagerState.PLAY || this.adapters == null || adapter != this.adapters.get(this.currentIndex)) {
                return;
            }
            final LogEvent clickEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.CLICK)
                    .setCreative(adapter.getCreative()).setAdapter(adapter).build();
            this.eventRecorder.addEvent(clickEvent);
            logEvent(clickEvent);

            if (this.listener != null) {
                this.listener.onClicked(this.mediaId, this.slotId);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void onAdapterClosed(RewardedVideoAdapter adapter) {
        try {
            if (this.state != ManagerState.PLAY || this.adapters == null || adapter != this.adapters.get(this.currentIndex)) {
                return;
            }

            // Ends the cycle, so a later play reports NOT_READY; showing again needs a new load,
            // which builds fresh adapters.
            this.state = ManagerState.NOT_LOADED;

            final LogEvent closeEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.CLOSE)
                    .setCreative(adapter.getCreative()).setAdapter(adapter).build();
            this.eventRecorder.addEvent(closeEvent);
            logEvent(closeEvent);

            if (this.listener != null) {
                this.listener.onClosed(this.mediaId, this.slotId);
            }
        } catch (Exception e) {
            logException(e);
            throw e;
        }
    }

    /**
     * Every event carries the media and slot pair, data provider, ad info and the shared
     * LatencyManager. Targeting is attached only when present, and callers add creative, adapter
     * and error details.
     */
    public final FullscreenVideoLogEventBuilder createEventBuilder(FullscreenVideoLogEventBuilder.Event event) {
        final FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, event)
                .setMediaId(new MediaId(mediaId, slotId))
                .setDataProvider(dataProvider)
                .setAdInfo(adInfo)
                .setLatencyManager(LatencyManager.getInstance());

        if (this.targeting != null) {
            builder.setUserTargetingInfo(this.targeting);
        }
        return builder;
    }

    /**
     * Records a CRASH event with the stack trace; each caller decides whether to rethrow
     * afterwards.
     */
    public final void logException(Exception e) {
        final LogEvent crashEvent = this.createEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(e)).build();
        this.eventRecorder.addEvent(crashEvent);
        logEvent(crashEvent);
    }

    /**
     * Callers always record events; this method only controls printing to logcat, which follows
     * the local debug setting and not the per-config flag.
     */
    public final void logEvent(LogEvent event) {
        if (!this.isDebugEnabled()) {
            return;
        }
        Log.d("[LorlevikSDK]", event.logMessage());
    }

    /**
     * Reports the current adapter's network status, not the manager state, so it can differ from
     * ManagerState.LOADED.
     */
    public boolean isAdLoaded() {
        try {
            return this.adapters != null && !this.adapters.isEmpty() &&
                this.adapters.get(this.currentIndex).isLoaded();
        } catch (Exception e) {
            logException(e);
            throw e;
        }
    }

    public boolean isDebugEnabled() {
        return settings.isDebugMode();
    }

    /**
     * Must be called before load. The manager reads the activity from this reference each time it
     * creates, loads or plays adapters.
     */
    public void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    /**
     * Wraps the activity in a weak reference. A later call replaces the reference used by
     * subsequent loads and plays.
     */
    @SuppressWarnings({"PMD.CommentDefaultAccessModifier", "PMD.AvoidDeeplyNestedIfStmts", "PMD.SingularField"})
    public void setActivity(Activity activity){
        setActivityRef(new WeakReference<Activity>(activity));
    }

    /**
     * Errors reported here are WRONG_CONFIGURATION for a bad config, NO_ADS when every adapter
     * failed, ILLEGAL_STATE when the activity is missing, NOT_READY when play finds no loaded
     * ad, and otherwise the adapter's own play error.
     */
    public interface ManagerListener {
        void onLoaded(String mediaId, String slotId);
        void onFailedToLoad(String mediaId, String slotId, LorlevikErrorCode errorCode);
        void onShouldReward(String mediaId, String slotId);
        void onFailedToPlay(String mediaId, String slotId, LorlevikErrorCode errorCode);
        void onOpened(String mediaId, String slotId);
        void onStarted(String mediaId, String slotId);
        void onClicked(String mediaId, String slotId);
        void onClosed(String mediaId, String slotId);
    }

    /**
     * Tracks the whole slot: LOADING while any adapter is loading, LOADED once one succeeds, and
     * PLAY from onAdapterStarted until close or a play failure returns it to NOT_LOADED.
     */
    public enum ManagerState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY,
    }

}
