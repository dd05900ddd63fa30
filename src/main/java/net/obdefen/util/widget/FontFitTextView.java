/*
 * Shrinks the text one pixel at a time until it fits the width inside the padding, starting each
 * refit from the size read at construction. Refitting runs when the text changes and when the
 * width changes.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 幅に収まるまで文字サイズを小さくする TextView（最大はレイアウトで指定した文字サイズ）
 */
public class FontFitTextView extends TextView {

    private float maxTextSize;

    public FontFitTextView(Context context) {
        this(context, null);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once, so later setTextSize calls from refitText don't change it, and each refit can
        // grow back up to this size.
        maxTextSize = getTextSize();
    }

    private void refitText(String text, int viewWidth) {
        int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        // Before layout getWidth() is 0, so a refit from onTextChanged does nothing until
        // onSizeChanged supplies a width.
        if (maxTextSize == 0 || availableWidth <= 0) {
            return;
        }
        // Measuring on a copy leaves the view's own paint untouched until the final setTextSize.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Stops at 1px even if the text is still too wide; for example, 40px text measuring 300 in
        // 250 available steps down until it fits.
        while (size > 1 && paint.measureText(text) > availableWidth) {
            size--;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height-only changes skip refitting.
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
