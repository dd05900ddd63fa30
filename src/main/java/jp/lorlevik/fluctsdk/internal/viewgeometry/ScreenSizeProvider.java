/*
 * Reports the full pixel size of the display that shows a given view. It returns null when the
 * view is not yet on a display, and every caller of getScreenSize handles that null.
 */
package jp.lorlevik.fluctsdk.internal.viewgeometry;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

public class ScreenSizeProvider {
    @NonNull
    public final View view;

    public ScreenSizeProvider(@NonNull View view) {
        this.view = view;
    }

    @Nullable
    public ViewabilityState getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ViewCompat.getDisplay(view);
        if (display == null) return null;

        // getRealMetrics covers the whole display, including system bars, not only the app window.
        display.getRealMetrics(metrics);
        return new ViewabilityState(metrics.widthPixels, metrics.heightPixels);
    }
}
