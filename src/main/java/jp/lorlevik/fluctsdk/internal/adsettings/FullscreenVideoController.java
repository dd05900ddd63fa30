/*
 * Runs one fullscreen rewarded video ad slot from the ad server request through playback to close.
 * load() sends the request, and its success callback hands the response to requestCreatives. That
 * method parses the creatives, builds one RewardedVideoAdapter per creative sorted by priority,
 * and loads them one at a time, moving to the next adapter on each load failure. Adapter callbacks
 * count only when they come from adapters.get(adapterIndex) and fit the current State, which moves
 * NOT_LOADED, LOADING, LOADED, PLAY and back to NOT_LOADED. Each step records a log event and
 * tells the listener. attach or setActivityRef must run before the server responds, because
 * createAdapters and requestAdapter dereference activityRef.
 */
package jp.lorlevik.fluctsdk.internal.adsettings;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.ErrorMapper;
import jp.lorlevik.fluctsdk.internal.GlobalFlags;
import jp.lorlevik.fluctsdk.internal.Settings;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.loader.AdServerTask;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;
import jp.lorlevik.fluctsdk.internal.loader.UrlAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoController implements RewardedVideoAdapter.AdapterCallback {

    /**
     * Every event built by createEventBuilder is tagged with this endpoint type, whichever
     * creative or adapter is involved.
     */
    public static final FullscreenVideoLogEventBuilder.EndpointType endpointType = FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    public final String mediaId;
    public final String spotId;
    public final FullscreenVideoSettings settings;
    public final LogEventDataProvider dataProvider;
    public final LogEventRecorder recorder;

    public UrlAdRequestFactory adRequestFactory;

    public Listener listener;
    public WeakReference<Activity> activityRef;

    /**
     * Stays at -1 until requestCreatives builds adapters, then points at the adapter now loading,
     * loaded or playing. Callbacks from any other adapter are ignored.
     */
    public int adapterIndex;
    /**
     * Stays null until a successful ad response is parsed. show and isReady check for null before
     * they index into it.
     */
    public List<RewardedVideoAdapter> adapters;
    public State state;
    public AdvertisingInfo advertisingInfo;

    public final List<CreativeEntry> creatives;
    public LorlevikAdRequestTargeting targeting;
    /**
     * Set when load starts, and read by elapsedSince to fill the response time of READY and
     * FAILED_READY events.
     */
    public Long requestTime; // for log event
    public Context context;

    /**
     * Static, so one value is shared by every controller in the process. It stays null until
     * recordSettingsHash stores the hash of the first settings it sees.
     */
    public static Integer settingsHashCode = null;

    public FullscreenVideoController(
            String mediaId,
            String spotId,
            FullscreenVideoSettings settings,
            LogEventDataProvider dataProvider,
            LogEventRecorder recorder,
            UrlAdRequestFactory adRequestFactory,
            List<CreativeEntry> creatives) {
        // Uses the Settings singleton, so the INIT event below is recorded at most once across
        // controllers built this way while its flag stays cleared.
        this(mediaId, spotId, settings, dataProvider, recorder,adRequestFactory, creatives, Settings.getInstance());
    }

    public FullscreenVideoController(
            String mediaId,
            String spotId,
            FullscreenVideoSettings settings,
            LogEventDataProvider dataProvider,
            LogEventRecorder recorder,
            UrlAdRequestFactory adRequestFactory,
            List<CreativeEntry> creatives,
            Settings modelSettings) {
        this.mediaId = mediaId;
        this.spotId = spotId;
        this.settings = settings;
        this.dataProvider = dataProvider;
        this.recorder = recorder;
        this.adapterIndex = -1;
        this.state = State.NOT_LOADED;
        this.creatives = creatives;
        this.adRequestFactory = adRequestFactory;

        // The flag is cleared before the INIT event is recorded, so later constructors that share
        // this Settings skip INIT unless something enables it again.
        if (modelSettings.isEnabled()) {
            modelSettings.setEnabled(false);
            recorder.addEvent(createEventBuilder(FullscreenVideoLogEventBuilder.Event.INIT)
                    .setActivations(settings.getAdNetworkStatus())
                    .build());
        }
    }

    /**
     * Verification runs before recording. The first call therefore stores the hash, and a later
     * call with settings that hash differently throws.
     */
    public static void checkSettings(FullscreenVideoSettings settings) {
        verifySettings(settings);
        recordSettingsHash(settings);
    }

    public static void verifySettings(FullscreenVideoSettings settings) {
        // When GlobalFlags.enabled is set, settings of any hash are accepted.
        if (GlobalFlags.enabled) {
            return;
        }

        // The Integer unboxes for the comparison. If 42 is stored and the new settings hash to 7,
        // the message reads "Expected hashCode is 42, Actual is 7."
        if (settingsHashCode != null && settingsHashCode != settings.hashCode()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Different settings are not allowed. Expected hashCode is %d, Actual is %d.",
                    settingsHashCode, settings.hashCode()));
        }
    }

    static public void recordSettingsHash(FullscreenVideoSettings settings) {
        // Only the first hash is kept, and later calls never overwrite it.
        if (settingsHashCode == null) {
            settingsHashCode = settings.hashCode();
        }
    }

    public void load(LorlevikAdRequestTargeting targeting) {
        try {
            // load does nothing while a load is in progress, loaded or playing. A new request is
            // possible only after the state returns to NOT_LOADED.
            if (state != State.NOT_LOADED) {
                return;
            }
            state = State.LOADING;
            this.targeting = targeting;
            requestTime = System.currentTimeMillis();

            // start request
            final AdServerTask adRequest = adRequestFactory.createRequest(context, new MediaId(mediaId, spotId), this.targeting);

            adRequest.setCallback(new AdServerTask.AdServerCallback() {
                @Override
                public void onSuccess(HttpResponse response, AdServerTask.AdvertisingHolder holder) {
                    try {
                        // advertisingInfo is stored before requestCreatives runs, so every event
                        // built during parsing and adapter setup carries it.
                        advertisingInfo = holder.getAdvertisingInfo();
                        requestCreatives(response);
                    } catch (Exception e) {
                        reportCrash(e);
                        // The CRASH event is recorded first, and then the exception still reaches
                        // the task that called back.
                        throw e;
                    }
                }

                @Override
                public void onError(HttpResponse response, Exception exception, AdServerTask.AdvertisingHolder holder) {
                    // Going back to NOT_LOADED lets the caller try load again after a failed
                    // request.
                    state = State.NOT_LOADED;
                    advertisingInfo = holder.getAdvertisingInfo();

                    LorlevikErrorCode errorCode = ErrorMapper.toErrorCode(response, exception);
                    // Only NO_ADS is logged as NO_CONTENT. Every other error code is logged as
                    // FAILED_REQUEST.
                    FullscreenVideoLogEventBuilder.Event event = errorCode == LorlevikErrorCode.NO_ADS
                            ? FullscreenVideoLogEventBuilder.Event.NO_CONTENT
                            : FullscreenVideoLogEventBuilder.Event.FAILED_REQUEST;

                    LogEventBuilder eventBuilder = createEventBuilder(event)
                            .setErrorCode(errorCode);
                    if (exception != null) {
                        // The exception's text is sent as the ad network error code, because the
                        // request failure has no separate network code.
                        eventBuilder.setAdnwErrorCode(exception.toString());
                    }
                    LogEvent logEvent = eventBuilder.build();
                    recorder.addEvent(logEvent);
                    logEvent(logEvent);

                    if (listener != null) {
                        listener.onFailedToLoad(mediaId, spotId, errorCode);
                    }
                }
            });
            adRequest.execute();
        } catch (Exception e) {
            reportCrash(e);
            throw e;
        }
    }

    /**
     * show only hands playback to the current adapter. The state moves to PLAY later, when that
     * adapter reports onAdapterStarted.
     */
    public void show() {
        try {
            if (adapters == null || state != State.LOADED) {
                if (listener != null) {
                    listener.onFailedToPlay(mediaId, spotId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }
            Activity activity = activityRef.get();
            // If the weakly held activity has been collected, playback is refused with
            // ILLEGAL_STATE and the state stays LOADED.
            if (activity != null) {
                adapters.get(adapterIndex).play(activity);
            } else {
                if (listener != null) {
                    listener.onFailedToPlay(mediaId, spotId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            }
        } catch (Exception e) {
            reportCrash(e);
            throw e;
        }
    }

    public boolean isReady() {
        try {
            // This asks the current adapter whether it is loaded instead of reading the
            // controller's state.
            return adapters != null && adapters.get(adapterIndex).isLoaded();
        } catch (Exception e) {
            reportCrash(e);
            throw e;
        }
    }

    public boolean isLoading() {
        return state == State.LOADING;
    }

    public boolean isPlaying() {
        return state == State.PLAY;
    }

    /**
     * The activity is held only weakly. Its application context is kept for the ad server request.
     */
    public void attach(Activity activity) {
        setActivityRef(new WeakReference<Activity>(activity));
        context = activity.getApplicationContext();
    }

    public boolean isTestMode() {
        return settings.isTestMode();
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setActivityRef(WeakReference<Activity> weakReference) {
        this.activityRef = weakReference;
    }

    @Override
    public void onAdapterLoaded(RewardedVideoAdapter adapter) {
        try {
            // The identity check drops late callbacks from adapters the waterfall has already
            // moved past.
            if (state != State.LOADING || adapter != adapters.get(adapterIndex)) {
                return;
            }
            state = State.LOADED;

            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setResponseTime(elapsedSince(requestTime))
                    .build();
            recorder.addEvent(event);
            logEvent(event);
            if (listener != null) {
                listener.onLoaded(mediaId, spotId);
            }
        } catch (Exception e) {
            reportCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterFailedToLoad(RewardedVideoAdapter adapter, LorlevikErrorCode errorCode, String message, FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraCreativeInfo) {
        try {
            if (state != State.LOADING || adapter != adapters.get(adapterIndex)) {
                return;
            }

            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(errorCode)
                    .setAdnwErrorCode(message)
                    .setResponseTime(elapsedSince(requestTime))
                    .setExtraCreativeInfo(extraCreativeInfo)
                    .build();
            recorder.addEvent(event);
            logEvent(event);

            // With 3 adapters, index 2 is the last one (3 - 1 <= 2), so the load ends with NOFILL
            // and NO_ADS. At index 0 or 1, the next adapter is requested and the state stays
            // LOADING.
            if (adapters.size() - 1 <= adapterIndex) {
                // there is no next adapter, go to initial state.
                state = State.NOT_LOADED;

                // log
                LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.NOFILL)
                        .setCreative(adapter.getCreative())
                        .setAdapter(adapter)
                        .setErrorCode(errorCode)
                        .setAdnwErrorCode(message)
                        .build();
                recorder.addEvent(logEvent);
                logEvent(logEvent);

                if (listener != null) {
                    listener.onFailedToLoad(mediaId, spotId, LorlevikErrorCode.NO_ADS);
                }
            } else {
                // there are some next adapters, try one of them.
                adapterIndex++;
                requestAdapter(adapters, adapterIndex);
            }
        } catch (Exception e) {
            reportCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterStarted(RewardedVideoAdapter adapter) {
        try {
            // Playback can start only from LOADED. A repeated start callback while already in PLAY
            // is ignored.
            if (state != State.LOADED || adapter != adapters.get(adapterIndex)) {
                return;
            }
            state = State.PLAY;

            // ADNW creatives send their tracking event when playback starts
            if (adapter.getCreative().getType() == Creative.AdNetworkType.ADNW) {
                new AdEventTracker()
                        .sendTrackingEvent(adapter.getCreative().getTrackingUrl());
            }

            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.START)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            recorder.addEvent(event);
            logEvent(event);
            if (listener != null) {
                listener.onStarted(mediaId, spotId);
            }
        } catch (Exception e) {
            // Unlike the load callbacks, this exception is recorded but not rethrown.
            reportCrash(e);
        }
    }

    @Override
    public void onAdapterFailedToPlay(RewardedVideoAdapter adapter, LorlevikErrorCode errorCode, String message, FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraCreativeInfo) {
        try {
            // A play failure is accepted both before and after playback starts. It resets to
            // NOT_LOADED, so a fresh load is needed before the next show.
            if (!(state == State.LOADED || state == State.PLAY) || adapter != adapters.get(adapterIndex)) {
                return;
            }
            state = State.NOT_LOADED;

            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(errorCode)
                    .setAdnwErrorCode(message)
                    .setExtraCreativeInfo(extraCreativeInfo)
                    .build();
            recorder.addEvent(event);
            logEvent(event);
            if (listener != null) {
                listener.onFailedToPlay(mediaId, spotId, errorCode);
            }
        } catch (Exception e) {
            reportCrash(e);
        }
    }

    @Override
    public void onAdapterOpened(RewardedVideoAdapter adapter) {
        // Opening changes no state and records no event, and this callback has no crash handler.
        if (state != State.LOADED || adapter != adapters.get(adapterIndex)) {
            return;
        }
        if (listener != null) {
            listener.onOpened(mediaId, spotId);
        }
    }

    @Override
    public void onAdapterShouldReward(RewardedVideoAdapter adapter) {
        try {
            // Rewards count only during PLAY. The state stays PLAY, so the later close callback
            // still passes its check.
            if (state != State.PLAY || adapter != adapters.get(adapterIndex)) {
                return;
            }

            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            recorder.addEvent(event);
            logEvent(event);

            if (listener != null) {
                listener.onShouldReward(mediaId, spotId);
            }
        } catch (Exception e) {
            reportCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterClicked(RewardedVideoAdapter adapter) {
        try {
            // Clicks are only logged, and the listener is not notified.
            if (state != State.PLAY || adapter != adapters.get(adapterIndex)) {
                return;
            }

            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CLICK)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            recorder.addEvent(event);
            logEvent(event);

        } catch (Exception e) {
            reportCrash(e);
        }
    }

    @Override
    public void onAdapterClosed(RewardedVideoAdapter adapter) {
        try {
            if (state != State.PLAY || adapter != adapters.get(adapterIndex)) {
                return;
            }
            // Closing returns to NOT_LOADED, so load can run again. The old adapters list stays
            // until requestCreatives replaces it.
            state = State.NOT_LOADED;

            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CLOSE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            recorder.addEvent(event);
            logEvent(event);

            if (listener != null) {
                listener.onClosed(mediaId, spotId);
            }
        } catch (Exception e) {
            reportCrash(e);
            throw e;
        }
    }

    public final void requestCreatives(HttpResponse commonAdResponse) {
        // This collects every rewarded video and video interstitial class name that any AdNetwork
        // defines, and passes the set to SettingsParser along with the local settings and
        // creatives.
        Set<String> adnwClassNames = new HashSet<>();
        for (AdNetwork adNetwork : AdNetwork.values()) {
            if (adNetwork.getRewardedVideoClassName() != null) {
                adnwClassNames.add(adNetwork.getRewardedVideoClassName());
            }
            if (adNetwork.getVideoInterstitialClassName() != null) {
                adnwClassNames.add(adNetwork.getVideoInterstitialClassName());
            }
        }

        SettingsParser settingsParser = new SettingsParser(settings, creatives, adnwClassNames);
        // Each creative the parser reports is logged as CREATIVE_PARSE_ERROR with its JSON. This
        // listener alone does not fail the load.
        settingsParser.setErrorListener(new SettingsParser.ErrorListener() {
            @Override
            public void onError(JSONObject creativeJSONObject, Exception exception) {
                LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setCreativeJson(creativeJSONObject)
                        .setStackTrace(Log.getStackTraceString(exception))
                        .build();
                recorder.addEvent(event);
                logEvent(event);
            }
        });
        CreativeSettings creativeSettings;
        try {
            // If the body cannot be parsed, the load ends with FAILED_MAKE_AD_CONFIG and
            // WRONG_CONFIGURATION, and no adapters are built.
            creativeSettings = settingsParser.parse(commonAdResponse.getBody());
        } catch (JSONException e) {
            // we cannot parse commonAdResponse
            state = State.NOT_LOADED;

            // log
            LogEvent logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setStackTrace(Log.getStackTraceString(e))
                    .build();
            recorder.addEvent(logEvent);
            logEvent(logEvent);
            if (listener != null) {
                listener.onFailedToLoad(mediaId, spotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }

            return;
        }
        // An empty creative list is reported the same way as unparsable JSON, but without a stack
        // trace.
        if (creativeSettings.getCreatives().size() == 0) {
            // no creatives in the settings
            state = State.NOT_LOADED;
            // log
            LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            recorder.addEvent(event);
            logEvent(event);
            if (listener != null) {
                listener.onFailedToLoad(mediaId, spotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
        } else {
            this.adapters = createAdapters(creativeSettings);
            // Every creative failed when its adapter was constructed. Those failures were already
            // logged one by one in createAdapters.
            if(this.adapters.size() == 0){
                // no adapters could be created
                state = State.NOT_LOADED;
                // log
                LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .build();
                recorder.addEvent(event);
                logEvent(event);
                if (listener != null) {
                    listener.onFailedToLoad(mediaId, spotId, LorlevikErrorCode.WRONG_CONFIGURATION);
                }
            } else {
                // The waterfall starts at the first adapter in sorted order. REQUEST_LORLEVIK is
                // logged once for the whole list, before the first network request.
                this.adapterIndex = 0;

                // start with the first adapter
                RewardedVideoAdapter currentAdapter = adapters.get(this.adapterIndex);
                // log
                LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_LORLEVIK)
                        .setAdapter(currentAdapter)
                        .setCreative(currentAdapter.getCreative())
                        .build();
                recorder.addEvent(event);
                logEvent(event);

                requestAdapter(adapters, adapterIndex);
            }
        }
    }

    /**
     * Builds one adapter per creative, and a creative whose adapter cannot be built is logged and
     * skipped. Test and debug mode are passed on only when the response does not ask to ignore
     * local settings. For example, with ignoreLocalSettings true and local testMode true, the
     * adapter gets false.
     */
    public List<RewardedVideoAdapter> createAdapters(CreativeSettings creativeSettings) {
        List<RewardedVideoAdapter> list = new ArrayList<>();
        for (Creative creative : creativeSettings.getCreatives()) {
            try {
                list.add(new RewardedVideoAdapter(
                        creative,
                        activityRef.get(),
                        (!creativeSettings.isIgnoreLocalSettings() && settings.isTestMode()),
                        (!creativeSettings.isIgnoreLocalSettings() && settings.isDebugMode()),
                        this,
                        targeting
                ));
            } catch (Throwable e) {
                // Any Throwable is caught here. An InvocationTargetException is unwrapped first,
                // so an AdnetworkCreativeParseException inside it still supplies its own error
                // code.
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException)e).getTargetException();
                }
                LogEvent logEvent;
                if (e instanceof AdnetworkCreativeParseException) {
                    logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(((AdnetworkCreativeParseException) e).errorCode)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                } else {
                    logEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                }
                recorder.addEvent(logEvent);
                logEvent(logEvent);
            }

        }
        // Sorts adapters by ascending creative priority, so the lowest priority value is loaded
        // first.
        Collections.sort(list, new Comparator<RewardedVideoAdapter>() {
            @Override
            public int compare(final RewardedVideoAdapter d1, final RewardedVideoAdapter d2) {
                return d1.getCreative().getPriority() < d2.getCreative().getPriority() ? -1 : 1;
            }
        });

        return list;
    }

    /**
     * Loads the adapter at index. If it is null or the activity is gone, the load fails with
     * ILLEGAL_STATE and NOT_LOADED. REQUEST_ADNW is recorded after adapter.load is called.
     */
    public void requestAdapter(List<RewardedVideoAdapter> adapters, int index) {
        RewardedVideoAdapter adapter = adapters.get(index);
        Activity activity = activityRef.get();
        if (adapter == null || activity == null) {
            state = State.NOT_LOADED;
            if (listener != null) {
                listener.onFailedToLoad(mediaId, spotId, LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }
        adapter.load(activity);

        // log
        LogEvent event = createEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                .setCreative(adapter.getCreative())
                .setAdapter(adapter)
                .build();
        recorder.addEvent(event);
        logEvent(event);
    }

    /**
     * Every event carries the media id, data provider and latency manager. advertisingInfo is
     * still null for events built before the ad server answers, and targeting is added only after
     * load has set it.
     */
    public final FullscreenVideoLogEventBuilder createEventBuilder(FullscreenVideoLogEventBuilder.Event event) {
        FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(endpointType, event)
                .setMediaId(new MediaId(mediaId, spotId))
                .setDataProvider(dataProvider)
                .setAdInfo(advertisingInfo)
                .setLatencyManager(LatencyManager.getInstance());
        if (targeting != null) {
            builder.setUserTargetingInfo(targeting);
        }
        return builder;
    }

    /**
     * Events reach the recorder whether or not debug mode is on. This method only adds a logcat
     * copy when debug mode is on.
     */
    public final void logEvent(LogEvent event) {
        if (!isDebugMode()) {
            return;
        }
        Log.d("[LorlevikSDK]", event.logMessage());
    }

    /**
     * Shared by the public entry points and callbacks, so each caught exception becomes a CRASH
     * event with its stack trace.
     */
    public final void reportCrash(Exception e) {
        LogEvent panicEvent = createEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(e))
                .build();
        recorder.addEvent(panicEvent);
        logEvent(panicEvent);
    }

    public final Long elapsedSince(Long time) {
        // A null start gives a null elapsed time. With a start of 1000 and a current time of 1250,
        // the result is 250 ms.
        return time == null ? null : System.currentTimeMillis() - time;
    }

    /**
     * States move NOT_LOADED to LOADING in load, to LOADED when the current adapter loads, and to
     * PLAY when it starts. Any failure, the last adapter failing or a close returns the state to
     * NOT_LOADED.
     */
    public enum State {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY
    }

    /**
     * Every notification carries the controller's mediaId and spotId, so one listener can serve
     * several controllers.
     */
    public interface Listener {

        void onLoaded(String mediaId, String spotId);

        void onFailedToLoad(String mediaId, String spotId, LorlevikErrorCode errorCode);

        void onStarted(String mediaId, String spotId);

        void onFailedToPlay(String mediaId, String spotId, LorlevikErrorCode errorCode);

        void onOpened(String mediaId, String spotId);

        void onShouldReward(String mediaId, String spotId);

        void onClosed(String mediaId, String spotId);
    }
}
