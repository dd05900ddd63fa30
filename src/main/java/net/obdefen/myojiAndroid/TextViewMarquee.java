/*
 * Always reports itself as focused, so TextView's marquee scrolling runs without the view holding
 * real focus.
 */
package net.obdefen.myojiAndroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 1行の文字を流して表示する TextView（フォーカスがなくてもマーキーが動く）
 */
public class TextViewMarquee extends TextView {

	public TextViewMarquee(Context context) {
		super(context);
	}

	public TextViewMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
