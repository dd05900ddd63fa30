/*
 * Watches an ad view and tells a listener when its viewable ratio, paused state, shown state or
 * attachment changes. startObserving hooks a draw listener onto the activity's decor view and
 * lifecycle callbacks onto the application. Every draw, resume or pause calls updateState, which
 * recomputes all four values. updateState calls the listener only when one value differs from the
 * last recorded set. The last* fields hold that set between calls. reset clears them so that the
 * next update always reports. When the host activity is destroyed, the hooks are removed.
 */
package jp.lorlevik.fluctsdk.internal.viewgeometry;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.ObjectsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.internal.ActivityFinder;

public class ViewabilityTracker {
    public final View view;
    public final ViewabilityCalculator calculator;

    /**
     * Null until the first update, so the first updateState always differs from the stored values
     * and notifies.
     */
    public Float lastRatio = null;
    public Boolean lastPaused = null;
    public Boolean lastShown = null;
    public Boolean lastDetached = null;

    /**
     * May be null. In that case changes are still recorded but not reported.
     */
    @Nullable
    public ViewabilityListener listener;
    public interface ViewabilityListener {
        void onViewabilityChanged(float viewability, boolean isPaused, boolean isShown, boolean isDetached);
    }

    public final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            // A draw carries no pause information, so passing null makes updateState derive the
            // paused state from the activity lifecycle.
            updateState(null);
        }
    };

    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Lifecycle callbacks arrive for every activity in the application, so each one is
            // filtered to the activity hosting the view. Resume and pause pass their state
            // explicitly instead of querying the lifecycle.
            if (getActivity() ==  activity) {
                updateState(false);
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (getActivity() ==  activity) {
                updateState(true);
            }
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (getActivity() ==  activity) {
                // Removes both hooks once the host activity is destroyed, provided its decor view
                // can still be reached.
                stopObserving();
            }
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}
    };

    public ViewabilityTracker(@NonNull View view) {
        this(view,new ScreenSizeProvider(view));
    }

    public ViewabilityTracker(@NonNull View view, @NonNull ScreenSizeProvider provider) {
        this.view = view;
        this.calculator = new ViewabilityCalculator(view, provider);
    }

    public void setListener(@Nullable ViewabilityListener listener) {
        this.listener = listener;
    }

    /**
     * startObserving
     *
     * Attaches a draw listener to the decor view and lifecycle callbacks to the application
     * to detect changes related to viewability.
     */
    public boolean startObserving() {
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();

        // Both hooks need the view to sit inside an activity. If either the observer or the
        // application cannot be found, nothing is attached and false is returned.
        if (observer == null || application == null) {
            return false;
        }

        // The listener and callbacks are held in fields so that stopObserving can remove the same
        // instances that were added here.
        observer.addOnDrawListener(drawListener);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        return true;
    }

    /**
     * stopObserving
     *
     * Detaches the listeners attached by startObserving.
     */
    public boolean stopObserving() {
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();

        if (observer == null || application == null) {
            return false;
        }

        // Returns false without removing anything when the activity can no longer be found from
        // the view.
        observer.removeOnDrawListener(drawListener);
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        return true;
    }

    @Nullable
    @VisibleForTesting
    public final Activity getActivity(){
        return ActivityFinder.findActivity(view);
    }

    @Nullable
    @VisibleForTesting
    public final Application getApplication() {
        Activity a = getActivity();
        return a != null ? a.getApplication() : null;
    }

    @Nullable
    @VisibleForTesting
    public ViewabilityState getScreenSize() {
        return calculator.getScreenSize();
    }

    @Nullable
    @VisibleForTesting
    public final Window getWindow() {
        Activity a = getActivity();
        return a != null ? a.getWindow(): null;
    }

    @Nullable
    @VisibleForTesting
    public final View getDecorView() {
        Window w = getWindow();
        return w != null ? w.getDecorView() : null;
    }

    @Nullable
    @VisibleForTesting
    public final ViewTreeObserver getViewTreeObserver() {
        View decor = getDecorView();
        return decor != null ? decor.getViewTreeObserver() : null;
    }

    @VisibleForTesting
    public final boolean isShown() {
        return view.isShown();
    }

    @VisibleForTesting
    public final boolean isDetached() {
        return LorlevikUtils.isDetached(view);
    }

    /**
     * reset
     *
     * Reset internal states of current view that are managed for detecting changes.
     */
    public void reset() {
        // Clearing the fields makes the following updateState notify the listener even if nothing
        // has changed.
        lastRatio = null;
        lastPaused = null;
        lastShown = null;
        lastDetached = null;

        updateState(null);
    }

    public final void updateState(@Nullable Boolean isPaused) {
        if (isPaused == null) {
            // With no explicit pause signal, the paused state is taken from the activity lifecycle
            // through isInBackground.
            isPaused = isInBackground();
        }

        float ratio = calculator.calculateViewableRatio();
        boolean isShown = isShown();
        boolean isDetached = isDetached();
        // The finally block stores the new values even if the listener throws, so a failing
        // listener is not called again for the same state.
        try {
            // Changed checker
            if (!ObjectsCompat.equals(lastRatio,ratio)
                    || !ObjectsCompat.equals(lastPaused,isPaused)
                    || !ObjectsCompat.equals(lastShown,isShown)
                    || !ObjectsCompat.equals(lastDetached,isDetached)) {
                // invoke listener only when states changed.
                ViewabilityListener listener = this.listener;
                // The listener was copied to a local first, so this null check and the call use
                // the same reference.
                if (listener != null) {
                    listener.onViewabilityChanged(ratio,isPaused,isShown,isDetached);
                }
            }
        } finally {
            lastRatio = ratio;
            lastPaused = isPaused;
            lastShown = isShown;
            lastDetached = isDetached;
        }
    }

    public final boolean isInBackground() {
        // Only a FragmentActivity exposes a lifecycle here. Other activities, or no activity at
        // all, count as in the foreground. For example, a FragmentActivity that is STARTED but not
        // RESUMED counts as in the background.
        Activity currentActivity = getActivity();

        if (currentActivity instanceof FragmentActivity) {
            Lifecycle lifecycle = ((FragmentActivity) currentActivity).getLifecycle();
            return !lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }

        return false;
    }
}
