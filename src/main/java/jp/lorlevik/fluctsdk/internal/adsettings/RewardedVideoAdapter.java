/*
 * Wraps one mediation custom event, built by reflection from a creative's class name, and tracks
 * its load and play lifecycle so that only callbacks valid for the current phase reach the
 * AdapterCallback. load moves the state to LOADING and, for networks listed in TIMEOUTS, posts a
 * TimeoutTask on the handler. Whichever of onLoaded, onFailedToLoad or the timeout arrives first
 * while still LOADING decides the outcome; the others are dropped because the state has already
 * moved on. play shows the ad only once the state is LOADED and switches to PLAY, after which
 * open, start, click, close and play-failure callbacks are forwarded. The custom event's listener
 * is this adapter itself.
 */
package jp.lorlevik.fluctsdk.internal.adsettings;

import android.app.Activity;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * Adapter for CustomEvent.
 */
@SuppressWarnings("PMD.ExcessiveImports")
public class RewardedVideoAdapter implements LorlevikRewardedVideoCustomEvent.Listener {
    /**
     * Built once in the constructor and reused for every load and show, with this adapter as its
     * listener.
     */
    public final LorlevikRewardedVideoCustomEvent customEvent;
    public final Creative creative;
    public final AdapterCallback listener;
    /**
     * A new task is created on each load of a network that has a timeout. onLoaded and
     * onFailedToLoad remove this same instance from the handler, so it must be the one most
     * recently posted.
     */
    @SuppressWarnings("PMD.ImmutableField")
    public TimeoutTask timeoutTask;

    /**
     * Runs the timeout task. The short constructor creates it with new Handler(), which binds it
     * to the creating thread's Looper, so the timeout fires on that thread.
     */
    public final Handler handler;
    /**
     * Gates every callback below: load results count only in LOADING, and play events only in
     * PLAY.
     */
    public AdapterState state;

    @SuppressWarnings("PMD.UncommentedEmptyConstructor")
    public RewardedVideoAdapter(
            Creative creative,
            Activity activity,
            Boolean globalTestMode,
            Boolean globalDebugMode,
            AdapterCallback listener,
            LorlevikAdRequestTargeting targeting
    ) throws
            ClassNotFoundException,
            NoSuchMethodException,
            InvocationTargetException,
            InstantiationException,
            IllegalAccessException
    {
        // Delegates with a fresh Handler and the NOT_LOADED state; the longer constructor lets
        // both be supplied instead.
        this(creative, activity, globalTestMode, globalDebugMode, listener, targeting, new Handler(), AdapterState.NOT_LOADED);
    }

    public RewardedVideoAdapter(
            Creative creative,
            Activity activity,
            Boolean globalTestMode,
            Boolean globalDebugMode,
            AdapterCallback listener,
            LorlevikAdRequestTargeting targeting,
            Handler handler,
            AdapterState state
    ) throws
            ClassNotFoundException,
            NoSuchMethodException,
            InvocationTargetException,
            InstantiationException,
            IllegalAccessException
    {
        // Any reflection failure propagates out of the constructor, so no adapter exists for a
        // creative whose class cannot be found or built.
        this.customEvent =
                createCustomEvent(creative, activity, globalTestMode, globalDebugMode, this, targeting);
        this.creative = creative;
        this.listener = listener;
        this.handler = handler;
        this.state = state;

    }

    /**
     * Loads the class named by the creative under the jp.lorlevik.mediation package and calls its
     * public constructor taking (Map, Activity, Boolean, Boolean, Listener,
     * LorlevikAdRequestTargeting), passing the creative's params as the map. A class that is not a
     * LorlevikRewardedVideoCustomEvent subclass makes asSubclass throw ClassCastException. A missing
     * class or constructor throws the declared checked exceptions. An exception thrown by the
     * constructor itself arrives wrapped in InvocationTargetException.
     */
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    public static LorlevikRewardedVideoCustomEvent createCustomEvent(
            Creative creative,
            Activity activity,
            Boolean globalTestMode,
            Boolean globalDebugMode,
            LorlevikRewardedVideoCustomEvent.Listener listener,
            LorlevikAdRequestTargeting targeting
    ) throws
            ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InvocationTargetException,
            InstantiationException
    {
        final Class<?> customEventClass =
                Class.forName("jp.lorlevik.mediation." + creative.getClassName());
        final Constructor<?> constructor = customEventClass.asSubclass(LorlevikRewardedVideoCustomEvent.class)
                .getConstructor(
                        Map.class,
                        Activity.class,
                        Boolean.class,
                        Boolean.class,
                        LorlevikRewardedVideoCustomEvent.Listener.class,
                        LorlevikAdRequestTargeting.class
                );

        return (LorlevikRewardedVideoCustomEvent) constructor.newInstance(
                creative.getParams(), activity, globalTestMode, globalDebugMode, listener, targeting);
    }

    public Creative getCreative() {
        return this.creative;
    }

    public String getName() {
        return this.customEvent.getName();
    }

    public String getSdkVersion() {
        return this.customEvent.getSdkVersion();
    }

    /**
     * Order matters: the timeout is posted and the state set to LOADING before customEvent.load,
     * so a custom event that reports its result synchronously still finds LOADING and is not
     * ignored.
     */
    public void load(Activity activity) {
        if (hasTimeout()) {
            this.timeoutTask = new TimeoutTask(new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            // TIMEOUTS holds the delay in milliseconds, and hasTimeout has just confirmed the key
            // exists, so the unboxed Integer is never null. For example, a creative with the Unity
            // Ads class name gets 5000, so the task fires five seconds later unless it is removed
            // first.
            handler.postDelayed(timeoutTask, TIMEOUTS.get(this.creative.getClassName()));
        }
        this.state = AdapterState.LOADING;
        this.customEvent.load(this.creative.getParams(), activity);
    }

    /**
     * Does nothing unless a load succeeded. The state moves to PLAY before show, so callbacks
     * raised during show are forwarded.
     */
    public void play(Activity activity) {
        if (state == AdapterState.LOADED) {
            this.state = AdapterState.PLAY;
            this.customEvent.show(activity);
        }
    }

    /**
     * Asks the network's custom event for its own status instead of reading the state field.
     */
    public boolean isLoaded() {
        return (this.customEvent.loadStatus() == AdnetworkStatus.LOADED);
    }

    public final Boolean hasTimeout() {
        return TIMEOUTS.containsKey(this.creative.getClassName());
    }

    @Override
    public void onLoaded(LorlevikRewardedVideoCustomEvent customEvent) {
        // Cancels the pending timeout so it cannot report a failure after a success. If the
        // timeout already ran, the state is NOT_LOADED and the check below drops this late
        // success.
        if (hasTimeout()) { handler.removeCallbacks(timeoutTask); }
        if (state == AdapterState.LOADING) {
            this.state = AdapterState.LOADED;
            listener.onAdapterLoaded(this);
        }
    }

    @Override
    public void onFailedToLoad(
            LorlevikRewardedVideoCustomEvent customEvent,
            LorlevikErrorCode errorCode,
            String rawErrorCode,
            FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo
    ) {
        if (hasTimeout()) { handler.removeCallbacks(timeoutTask); }
        // Only the first outcome counts: a failure that arrives after the timeout or after a
        // success is dropped.
        if (state == AdapterState.LOADING) {
            this.state = AdapterState.NOT_LOADED;
            listener.onAdapterFailedToLoad(this, errorCode, rawErrorCode, extraInfo);
        }
    }

    @Override
    public void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent) {
        // Forwarded in any state, unlike the other play-phase callbacks.
        listener.onAdapterShouldReward(this);
    }

    @Override
    public void onFailedToPlay(
            LorlevikRewardedVideoCustomEvent customEvent,
            LorlevikErrorCode errorCode,
            String rawErrorCode,
            FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo
    ) {
        // Play-phase events pass only after play has switched the state to PLAY; before that they
        // are ignored.
        if (state == AdapterState.PLAY) {
            listener.onAdapterFailedToPlay(this, errorCode, rawErrorCode, extraInfo);
        }
    }

    @Override
    public void onOpened(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterOpened(this);
        }
    }

    @Override
    public void onStarted(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterStarted(this);
        }
    }

    @Override
    public void onClicked(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterClicked(this);
        }
    }

    @Override
    public void onClosed(LorlevikRewardedVideoCustomEvent customEvent) {
        if (state == AdapterState.PLAY) {
            listener.onAdapterClosed(this);
        }
    }

    /**
     * Its name is used as the raw error code when TimeoutTask fires, so a failure carrying
     * LORLEVIK_TIMEOUT came from the timeout and not from the network.
     */
    public enum TimeoutMessage {
        LORLEVIK_TIMEOUT
    }

    // Load timeout in milliseconds, keyed by custom event class name
    public static final Map<String, Integer> TIMEOUTS =
            Collections.unmodifiableMap(new HashMap<String, Integer>() {{
                // Only networks listed here get a load timeout; any other class name loads with no
                // time limit.
                put(AdNetwork.MAIO.getRewardedVideoClassName(), 3000);
                put(AdNetwork.UNITY_ADS.getRewardedVideoClassName(), 5000);
                put(AdNetwork.AD_COLONY.getRewardedVideoClassName(), 3000);
            }});

    /**
     * Moves NOT_LOADED, then LOADING, then LOADED, then PLAY. A load failure or timeout returns
     * LOADING to NOT_LOADED.
     */
    public enum AdapterState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY,
    }

    /**
     * Receives the adapter's filtered lifecycle events. Each method passes the adapter, so a
     * receiver handling several adapters can tell which one reported.
     */
    @SuppressWarnings("PMD.CommentRequired")
    public interface AdapterCallback {
        void onAdapterLoaded(RewardedVideoAdapter adapter);

        void onAdapterFailedToLoad(
                RewardedVideoAdapter adapter,
                LorlevikErrorCode errorCode,
                String rawErrorCode,
                FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onAdapterShouldReward(RewardedVideoAdapter adapter);

        void onAdapterFailedToPlay(
                RewardedVideoAdapter adapter,
                LorlevikErrorCode errorCode,
                String rawErrorCode,
                FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo);

        void onAdapterOpened(RewardedVideoAdapter adapter);
        void onAdapterStarted(RewardedVideoAdapter adapter);
        void onAdapterClicked(RewardedVideoAdapter adapter);
        void onAdapterClosed(RewardedVideoAdapter adapter);
    }

    /**
     * Inner class, so it reads and writes the enclosing adapter's state. When created by load, its
     * extraInfo is always the empty variant.
     */
    public class TimeoutTask implements Runnable {
        public final FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo;

        public TimeoutTask(FullscreenVideoLogEventBuilder.ExtraCreativeInfo extraInfo) {
            this.extraInfo = extraInfo;
        }
        @Override
        public void run() {
            // Fails the load only if no result came in time. For example, with a 3000 ms limit and
            // no callback by then, the listener gets CONNECTION_TIMEOUT, and a later onLoaded is
            // ignored because the state is no longer LOADING.
            if (state == AdapterState.LOADING) {
                state = AdapterState.NOT_LOADED;
                listener.onAdapterFailedToLoad(
                        RewardedVideoAdapter.this,
                        LorlevikErrorCode.CONNECTION_TIMEOUT, TimeoutMessage.LORLEVIK_TIMEOUT.toString(),
                        extraInfo);
            }
        }
    }
}
