/*
 * Assembles the parameters for an ad delivery request from the caller's unit ID and targeting,
 * plus values read from the device: package name and app version, OS and SDK versions, device
 * model, network type, screen pixel size and carrier codes. buildParams checks and unpacks the
 * targeting object, then passes its three values to buildParamsFor. buildParamsFor calls each
 * getter once and passes the results by position into an AdConfig. Each device read is its own
 * public method, so it can be used alone. The two constructors differ only in whether the
 * screen-size and network helpers are built from a view or supplied by the caller.
 */
package jp.lorlevik.fluctsdk.internal.dlvparams;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.internal.adview.AdConfig;
import jp.lorlevik.fluctsdk.internal.adview.NetworkTypeResolver;
import jp.lorlevik.fluctsdk.internal.viewgeometry.ScreenSizeProvider;
import jp.lorlevik.fluctsdk.internal.viewgeometry.ViewabilityState;
import jp.lorlevik.fluctsdk.internal.loader.AdRequestFactory;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.SupportedMime;

public class AdRequestBuilder {
    public final Context context;
    public final ScreenSizeProvider sizeProvider;
    public final NetworkTypeResolver deviceInfo;
    public final LogWriter logger;

    public AdRequestBuilder(@NonNull View view, @NonNull LogWriter logger) {
        this(view.getContext(), new ScreenSizeProvider(view), new NetworkTypeResolver(view.getContext()), logger);
    }

    public AdRequestBuilder(@NonNull Context context,
                     @NonNull ScreenSizeProvider sizeProvider,
                     @NonNull NetworkTypeResolver deviceInfo,
                     @NonNull LogWriter logger) {
        this.context = context;
        this.sizeProvider = sizeProvider;
        this.deviceInfo = deviceInfo;
        this.logger = logger;
    }

    @NonNull
    public AdConfig buildParams(@NonNull String unitId, boolean isTestMode,
                                                        @Nullable LorlevikAdRequestTargeting adRequestTargeting) {
        // Targeting that marks the user as a child under COPPA or GDPR is refused with an
        // exception instead of being sent. A null targeting skips this check and leaves ppid, year
        // of birth and gender null.
        if (adRequestTargeting != null && ChildDirectedConfigs.isChildForCOPPAOrGDPR(adRequestTargeting.getChildDirectedConfigs())) {
            throw new IllegalArgumentException("Invalid targeting detected");
        }
        return buildParamsFor(unitId,
                isTestMode,
                adRequestTargeting != null ? adRequestTargeting.getPublisherProvidedId() : null,
                adRequestTargeting !=null? adRequestTargeting.getYOB() : null,
                adRequestTargeting!=null? adRequestTargeting.getGender() : null);
    }

    public final AdConfig buildParamsFor(@NonNull String unitId, boolean isTestMode, @Nullable String ppid,
                                    @Nullable String yob,
                                    @Nullable LorlevikAdRequestTargeting.LorlevikGender gender) {
        // Read once so that width and height come from the same reading. When no display is
        // attached, both are sent as null.
        ViewabilityState screenSize = getScreenSize();
        // The arguments are positional and must stay in the order of the AdConfig constructor,
        // with the literal "SDK" first. The gender value is included only when
        // AdRequestFactory.isGenderSet accepts it, and is null otherwise.
        return new AdConfig(
                "SDK",
                unitId,
                isTestMode,
                getPackageName(),
                getSdkVersion(),
                getOsVersion(),
                getAppVersion(),
                getDeviceModel(),
                NetworkTypeResolver.NetworkType.toLabel(deviceInfo.getNetworkType()),
                SupportedMime.getDlvParam(),
                MraidVersion.getSupportedVersions(),
                screenSize != null ? String.valueOf(screenSize.width) : null,
                screenSize != null ? String.valueOf(screenSize.height) : null,
                getMnc(), getMcc(),
                ppid,
                yob,
                AdRequestFactory.isGenderSet(gender) ? gender.getVal() : null
        );
    }

    @NonNull
    public final String getSdkVersion() {
        return Lorlevik.getVersion();
    }

    @Nullable
    public final String getMnc() {
        // The operator string is the MCC followed by the MNC, so everything after the first three
        // characters is the MNC; for example, "44010" gives the MNC "10".
        String airportCode = getNetworkOperator();
        // A string of three characters or fewer has no MNC part, so null is returned. getMcc, by
        // contrast, accepts exactly three.
        if (airportCode == null || airportCode.length() <= 3) return null;

        return airportCode.substring(3);
    }

    @Nullable
    public final String getMcc() {
        String airportCode = getNetworkOperator();
        // The first three characters are the MCC, so "44010" gives "440". Anything shorter, or a
        // missing operator, gives null.
        if (airportCode == null || airportCode.length() < 3) return null;

        return airportCode.substring(0, 3);
    }

    @Nullable
    public final String getNetworkOperator() {
        Object telephony = context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService may return null or an object of another type. The instanceof check
        // covers both cases and returns null.
        if (!(telephony instanceof TelephonyManager)) return null;

        TelephonyManager tm = (TelephonyManager) telephony;
        return tm.getNetworkOperator();
    }

    @Nullable
    public final ViewabilityState getScreenSize() {
        return sizeProvider.getScreenSize();
    }

    @NonNull
    public final String getPackageName() {
        return context.getPackageName();
    }

    @NonNull
    public final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Nullable
    public final String getAppVersion() {
        PackageManager packageManager = context.getPackageManager();
        String packageName = getPackageName();

        try {
            // Flags of 0 request no extra package data, because only versionName is read, and that
            // value can itself be null.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged as a warning and reported as an empty string rather than
            // null.
            logger.warn("DlvParamsFactory", e);
        }
        return "";
    }

    @NonNull
    public final String getDeviceModel() {
        return Build.MODEL;
    }
}
