/*
 * Picks the default style resource used when a view reads or saves its styled attributes. When
 * defStyleAttr is 0, the mDefStyleRes given to the constructor is used; otherwise the caller's
 * defStyleRes is used. Both methods follow the same rule, so the data that is saved matches what
 * was read. Saving does nothing below API level 29 (Q), the level at which
 * View.saveAttributeDataForStyleable appeared.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * Helper to obtain and save view attributes,
 * falling back to a default style resource when no style attribute is given.
 */
public class AttributeHelper {
    public final int mDefStyleRes;

    public AttributeHelper(int defStyleRes) {
        mDefStyleRes = defStyleRes;
    }

    public TypedArray obtainStyledAttributes(
            Context context,
            AttributeSet attrs,
            int[] attrSet,
            int defStyleAttr,
            int defStyleRes) {
        // For example, with defStyleAttr 0 the caller's defStyleRes is ignored and mDefStyleRes is
        // used; with a nonzero defStyleAttr, the caller's defStyleRes is passed through unchanged.
        return defStyleAttr == 0 ?
                context.obtainStyledAttributes(attrs, attrSet, defStyleAttr, mDefStyleRes) :
                context.obtainStyledAttributes(attrs, attrSet, defStyleAttr, defStyleRes);
    }

    public void saveAttributeData(
            View view,
            Context context,
            int[] attrs,
            AttributeSet set,
            TypedArray a,
            int defStyleAttr,
            int defStyleRes) {
        // saveAttributeDataForStyleable is called only on API 29 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        // Uses the same branch rule as obtainStyledAttributes, so the saved default style matches
        // the one used to read the TypedArray.
        if (defStyleAttr == 0) {
            view.saveAttributeDataForStyleable(
                    context,
                    attrs,
                    set,
                    a,
                    defStyleAttr,
                    mDefStyleRes);
        } else {
            view.saveAttributeDataForStyleable(
                    context,
                    attrs,
                    set,
                    a,
                    defStyleAttr,
                    defStyleRes);
        }
    }
}
