/*
 * Converts between dp and px with the display density from the context's resources. toPixels and
 * toPixelsInt both pass straight to dipToPx and return the same value.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import android.content.Context;

public class DensityConverter {
    public DensityConverter(Context context) {
        this.context = context;
    }

    public int toPixels(Integer dip) {
        return (dipToPx(dip));
    }

    public int toPixelsInt(Integer dip) {
        return dipToPx(dip);
    }

    public final Context context;


    /**
     * Null input throws. The product is truncated, so 10dp at density 2.625 gives 26.25, which
     * becomes 26.
     */
    public int dipToPx(Integer dp) {
        if (dp == null) {
            throw new NullPointerException("Anomaly argument detected!");
        }
        float px = dp * context.getResources().getDisplayMetrics().density;
        return (int) px;
    }

    /**
     * No rounding is applied; for example, 26 px at density 2.625 returns about 9.905.
     */
    public float pxToDip(int valuePixels) {
        float px = valuePixels / context.getResources().getDisplayMetrics().density;
        return (px);
    }

}
