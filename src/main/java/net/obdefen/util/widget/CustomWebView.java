/*
 * WebView subclass that only forwards the plain and layout-inflation constructors.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * レイアウトから使う WebView
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
