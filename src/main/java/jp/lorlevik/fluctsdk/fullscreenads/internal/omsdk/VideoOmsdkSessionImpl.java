/*
 * Drives one OM SDK ad session for a VAST video through three states: ReadyToStart, then Started
 * once start() succeeds, then Destroyed after finish(). start builds the AdSession and its
 * AdEvents and MediaEvents, and records the creative's duration and skip offset in seconds. Every
 * notify, obstruction and raiseError call goes through call(), which does nothing unless the state
 * is Started. A RuntimeException from the OM SDK is logged and passed to each registered
 * ErrorCallback instead of being thrown, and finishWithLoadError fires the
 * verification-not-executed trackers before finishing.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal.omsdk;

import android.view.View;

import androidx.annotation.NonNull;

import com.iab.omid.library.fyber.adsession.AdEvents;
import com.iab.omid.library.fyber.adsession.AdSession;
import com.iab.omid.library.fyber.adsession.AdSessionConfiguration;
import com.iab.omid.library.fyber.adsession.CreativeType;
import com.iab.omid.library.fyber.adsession.ErrorType;
import com.iab.omid.library.fyber.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.fyber.adsession.ImpressionType;
import com.iab.omid.library.fyber.adsession.Owner;
import com.iab.omid.library.fyber.adsession.media.InteractionType;
import com.iab.omid.library.fyber.adsession.media.MediaEvents;
import com.iab.omid.library.fyber.adsession.media.PlayerState;
import com.iab.omid.library.fyber.adsession.media.Position;
import com.iab.omid.library.fyber.adsession.media.VastProperties;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;
import jp.lorlevik.fluctsdk.shared.omsdk.LorlevikOpenMeasurement;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

/**
 * The OM SDK session of one video ad: start creates and starts it, the player's events go to its
 * media events, finish ends it. An OM SDK call that fails is told to the error callbacks.
 */
public class VideoOmsdkSessionImpl implements IVideoOmsdkSession {
    private static final String TAG = "VideoOmsdkSessionImpl";

    /**
     * The OM SDK work of one notify method, given the Started state so it can reach the session
     * and its event objects.
     */
    private interface Call {
        void run(State.Started started);
    }

    private final VastAd vastAd;
    private final LorlevikOpenMeasurement.NativeAdSession session;
    private final LogWriter log;
    private final AdEventTracker tracker;
    private final List<ErrorCallback> errorCallbacks = new ArrayList<>();
    /**
     * Moves only forward; if start throws, the state stays ReadyToStart, so a later start may try
     * again.
     */
    private State state = new State.ReadyToStart();
    /**
     * start is the only place this view reaches the OM SDK, so a view registered after start is
     * stored but never registered with the session.
     */
    private View adView;

    public VideoOmsdkSessionImpl(VastAd vastAd, LorlevikOpenMeasurement.NativeAdSession session, LogWriter log,
                                 AdEventTracker tracker) {
        this.vastAd = vastAd;
        this.session = session;
        this.log = log;
        this.tracker = tracker;
    }

    @Override
    public void registerAdView(View v) {
        adView = v;
    }

    @Override
    public void start() {
        // Makes start a no-op once the session has started or been destroyed, so a second session
        // is never created.
        if (!(state instanceof State.ReadyToStart)) {
            return;
        }
        try {
            // Native owners for both impression and media events, with impressions counted from
            // when rendering begins; the final false is the isolateVerificationScripts flag.
            AdSession adSession = AdSession.createAdSession(AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false),
                    session.adSessionContext);
            if (adView != null) {
                adSession.registerAdView(adView);
            }
            // Both event objects are made before adSession.start(), which the OM SDK requires for
            // them to take effect.
            AdEvents adEvents = AdEvents.createAdEvents(adSession);
            MediaEvents mediaEvents = MediaEvents.createMediaEvents(adSession);
            // A missing creative and a null Integer both yield null here, which the next step
            // turns into a default.
            Integer duration = vastAd.creative == null ? null : vastAd.creative.durationMillis;
            Integer skip = vastAd.creative == null ? null : vastAd.creative.skipOffsetMillis;
            adSession.start();
            // Milliseconds become seconds for the OM SDK, e.g. 15000 gives 15.0; a missing
            // duration becomes 0 and a missing skip offset -1, which notifyLoaded reads as not
            // skippable.
            state = new State.Started(adSession, session.verificationNotExecutedTrackers, adEvents, mediaEvents,
                    duration == null ? 0f : duration / 1000f, skip == null ? -1f : skip / 1000f);
            log.debug(TAG, "OM session started.");
        } catch (RuntimeException e) {
            onError(e);
        }
    }

    @Override
    public void finish() {
        call(s -> s.omAdSession.finish());
        // Set even when the session never started or finish threw, so every later call is dropped.
        state = new State.Destroyed();
    }

    @Override
    public void finishWithLoadError() {
        MacroKeyValue macros = new MacroKeyValue();
        MacroKeyValue.mergeBasic(macros);
        MacroKeyValue.mergeAdVerification(macros, AdVerificationErrorReason.ERROR_RESOURCE_LOADING);
        // Goes straight to the tracker rather than through call(), so these trackers fire even if
        // the session never started.
        tracker.sendTrackingEvents(session.verificationNotExecutedTrackers, macros);
        finish();
    }

    @Override
    public void notifyLoaded(final boolean hasTiming) {
        // Skippable properties only when timing is known and an offset exists: an offset of 5.0
        // with hasTiming true gives skippable at 5 seconds, while -1 or hasTiming false gives
        // non-skippable.
        call(s -> s.omAdEvents.loaded(hasTiming && s.videoSkippableOffset >= 0
                ? VastProperties.createVastPropertiesForSkippableMedia(s.videoSkippableOffset, true, Position.STANDALONE)
                : VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)));
    }

    @Override
    public void notifyImpressionOccurred() {
        call(s -> s.omAdEvents.impressionOccurred());
    }

    @Override
    public void notifyPlayerStarted(final float videoDuration) {
        // Reports full volume (1) at start; mute and unmute later send 0 and 1.
        call(s -> s.omMediaEvents.start(videoDuration, 1f));
    }

    @Override
    public void notifyPlayerEnterFullscreen() {
        call(s -> s.omMediaEvents.playerStateChange(PlayerState.FULLSCREEN));
    }

    @Override
    public void notifyPlayerExitFullscreen() {
        call(s -> s.omMediaEvents.playerStateChange(PlayerState.NORMAL));
    }

    @Override
    public void notifyPlayerPauseByUserInteraction() {
        call(s -> s.omMediaEvents.pause());
    }

    @Override
    public void notifyPlayerResumeByUserInteraction() {
        call(s -> s.omMediaEvents.resume());
    }

    @Override
    public void notifyPlayerSkipped() {
        call(s -> s.omMediaEvents.skipped());
    }

    @Override
    public void notifyClickthroughInteraction() {
        call(s -> s.omMediaEvents.adUserInteraction(InteractionType.CLICK));
    }

    @Override
    public void notifyPlayerFirstQuartile() {
        call(s -> s.omMediaEvents.firstQuartile());
    }

    @Override
    public void notifyPlayerMidpoint() {
        call(s -> s.omMediaEvents.midpoint());
    }

    @Override
    public void notifyPlayerThirdQuartile() {
        call(s -> s.omMediaEvents.thirdQuartile());
    }

    @Override
    public void notifyPlayerComplete() {
        call(s -> s.omMediaEvents.complete());
    }

    @Override
    public void notifyPlayerMute() {
        call(s -> s.omMediaEvents.volumeChange(0f));
    }

    @Override
    public void notifyPlayerUnmute() {
        call(s -> s.omMediaEvents.volumeChange(1f));
    }

    @Override
    public void addFriendlyObstruction(@NonNull final View view, @NonNull final FriendlyObstructionPurpose purpose) {
        call(s -> s.omAdSession.addFriendlyObstruction(view, purpose, null));
    }

    @Override
    public void addErrorCallback(@NonNull ErrorCallback callback) {
        errorCallbacks.add(callback);
    }

    @Override
    public void removeErrorCallback(@NonNull ErrorCallback callback) {
        errorCallbacks.remove(callback);
    }

    @Override
    public void raiseError(@NonNull final ErrorType errorType, @NonNull final String errorUrl) {
        call(s -> s.omAdSession.error(errorType, errorUrl));
    }

    @Override
    public void raiseError(@NonNull final ErrorType errorType, @NonNull final ErrorContainer errorContainer) {
        // The OM error text is the VAST error code's value and the message joined as "code:
        // message".
        call(s -> s.omAdSession.error(errorType, errorContainer.errorCode.value + ": " + errorContainer.message));
    }

    private void call(Call call) {
        // Calls made before start or after finish are silently dropped.
        if (!(state instanceof State.Started)) {
            return;
        }
        try {
            call.run((State.Started) state);
        } catch (RuntimeException e) {
            onError(e);
        }
    }

    private void onError(RuntimeException e) {
        log.warn(TAG, e);
        // Iterates over a copy so a callback can add or remove callbacks without a
        // ConcurrentModificationException.
        for (ErrorCallback callback : new ArrayList<>(errorCallbacks)) {
            // String.valueOf turns a null message into the text "null" rather than passing null.
            callback.onError(String.valueOf(e.getMessage()));
        }
    }
}
