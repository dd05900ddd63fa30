/*
 * Reports when a view crosses between mostly visible and mostly hidden. A pre-draw listener on the
 * ad container's ViewTreeObserver starts a 100 ms poll on the given Handler once the view is
 * attached to a window. Each poll measures the view's visible area, flips viewability between
 * OUTVIEW and INVIEW, and calls the listener on each change. Detaching or an invisible window sets
 * STOP, which ends the poll loop until a later pre-draw restarts it; clear() sets CLEARED, removes
 * both listeners and cancels any queued poll.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;

public class ViewabilityObserver {
    public static final String TAG = "ViewabilityObserver";
    /**
     * Held weakly so the observer never keeps the ad view alive. The poller calls clear() once the
     * view has been collected.
     */
    public final WeakReference<View> viewRef;
    public final ViewabilityConfig config;
    public final VisibilityChecker visibilityChecker;
    public final ViewabilityPoller pollRunnable;
    public final Handler handler;

    // NOTE: this is the ad container's ViewTreeObserver
    public WeakReference<ViewTreeObserver> treeObserverRef;
    public ObserverState observerState;
    /**
     * Starts as OUTVIEW, so the first listener call can only be a change to INVIEW.
     */
    public ViewabilityState viewability = ViewabilityState.OUTVIEW;
    public final ViewabilityListener listener;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private View.OnAttachStateChangeListener attachStateListener;

    public ViewabilityObserver(View view,
                               ViewabilityConfig config,
                               VisibilityChecker visibilityChecker,
                               Handler handler,
                               ViewabilityListener listener) {
        this.listener = listener;

        viewRef = new WeakReference<>(view);
        this.config = config;
        this.visibilityChecker = visibilityChecker;
        pollRunnable = new ViewabilityPoller();
        this.handler = handler;
        // Set to an empty reference rather than null, because observeView reads
        // treeObserverRef.get() and clear() clears it.
        treeObserverRef = new WeakReference<>(null);
        observerState = ObserverState.STOP;

        if (view != null) {
            observeView(view.getContext(), view);
        }
    }

    public ViewabilityObserver(final View view,
                               ViewabilityConfig config,
                               ViewabilityListener listener) {
        // The no-argument Handler binds to the calling thread's Looper. This constructor therefore
        // needs a Looper thread, and the polls run on that thread.
        this(view, config, new VisibilityChecker(), new Handler(), listener);
    }

    public ViewabilityState getViewability() {
        return viewability;
    }

    public void observeView(final Context context, final View view) {
        // Already observing. Registering again would add a second pair of listeners.
        if (treeObserverRef.get() != null) {
            return;
        }

        // NOTE: need to find alive ViewTreeObserver
        View container = DeviceInfo.findAdContainer(context, view);
        // No container means nothing is observed. This happens, for example, with a null view and
        // a non-Activity context.
        if (container == null) {
            return;
        }

        ViewTreeObserver observer = container.getViewTreeObserver();
        treeObserverRef = new WeakReference<>(observer);
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Pre-draw fires on every frame. The STARTED check stops each frame from posting
                // another poll loop, and CLEARED prevents any new start.
                if (observerState == ObserverState.CLEARED || observerState == ObserverState.STARTED) {
                    return true;
                }
                // Windowに刺さってるかで判断する
                if (view.getWindowToken() == null) {
                    return true;
                }

                LorlevikInternalLog.d(TAG, "Start ViewabilityObserver: instance %d", ViewabilityObserver.this.hashCode());
                observerState = ObserverState.STARTED;
                handler.postDelayed(pollRunnable, 100);
                return true;
            }
        };
        observer.addOnPreDrawListener(preDrawListener);
        attachStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                /*
                 一度デタッチしても再度アタッチできるようにここでは状態をセットしない。
                 アタッチされたら再度onPreDraw()以降から呼ばれることになるのでpollで判断する。
                */
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LorlevikInternalLog.d(TAG, "Detached from window. Stop ViewabilityObserver: instance %d",
                        ViewabilityObserver.this.hashCode());
                // STOP, unlike CLEARED, lets the next onPreDraw after reattachment restart
                // polling, because a restart only requires a state other than STARTED or CLEARED.
                observerState = ObserverState.STOP;
            }
        };
        view.addOnAttachStateChangeListener(attachStateListener);
    }

    public void clear() {
        LorlevikInternalLog.d(TAG, "Clear ViewabilityObserver: instance %d", hashCode());
        observerState = ObserverState.CLEARED;
        View view = viewRef.get();
        ViewTreeObserver treeObserver = treeObserverRef.get();
        // The stored observer may no longer be alive, so the view's current observer is tried
        // instead. Removing a listener from a dead ViewTreeObserver throws, hence the isAlive
        // check.
        if ((treeObserver == null || !treeObserver.isAlive()) && view != null) {
            treeObserver = view.getViewTreeObserver();
        }
        if (treeObserver != null && treeObserver.isAlive() && preDrawListener != null) {
            treeObserver.removeOnPreDrawListener(preDrawListener);
        }
        if (view != null && attachStateListener != null) {
            view.removeOnAttachStateChangeListener(attachStateListener);
        }
        preDrawListener = null;
        attachStateListener = null;
        treeObserverRef.clear();
        // Cancels any queued poll so none runs after clearing.
        handler.removeCallbacks(pollRunnable);
    }

    public class ViewabilityPoller implements Runnable {
        public void updateViewability(View view) {
            float inViewRatio = config.inViewRatio;
            // outViewRatio is the hidden share needed to leave INVIEW, turned here into the
            // visible share needed to stay in. With inViewRatio 0.5 and outViewRatio 0.7, the view
            // enters INVIEW at 50% visible and leaves only below 30%.
            float outViewRatio = 1.f - config.outViewRatio;
            // Each state checks only its own exit condition, so the listener fires once per
            // transition rather than once per poll.
            if (viewability == ViewabilityState.OUTVIEW && visibilityChecker.isVisible(view, inViewRatio)) {
                viewability = ViewabilityState.INVIEW;
                listener.onViewabilityChanged(ViewabilityState.INVIEW);
            } else if (viewability == ViewabilityState.INVIEW && !visibilityChecker.isVisible(view, outViewRatio)) {
                viewability = ViewabilityState.OUTVIEW;
                listener.onViewabilityChanged(ViewabilityState.OUTVIEW);
            }
        }

        @Override
        public void run() {
            LorlevikInternalLog.v(TAG, "ViewabilityObserver running: instance %d", ViewabilityObserver.this.hashCode());
            if (observerState == ObserverState.STOP || observerState == ObserverState.CLEARED) {
                return;
            }

            View view = viewRef.get();
            if (view == null) {
                clear();
                return;
            }

            // An invisible window stops polling without clearing, so a later pre-draw can start it
            // again.
            if (view.getWindowVisibility() != View.VISIBLE) {
                LorlevikInternalLog.d(TAG, "window became invisible. Stop ViewabilityObserver: instance %d",
                        ViewabilityObserver.this.hashCode());
                observerState = ObserverState.STOP;
                return;
            }

            updateViewability(view);

            // 100ms間隔でポーリングを継続
            handler.postDelayed(this, 100);
        }
    }

    public enum ViewabilityState {
        INVIEW,
        OUTVIEW
    }

    public static class ViewabilityConfig {
        public final float inViewRatio;
        public final float outViewRatio;

        public ViewabilityConfig(float inViewRatio, float outViewRatio) {
            this.inViewRatio = inViewRatio;
            this.outViewRatio = outViewRatio;
        }
    }

    public static class VisibilityChecker {
        public Rect visibleRect = new Rect();

        // 表示範囲の割合を計算
        public boolean isVisible(View view, float ratio) {
            if (view == null) {
                return false;
            }

            if (view.getVisibility() != View.VISIBLE || LorlevikUtils.isDetached(view)) {
                return false;
            }

            if (!view.getGlobalVisibleRect(this.visibleRect)) {
                return false;
            }
            // Areas are computed as long so that large dimensions cannot overflow int.
            long visibleAreaSize = (long) this.visibleRect.width() * this.visibleRect.height();
            long areaSize = (long) view.getWidth() * view.getHeight();
            // A zero-size view would pass 0 >= ratio * 0, so it is treated as not visible.
            if (areaSize <= 0) {
                return false;
            }
            // For example, a 100x100 view with a 100x60 visible rect gives 6000 >= 0.5 * 10000, so
            // it counts as visible at ratio 0.5.
            return visibleAreaSize >= ratio * areaSize;
        }
    }

    public enum ObserverState {
        STOP,
        STARTED,
        CLEARED
    }

    public interface ViewabilityListener {
        void onViewabilityChanged(ViewabilityState viewabilityState);
    }
}
