/*
 * An immutable rectangle in integer coordinates. The constructor takes left, top, right, bottom,
 * an order different from the field order. Width and height are simple differences of the edges.
 */
package jp.lorlevik.fluctsdk.internal.viewgeometry;

public class ViewBounds {
    public final int top;
    public final int left;
    public final int bottom;
    public final int right;

    public ViewBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }
}
