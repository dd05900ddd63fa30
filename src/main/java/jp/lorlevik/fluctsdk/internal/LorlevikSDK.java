package jp.lorlevik.fluctsdk.internal;

import android.content.Context;

/**
 * The SDK's state in the process: initialized with the application once an ad object is made.
 */
public class LorlevikSDK {
    private static Context applicationContext;

    public static synchronized void initialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
