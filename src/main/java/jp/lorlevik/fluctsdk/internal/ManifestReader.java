/*
 * Reads boolean flags from the app's manifest meta-data under the jp.lorlevik.fluctsdk prefix,
 * querying the package manager each time a value is asked for.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;

public class ManifestReader {
    public final Context context;

    public ManifestReader(Context context) {
        // Keeps the application context rather than the one passed in, so the reader does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    public final ApplicationInfo readApplicationInfo() {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            return info;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final Bundle getMetaData() {
        final ApplicationInfo applicationInfo = readApplicationInfo();
        return applicationInfo != null ? applicationInfo.metaData : null;
    }

    public boolean getBooleanMetaData(String key, boolean defaultValue) {
        final String prefix = "jp.lorlevik.fluctsdk";
        // For example, the key debug becomes jp.lorlevik.fluctsdk.debug. The default is returned
        // when the meta-data or the key is absent.
        key = String.format(Locale.ROOT, "%s.%s", prefix, key);

        final Bundle metaData = getMetaData();
        if (metaData != null && metaData.containsKey(key)) {
            return metaData.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }
}
