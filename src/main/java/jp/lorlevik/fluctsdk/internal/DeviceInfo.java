/*
 * Static helpers that read device and app facts: a cached User-Agent, a manufacturer check, the
 * app version, the mobile country and network codes, the connection type, the content view used as
 * an ad container, a memory limit and SHA-256 hex hashing. Several lookups fall back to an empty
 * string or null instead of throwing. The shared userAgent field is set by the two init methods
 * only while it is still null.
 */
package jp.lorlevik.fluctsdk.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    /**
     * Written under the class lock by both init methods. volatile makes a value written on one
     * thread visible to the unlocked first null check on other threads.
     */
    public static volatile String userAgent;

    // WebViewからUser-Agentを取得して保持する
    public static void initWebViewUserAgent(final Context context) {
        // Double-checked locking. The outer check skips the lock once the value is set, and the
        // inner check stops a thread that waited on the lock from overwriting the value.
        if (userAgent == null) {
            synchronized (DeviceInfo.class) {
                if (userAgent == null) {
                    try {
                        // Creating a WebView can throw. The catch stores the fixed SDK string, so
                        // the field is non-null afterwards and later calls return early.
                        userAgent = new WebView(context).getSettings().getUserAgentString();
                    } catch (Exception e) {
                        userAgent = "LorlevikSDK.9.0.1";
                    }
                }
            }
        }
    }


    public static String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }

        // Before either init method has run, callers get the fixed SDK string rather than null.
        return "LorlevikSDK.9.0.1";
    }

    public static boolean isNotAmazonDevice() {
        if (Build.MANUFACTURER == null) {
            // 念のため
            return true;
        }
        // This is an exact, case-sensitive match on the manufacturer name. A null manufacturer
        // counts as not Amazon.
        return !Build.MANUFACTURER.equals("Amazon");
    }

    public static String getAppVersionName(final Context context) {
        PackageManager packageManger = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManger.getPackageInfo(context.getPackageName(), 0);
            String name = packageInfo.versionName;
            if (name != null) {
                return name;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return "";
    }

    public static String getMobileCountryCode(final Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String str = telManager.getNetworkOperator();
        // The operator string is the 3-digit MCC followed by the MNC. For example, 12345 gives 123
        // here and 45 from getMobileNetworkCode; a shorter string gives empty.
        if (str.length() < 3) {
            return "";
        }
        return str.substring(0, 3);
    }

    public static String getMobileNetworkCode(final Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String str = telManager.getNetworkOperator();
        if (str.length() <= 3) {
            return "";
        }
        return str.substring(3);
    }

    public static String getNetworkTypeName(final Context context) {
        String result = "";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo activeNwInfo = manager.getActiveNetworkInfo();
            // A network that exists but is not connected is reported as an empty string, the same
            // as having no network.
            if (activeNwInfo != null && activeNwInfo.isConnected()) {
                String name = activeNwInfo.getTypeName();
                if (name != null) {
                    return name;
                }
            }
        }

        return result;
    }

    /**
     * ContextがActivityであればそのcontent viewを返す。
     */
    @RestrictTo(RestrictTo.Scope.GROUP_ID)
    @Nullable
    public static View findActivityContentView(final Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Nullable
    @RestrictTo(RestrictTo.Scope.GROUP_ID)
    public static View findContentRoot(final View view) {
        if (view == null) {
            return null;
        }
        View rootView = view.getRootView();
        if (rootView == null) {
            return null;
        }

        View contentView = rootView.findViewById(android.R.id.content);

        return (contentView != null) ? contentView : rootView;
    }

    /**
     * Viewの検出に使うcontainerを返す
     */
    @RestrictTo(RestrictTo.Scope.GROUP_ID)
    public static View findAdContainer(final Context context, final View view) {
        // Activityのcontent viewを優先し、なければviewの階層から探す
        View activityContentView = findActivityContentView(context);
        View viewHierarchyContentRoot = findContentRoot(view);

        // The Activity's content view wins. A non-Activity context falls back to the content root
        // of the view's own hierarchy, which is null if the view is null.
        return activityContentView == null ? viewHierarchyContentRoot : activityContentView;
    }

    public static int getAppMemoryLimit(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, the 30 MB cap is returned directly. Otherwise the memory
        // class in MB is divided by 8 in integer math before scaling to bytes. The large memory
        // class is used when the app has FLAG_LARGE_HEAP. For example, 256 gives 32 MB, capped to
        // 30 MB, and 100 gives 12 MB rather than 12.5.
        if (am == null) {
            return 30 * 1024 * 1024;
        }

        // memoryClassの 8分の1以下に抑える
        return Math.min(
                30 * 1024 * 1024, // 30MB
                (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0)
                        ? am.getLargeMemoryClass() : am.getMemoryClass())
                        / 8 * 1024 * 1024
        );
    }

    /**
     * sha256ハッシュを生成
     *
     * @param text ハッシュの元となる文字列
     * @return result ハッシュの結果(64桁の16進数の文字列)
     */
    @RestrictTo(RestrictTo.Scope.GROUP_ID)
    @NonNull
    public static String sha256Hex(@NonNull String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
        digest.update(text.getBytes());
        StringBuilder result = new StringBuilder();
        for (byte aByte : digest.digest()) {
            // %02x prints each byte in unsigned two-digit hex form, so the 32 digest bytes always
            // give 64 characters.
            result.append(String.format("%02x", aByte));
        }

        return result.toString();
    }

    public static void initDefaultUserAgent(final Context context) {
        if (userAgent == null) {
            synchronized (DeviceInfo.class) {
                if (userAgent == null) {
                    try {
                        // Same set-once pattern as initWebViewUserAgent, but without constructing
                        // a WebView. Whichever of the two runs first decides the stored value.
                        userAgent = WebSettings.getDefaultUserAgent(context);
                    } catch (Exception e) {
                        userAgent = "LorlevikSDK.9.0.1";
                    }
                }
            }
        }
    }

    /**
     * 常にfalseを返す。
     */
    public static boolean isFeatureDisabled() {
        return false;
    }
}
