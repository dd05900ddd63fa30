/*
 * Declares what a fullscreen video ad reports to an Open Measurement session: setup through
 * registerAdView, addFriendlyObstruction and start, then load and impression, playback events
 * (start, quartiles, completion, skip, pause, resume, mute, fullscreen changes), click-through,
 * errors, and teardown through one of two finish methods. State is a closed set of three nested
 * phases. Only Started carries live OM objects: the ad session, the ad and media event handles,
 * and the video's duration and skippable offset. ErrorCallback listeners can be added and removed.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal.omsdk;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iab.omid.library.fyber.adsession.AdEvents;
import com.iab.omid.library.fyber.adsession.AdSession;
import com.iab.omid.library.fyber.adsession.ErrorType;
import com.iab.omid.library.fyber.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.fyber.adsession.media.MediaEvents;

import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;

public interface IVideoOmsdkSession {

    interface InitializeCallback {
        /**
         * Omsdkの初期化が終了した時（成否にかかわらず）呼び出されます。
         *
         * @param throwable nullの場合は初期化成功。nullでなければ失敗。
         */
        void onInitializeResult(@Nullable Throwable throwable);
    }

    /**
     * The private constructor means only the classes nested here can extend State, so
     * ReadyToStart, Started and Destroyed are the complete set of phases.
     */
    abstract class State {
        private State() {}
        @Override
        public abstract String toString();

        static class ReadyToStart extends State {
            ReadyToStart() {}
            @Override
            public String toString() {
                return "ReadyToStart";
            }
        }

        /**
         * Only this phase holds OM objects. Its fields are final, so a different session or
         * duration needs a new Started instance rather than a change to this one.
         */
        static class Started extends State {
            final AdSession omAdSession;
            final List<String> verificationNotExecutedEvents;
            final AdEvents omAdEvents;
            final MediaEvents omMediaEvents;
            final float videoDuration;
            final float videoSkippableOffset;

            Started(AdSession omAdSession, List<String> verificationNotExecutedEvents, AdEvents omAdEvents,
                    MediaEvents omMediaEvents, float videoDuration, float videoSkippableOffset) {
                this.omAdSession = omAdSession;
                this.verificationNotExecutedEvents = verificationNotExecutedEvents;
                this.omAdEvents = omAdEvents;
                this.omMediaEvents = omMediaEvents;
                this.videoDuration = videoDuration;
                this.videoSkippableOffset = videoSkippableOffset;
            }
            @Override
            public String toString() {
                return "Started";
            }
        }

        static class Destroyed extends State {
            Destroyed() {}
            @Override
            public String toString() {
                return "Destroyed";
            }
        }
    }

    /**
     * Listener for session errors, which arrive as a non-null string. It is registered through
     * addErrorCallback and removed through removeErrorCallback.
     */
    interface ErrorCallback {
        void onError(@NonNull String error);
    }

    void finish();
    void finishWithLoadError();

    void registerAdView(View v);

    void start();
    void notifyLoaded(boolean hasTiming);
    void notifyImpressionOccurred();
    void notifyPlayerStarted(float videoDuration);

    void notifyPlayerEnterFullscreen();
    void notifyPlayerExitFullscreen();
    void notifyPlayerPauseByUserInteraction();
    void notifyPlayerResumeByUserInteraction();
    void notifyPlayerSkipped();
    void notifyClickthroughInteraction();
    void notifyPlayerFirstQuartile();
    void notifyPlayerMidpoint();
    void notifyPlayerThirdQuartile();
    void notifyPlayerComplete();
    void notifyPlayerMute();
    void notifyPlayerUnmute();

    void addFriendlyObstruction(@NonNull View view, @NonNull FriendlyObstructionPurpose purpose);
    void addErrorCallback(@NonNull ErrorCallback callback);
    void removeErrorCallback(@NonNull ErrorCallback callback);

    /**
     * The two overloads report an error of the given OM ErrorType. One takes a plain error URL
     * string and the other takes an ErrorContainer from the VAST layer.
     */
    void raiseError(@NonNull ErrorType errorType, @NonNull String errorUrl);
    void raiseError(@NonNull ErrorType errorType, @NonNull ErrorContainer errorContainer);
}
