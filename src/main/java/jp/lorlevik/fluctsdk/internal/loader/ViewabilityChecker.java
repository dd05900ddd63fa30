/*
 * Calls back once an ad view has stayed in view for intervalMillis. The observer reports state
 * changes to the inner listener: INVIEW posts the check task after the delay, and any other state
 * cancels it. The task fires onViewable only if the view is still visible, and first clears
 * active; stop also clears active, which blocks further scheduling and re-attaching.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import android.os.Handler;
import android.view.View;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.AdResponse;
import jp.lorlevik.fluctsdk.internal.ViewabilityObserver;

public class ViewabilityChecker {

    private static final String TAG = "ViewabilityChecker";

    public interface ViewabilityCallback {
        void onViewable();
    }

    private final ViewabilityObserver.ViewabilityConfig config;
    private final int intervalMillis;
    private final ViewabilityListener viewabilityListener = new ViewabilityListener();
    private final VisibilityCheckTask checkTask = new VisibilityCheckTask();
    private final Handler handler;
    private final ViewabilityCallback callback;
    private ViewabilityObserver viewTracker;
    private boolean visible = false;
    private boolean active = true;

    public ViewabilityChecker(View view, final AdResponse.Impression impression,
            ViewabilityCallback callback) {
        // The impression's viewable pixel ratio fills both config values, and its viewable delay
        // becomes the interval; new Handler() needs a Looper on the calling thread.
        this(
                view,
                new ViewabilityObserver.ViewabilityConfig(
                        impression.getViewablePixelRatio(),
                        impression.getViewablePixelRatio()),
                impression.getViewableDelayMillis(),
                new Handler(),
                callback
        );
    }

    public ViewabilityChecker(View view, ViewabilityObserver.ViewabilityConfig config, final int intervalMillis,
            Handler handler, ViewabilityCallback callback) {
        viewTracker = new ViewabilityObserver(view, config, viewabilityListener);
        this.config = config;
        this.intervalMillis = intervalMillis;
        this.handler = handler;
        this.callback = callback;
    }

    public void start() {
        // The task checks visible when it runs, so a post made while out of view runs as a no-op.
        handler.postDelayed(checkTask, intervalMillis);

    }

    public void stop() {
        // Removing the pending post keeps onViewable from firing after stop.
        active = false;
        viewTracker.clear();
        handler.removeCallbacks(checkTask);
    }

    public void attach(View adView) {
        // A stopped or already-fired checker ignores new ad views.
        if (!active) {
            return;
        }

        viewTracker.clear();
        viewTracker = new ViewabilityObserver(adView, config, viewabilityListener);
    }

    public class ViewabilityListener implements ViewabilityObserver.ViewabilityListener {
        @Override
        public void onViewabilityChanged(ViewabilityObserver.ViewabilityState state) {
            // Leaving view cancels the pending check, so the delay starts over at the next INVIEW.
            if (state == ViewabilityObserver.ViewabilityState.INVIEW) {
                LorlevikInternalLog.d(TAG,"Became InView");
                visible = true;
                if (active) {
                    start();
                }
            } else {
                LorlevikInternalLog.d(TAG,"Became OutView");
                visible = false;
                handler.removeCallbacks(checkTask);
            }
        }
    }

    public class VisibilityCheckTask implements Runnable {
        @Override
        public void run() {
            if (!visible) {
                return;
            }
            // Tearing down before the callback keeps later INVIEW reports from scheduling more
            // checks.
            active = false;
            viewTracker.clear();
            handler.removeCallbacks(checkTask);
            callback.onViewable();
        }
    }
}
