/*
 * Collects once, into one map, the package name, the values of DeviceInfo.getAppVersionName and
 * Lorlevik.getVersion, the OS name and release, and the device model. setDataProvider copies this
 * map into an event.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.internal.DeviceInfo;

/**
 * The app's and the device's facts that every log event carries.
 */
public class LogEventDataProvider {
    private static LogEventDataProvider instance;
    public final Map<String, String> params = new LinkedHashMap<>();

    LogEventDataProvider(Context context) {
        params.put("bundle", context.getPackageName());
        params.put("apv", DeviceInfo.getAppVersionName(context));
        params.put("sv", Lorlevik.getVersion());
        params.put("os", "Android");
        params.put("osv", Build.VERSION.RELEASE);
        params.put("dm", Build.MODEL);
    }

    public static synchronized LogEventDataProvider getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the process-wide instance holds no activity; later
            // calls ignore their context and return the first values.
            instance = new LogEventDataProvider(context.getApplicationContext());
        }
        return instance;
    }
}
