/*
 * Lets a single oversized child be dragged in both directions. The child is measured without
 * limits, scrollTo clamps to the child's bounds, and touch handling turns finger movement into
 * scrollBy calls. onInterceptTouchEvent takes over a gesture only after it moves past the touch
 * slop, so taps still reach the child. onTouchEvent then scrolls by the finger's movement.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 縦横どちらにもスクロールできるビュー（子ビューは1つ）。
 * スクロール位置の変化をリスナーに知らせる。
 */
public class BothScrollView extends FrameLayout {

    public interface ScrollViewListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;
    /**
     * Platform distance a finger must move before a touch counts as a drag.
     */
    private final int touchSlop;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public BothScrollView(Context context) {
        this(context, null);
    }

    public BothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    // 子ビューは自分の大きさで測る（画面より大きくてよい）
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // UNSPECIFIED in both directions lets the child take its full natural size; the parent
        // specs and used space are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    // スクロール位置は子ビューの範囲内に収める
    @Override
    public void scrollTo(int x, int y) {
        // A child 1000 wide in a 400-wide view clamps x to 0..600. A child smaller than the view
        // makes the upper bound negative, and max turns it into 0. scrollBy calls scrollTo, so
        // drag scrolling is clamped the same way.
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
        } else {
            x = 0;
            y = 0;
        }
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(x, y, oldx, oldy);
        }
    }

    // 指が動いたらスクロールとして受け取る（子ビューのタップはそのまま子ビューへ）
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down position, not from the previous move.
                if (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop) {
                    dragging = true;
                }
                break;
        }
        // Interception happens only after the slop is crossed and with one finger; once it
        // happens, later events of the gesture go to onTouchEvent.
        return dragging && event.getPointerCount() == 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true on down keeps the rest of the gesture coming here when no child
                // took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // Truncated to whole pixels, and lastX moves only by the pixels applied, so
                    // the fraction carries over. For example, lastX 100 and x 97.6 give dx 2 and a
                    // new lastX of 98, keeping 0.4 for the next move.
                    int dx = (int) (lastX - event.getX());
                    int dy = (int) (lastY - event.getY());
                    scrollBy(dx, dy);
                    lastX -= dx;
                    lastY -= dy;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return true;
    }
}
