/*
 * Implements IVideoOmsdkSession with every method empty. A player can then call the full session
 * API unconditionally when OMSDK is switched off or no native session context could be created.
 * Nothing is tracked, sent or stored.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal.omsdk;

import android.view.View;

import androidx.annotation.NonNull;

import com.iab.omid.library.fyber.adsession.ErrorType;
import com.iab.omid.library.fyber.adsession.FriendlyObstructionPurpose;

import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;

/**
 * {@link IVideoOmsdkSession}のスタブ実装
 */
public class VideoOmsdkSession_NoOp implements IVideoOmsdkSession {

    /**
     * finish and finishWithLoadError both do nothing, so this session can be finished any number
     * of times.
     */
    @Override
    public void finish() {
        // noop
    }

    @Override
    public void finishWithLoadError() {
        // noop
    }

    @Override
    public void registerAdView(View v) {
        // noop
    }

    @Override
    public void start() {
        // noop
    }

    @Override
    public void notifyLoaded(boolean hasTiming) {
        // noop
    }

    @Override
    public void notifyImpressionOccurred() {
        // noop
    }

    /**
     * The duration is ignored. No State is kept, so the order of calls has no effect here.
     */
    @Override
    public void notifyPlayerStarted(float videoDuration) {
        // noop
    }

    @Override
    public void notifyPlayerEnterFullscreen() {
        // noop
    }

    @Override
    public void notifyPlayerExitFullscreen() {
        // noop
    }

    @Override
    public void notifyPlayerPauseByUserInteraction() {
        // noop
    }

    @Override
    public void notifyPlayerResumeByUserInteraction() {
        // noop
    }

    @Override
    public void notifyPlayerSkipped() {
        // noop
    }

    @Override
    public void notifyClickthroughInteraction() {
        // noop
    }

    @Override
    public void notifyPlayerFirstQuartile() {
        // noop
    }

    @Override
    public void notifyPlayerMidpoint() {
        // noop
    }

    @Override
    public void notifyPlayerThirdQuartile() {
        // noop
    }

    @Override
    public void notifyPlayerComplete() {
        // noop
    }

    @Override
    public void notifyPlayerMute() {
        // noop
    }

    @Override
    public void notifyPlayerUnmute() {
        // noop
    }

    /**
     * Views passed as obstructions are not retained.
     */
    @Override
    public void addFriendlyObstruction(@NonNull View view,
                                       @NonNull FriendlyObstructionPurpose purpose) {
        // noop
    }

    /**
     * Callbacks are not stored, so a registered ErrorCallback is never invoked and removing one
     * has no effect.
     */
    @Override
    public void addErrorCallback(@NonNull ErrorCallback callback) {
        // noop
    }

    @Override
    public void removeErrorCallback(@NonNull ErrorCallback callback) {
        // noop
    }

    /**
     * Errors from both overloads are dropped without being reported anywhere.
     */
    @Override
    public void raiseError(@NonNull ErrorType errorType, @NonNull String errorUrl) {
        // noop
    }

    @Override
    public void raiseError(@NonNull ErrorType errorType, @NonNull ErrorContainer errorContainer) {
        // noop
    }
}
