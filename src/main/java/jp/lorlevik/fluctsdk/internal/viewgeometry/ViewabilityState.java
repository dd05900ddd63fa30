/*
 * An immutable integer width and height with value equality, used here for screen sizes in pixels.
 * Two instances are equal when both dimensions match, and the hash combines them with the usual
 * multiply-by-31 step.
 */
package jp.lorlevik.fluctsdk.internal.viewgeometry;

import androidx.annotation.Nullable;

public class ViewabilityState {
    public final int width;
    public final int height;

    public ViewabilityState(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals a base instance.
        if (o == null || ViewabilityState.class != o.getClass()) return false;

        ViewabilityState state = (ViewabilityState) o;
        return width == state.width && height == state.height;
    }

    @Override
    public int hashCode() {
        int hash = width;
        hash = 31 * hash + height;
        return hash;
    }
}
