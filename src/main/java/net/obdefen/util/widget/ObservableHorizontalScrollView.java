/*
 * A horizontal scroll view that forwards each scroll-position change to at most one listener,
 * passing the view itself with the new and old offsets. Each setter call replaces the previous
 * listener, and passing null stops the callbacks.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * スクロール位置の変化をリスナーに知らせる HorizontalScrollView
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface HorizontalScrollViewListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private HorizontalScrollViewListener scrollViewListener;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(HorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base class handles the scroll first, and only then is the listener told about it.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
