/*
 * Wraps one ExoPlayer that plays a single VAST linear ad inside a PlayerView and turns its
 * playback into ad-level callbacks on a Listener. The caller constructs it with a fresh player and
 * then calls prepare(). prepare() checks that the player has not started and moves the state from
 * INITIALIZED to LOADED, building a VastProgressTracker from the media duration and the ad's
 * offset trackings. After that, play() and pause() start and stop both playback and progress
 * polling, and the tracker's milestone events are relayed to the Listener. Playback reaching its
 * end moves the state to ENDED, while release() or a playback error moves it to RELEASED and frees
 * the player.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.models.VastHasOffsetTracking;

class VastPlayer {
    @NonNull private static final String TAG = "VastPlayer";
    @NonNull private final PlayerView playerView;
    /**
     * Set to null by release(); after that getCurrentTime() returns 0 and the progress delegate
     * throws.
     */
    @Nullable private SimpleExoPlayer exoPlayer;
    @NonNull private final VastAd vastAd;
    @NonNull private final Listener listener;
    /**
     * Created only when prepare() moves the state to LOADED, so it is null before that; pause()
     * and play() use it only in LOADED.
     */
    @Nullable private VastProgressTracker progressTracker;

    /**
     * Relays each tracker event to the owner's Listener after a debug log, mapping each videoView
     * callback to the matching vastPlayer callback.
     */
    private final VastProgressTracker.Listener progressListener = new VastProgressTracker.Listener() {
        @Override
        public void videoViewReachedComplete() {
            LorlevikInternalLog.d(TAG, "videoViewReachedComplete");
            listener.vastPlayerReachedComplete();
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            LorlevikInternalLog.d(TAG, "videoViewReachedFirstQuartile");
            listener.vastPlayerReachedFirstQuartile();
        }

        @Override
        public void videoViewReachedMidpoint() {
            LorlevikInternalLog.d(TAG, "videoViewReachedMidpoint");
            listener.vastPlayerReachedMidpoint();
        }

        @Override
        public void videoViewReachedProgressOffset(@NonNull List<String> urlList) {
            LorlevikInternalLog.d(TAG, "videoViewReachedProgressOffset");
            listener.vastPlayerReachedProgressOffset(urlList);
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            LorlevikInternalLog.d(TAG, "videoViewReachedThirdQuartile");
            listener.vastPlayerReachedThirdQuartile();
        }

        @Override
        public void videoViewStarted() {
            LorlevikInternalLog.d(TAG, "videoViewStarted");
            listener.vastPlayerStarted();
        }
    };
    @NonNull private final Handler handler;

    /**
     * Gives the tracker the playback position in milliseconds; it throws once release() has nulled
     * the player.
     */
    private final VastProgressTracker.VideoPlayer progressVideoPlayerDelegate = new VastProgressTracker.VideoPlayer() {
        @Override
        public long getCurrentPosition() {
            if (exoPlayer != null) {
                return exoPlayer.getCurrentPosition();
            } else {
                throw new IllegalStateException("Player already released");
            }
        }
    };

    @NonNull private State state = State.INITIALIZED;

    public VastPlayer(@NonNull final PlayerView playerView,
                      @NonNull final SimpleExoPlayer exoPlayer,
                      @NonNull final Handler handler,
                      @NonNull final Listener listener,
                      @NonNull final VastAd vastAd) {
        this.playerView = playerView;
        this.exoPlayer = exoPlayer;
        this.handler = handler;
        this.listener = listener;
        this.vastAd = vastAd;

        // Registered here and removed in release(), so playback end and errors reach this object
        // only while it owns the player.
        this.exoPlayer.addListener(eventListener);

        // Starts at full volume (1.0) whatever volume the player had before.
        setSoundState(SoundState.ON_FULL);
        this.playerView.setPlayer(this.exoPlayer);
    }

    private void configureProgressTracker() {
        // Quartile offsets come from the duration known at this moment, which is why this runs
        // only after prepare() succeeds; a 20000 ms duration gives offsets 0, 5000, 10000, 15000
        // and 20000.
        progressTracker = new VastProgressTracker(progressListener, progressVideoPlayerDelegate, new HandlerDispatcher(handler), exoPlayer.getDuration());
        // Both the "progress" and "timeSpentViewing" offset trackings become custom progress
        // points, each reporting its URI once the position reaches its offset.
        final Iterable<? extends VastHasOffsetTracking> trackingIterable = LorlevikUtils.createList(vastAd.getOffsetTrackingEventUris("progress"),
                                                                                                vastAd.getOffsetTrackingEventUris("timeSpentViewing"));
        for (final VastHasOffsetTracking vastTracking : trackingIterable) {
            progressTracker.addCustomProgress(vastTracking.offset, vastTracking.uri);
        }
    }

    /**
     * Only STATE_ENDED and errors change this object; idle, buffering and ready are just logged,
     * and the tracker is not driven from here.
     */
    private final Player.Listener eventListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, @Player.State int newState) {
            switch (newState) {
                case Player.STATE_IDLE:
                    LorlevikInternalLog.d(TAG, "Video Idle");
                    break;
                case Player.STATE_BUFFERING:
                    LorlevikInternalLog.d(TAG, "Video Buffering");
                    break;
                case Player.STATE_READY:
                    LorlevikInternalLog.d(TAG, "Video Ready");
                    break;
                case Player.STATE_ENDED:
                    onEnded();
                    break;
                default:
                    // Any value outside the four Player states throws.
                    throw new IllegalStateException("Anomaly pattern detected!");
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
            LorlevikInternalLog.d(TAG, String.format(Locale.ROOT, "Timeline and/or manifest changed by reason of %d", reason));
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Release comes first, so the state is RELEASED and polling is stopped before the
            // listener hears of the failure, which is reported as a general linear error with the
            // ad's error URIs.
            release();
            listener.vastPlayerErrorOccurred(new ErrorContainer(ErrorContainer.Code.VAST_ERROR_GENERAL_LINEAR_ERROR, error.getMessage()), vastAd.errors);
        }
    };
    /**
     * Only a LOADED player ends, and only once; an end that comes before prepare(), after
     * release() or a second time is only logged.
     */
    private void onEnded() {
        switch (state) {
            case LOADED:
                state = State.ENDED;
                listener.vastPlayerEnded();
                break;
            default:
                LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "end is not permitted, current state is %s", state));
                break;
        }
    }

    /**
     * The single move from INITIALIZED to LOADED; later calls do nothing, so the tracker is built
     * and vastPlayerBecameReady fires at most once.
     */
    private void onReady() {
        switch (state) {
            case INITIALIZED:
                state = State.LOADED;
                configureProgressTracker();
                listener.vastPlayerBecameReady();
                break;
            default:
                break;
        }
    }

    public long getCurrentTime() {
        if (exoPlayer == null) {
            return 0L;
        }

        return exoPlayer.getCurrentPosition();
    }

    public boolean isEnded() {
        return state == State.ENDED;
    }

    public boolean isReleased() {
        return state == State.RELEASED;
    }

    /**
     * Pausing also stops tracker polling, so no milestones are reported while paused; outside
     * LOADED the call is logged and ignored.
     */
    public void pause() {
        switch (state) {
            case LOADED:
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(false);
                    progressTracker.stop();
                } else {
                    throw new IllegalStateException("Player already released");
                }
                break;
            default:
                LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "pause is not permitted, current state is %s", state));
                break;
        }
    }

    /**
     * Also restarts tracker polling; in INITIALIZED, ENDED or RELEASED the call is logged and
     * ignored, so prepare() must succeed first.
     */
    public void play() {
        switch (state) {
            case LOADED:
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(true);
                    progressTracker.start();
                } else {
                    throw new IllegalStateException("Player already released");
                }
                break;
            default:
                LorlevikInternalLog.w(TAG, String.format(Locale.ROOT, "play is not permitted, current state is %s", state));
                break;
        }
    }

    /**
     * Accepts only a player that is not set to play, is not loading and is still at position 0;
     * any other case goes to vastPlayerFailedReady and the state stays INITIALIZED.
     */
    public void prepare() {
        if (exoPlayer.getPlayWhenReady()) {
            listener.vastPlayerFailedReady(new IllegalArgumentException("Started player instance not allowed"));
            return;
        } else if (exoPlayer.isLoading()) {
            listener.vastPlayerFailedReady(new IllegalArgumentException("Uncompleted player instance not allowed"));
            return;
        } else if (exoPlayer.getCurrentPosition() > 0) {
            listener.vastPlayerFailedReady(new IllegalArgumentException("Started player instance not allowed"));
            return;
        }

        onReady();
    }

    /**
     * The tracker is stopped before the player is nulled, so a poll already queued returns on its
     * stop flag instead of reading the position from a released player.
     */
    public void release() {
        state = State.RELEASED;

        if (progressTracker != null) {
            progressTracker.stop();
        }

        playerView.setPlayer(null);
        if (exoPlayer != null) {
            exoPlayer.removeListener(eventListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public void setSoundState(@NonNull SoundState soundState) {
        exoPlayer.setVolume(soundState.getVolume());
    }

    /**
     * Callbacks for readiness, end, errors and tracking milestones; an error comes with the ad's
     * list of error URIs.
     */
    public interface Listener {
        void vastPlayerBecameReady();

        void vastPlayerFailedReady(@NonNull Exception exception);

        void vastPlayerEnded();

        void vastPlayerErrorOccurred(@NonNull final ErrorContainer error, @NonNull final List<String> errors);

        void vastPlayerStarted();

        void vastPlayerReachedFirstQuartile();

        void vastPlayerReachedMidpoint();

        void vastPlayerReachedThirdQuartile();

        void vastPlayerReachedComplete();

        void vastPlayerReachedProgressOffset(@NonNull List<String> urlList);
    }

    /**
     * INITIALIZED until prepare() succeeds, LOADED while playable, ENDED after playback ends, and
     * RELEASED after release() or an error; no path leads back to an earlier state.
     */
    private enum State {
        INITIALIZED,
        LOADED,
        ENDED,
        RELEASED
    }

    /**
     * Volume levels run from 0.0 (muted) through a lowered 0.3 to full 1.0 and are applied through
     * setSoundState().
     */
    public enum SoundState {
        OFF(0.0f),
        ON_DUCK(0.3f),
        ON_FULL(1.0f);

        private final float volume;

        SoundState(final float volume) {
            this.volume = volume;
        }

        float getVolume() {
            return volume;
        }
    }
}
