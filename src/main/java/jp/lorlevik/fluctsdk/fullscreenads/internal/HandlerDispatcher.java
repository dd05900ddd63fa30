package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Runs the progress tracker's work on a handler's thread. The tracker polls the player by
 * dispatching itself again, so each run waits a polling interval.
 */
class HandlerDispatcher implements VastProgressTracker.Dispatcher {
    private static final long INTERVAL_MILLIS = 100;
    private final Handler handler;

    HandlerDispatcher(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void dispatch(@NonNull Runnable runnable) {
        handler.postDelayed(runnable, INTERVAL_MILLIS);
    }
}
