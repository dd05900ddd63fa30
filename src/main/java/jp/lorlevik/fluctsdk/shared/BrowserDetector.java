/*
 * Reports whether any installed activity can handle a VIEW intent for an https URI, which is how
 * the presence of a browser is judged.
 */
package jp.lorlevik.fluctsdk.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells whether a browser can open the ads' web pages.
 */
public class BrowserDetector {
    private final Context context;

    public BrowserDetector(Context context) {
        this.context = context;
    }

    public boolean isBrowserInstalled() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
