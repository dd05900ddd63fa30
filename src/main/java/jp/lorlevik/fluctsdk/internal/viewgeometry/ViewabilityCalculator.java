/*
 * Measures what fraction of a view's area lies on screen within its activity's content area. It
 * finds the activity through the view and takes the content view's on-screen rectangle, then clips
 * that to the display size. It then clips the ad view's rectangle to the result and divides the
 * clipped area by the full area. It returns 0 whenever the display or the content view cannot be
 * found.
 */
package jp.lorlevik.fluctsdk.internal.viewgeometry;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.internal.ActivityFinder;

public class ViewabilityCalculator {
    public final View view;
    public final ScreenSizeProvider provider;

    public ViewabilityCalculator(@NonNull View view, @NonNull ScreenSizeProvider provider) {
        this.view = view;
        this.provider = provider;
    }

    @NonNull
    @VisibleForTesting
    public ViewBounds getViewBounds() {
        // Positions are absolute screen coordinates, the same frame as the content rectangle, so
        // the two can be intersected directly. The measured size is used, not the laid-out size.
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        return new ViewBounds(
                location[0],
                location[1],
                location[0] + view.getMeasuredWidth(),
                location[1] + view.getMeasuredHeight());
    }
    /**
     * calculateViewableRatio
     *
     * @return the ratio of the visible area of the view to its whole area, as a value between 0.0
     * and 1.0.
     */
    public float calculateViewableRatio() {
        ViewabilityState screenSize = getScreenSize();
        ViewGroup content = getContentView();
        if (screenSize == null || content == null) {
            return 0;
        }
        int[] location = new int[2];
        // get the view relative to upper window.
        content.getLocationOnScreen(location);
        // adjust boundary
        Rect adjustedBounds = new Rect(
                location[0],
                location[1],
                location[0] + content.getMeasuredWidth(),
                location[1] + content.getMeasuredHeight()
        );
        // Clamps the content rectangle to the screen: left and top are no lower than 0, and right
        // and bottom are no greater than the screen width and height.
        Rect parentBounds = new Rect(
                adjustedBounds.left < 0 ? 0 : adjustedBounds.left,
                adjustedBounds.top < 0 ? 0 : adjustedBounds.top,
                adjustedBounds.right > screenSize.width ? screenSize.width : adjustedBounds.right,
                adjustedBounds.bottom > screenSize.height ? screenSize.height : adjustedBounds.bottom);

        // Example: a 1080x1920 screen with content at (0,63)-(1080,1920), and a 1080x240 view at
        // (0,1800). The view trims to (0,1800)-(1080,1920), so 1080*120 of its 1080*240 pixels are
        // inside, a ratio of 0.5.
        ViewBounds bounds = getViewBounds();
        // Trim bounds on the canvas boundary
        Rect trimmedBounds = new Rect(
                bounds.left < parentBounds.left ? parentBounds.left : bounds.left,
                bounds.top < parentBounds.top ? parentBounds.top : bounds.top,
                bounds.right > parentBounds.right ? parentBounds.right : bounds.right,
                bounds.bottom > parentBounds.bottom ? parentBounds.bottom : bounds.bottom);

        // no overlap in either direction means nothing is visible
        if (trimmedBounds.width() < 0 || trimmedBounds.height() < 0) return 0;

        // A trimmed width or height of exactly zero passes the check above and gives a ratio of 0.
        float totalArea = bounds.getWidth() * bounds.getHeight();
        if (totalArea <= 0) return 0;
        float intersectedArea = trimmedBounds.width() * trimmedBounds.height();
        float result = intersectedArea / totalArea;
        // Guards against a negative quotient, so the returned ratio is never below 0.
        if (result < 0.0) result = 0;
        return result;
    }

    @Nullable
    @VisibleForTesting
    public final Activity getActivity() {
        return ActivityFinder.findActivity(view);
    }

    @Nullable
    public ViewabilityState getScreenSize() {
        return provider.getScreenSize();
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
    public final ViewGroup getContentView() {
        View decor = getDecorView();
        // Looks up the standard android.R.id.content container under the decor view and casts it
        // to a ViewGroup. Null when the activity or its window cannot be found.
        return decor != null ? (ViewGroup) decor.findViewById(android.R.id.content) : null;
    }
}
