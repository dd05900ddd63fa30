package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * SDK-wide settings.
 */
public class Lorlevik {
    private static final String VERSION = "9.0.1";

    @Nullable
    private static MediationOption mediationOption;

    public static String getVersion() {
        return VERSION;
    }

    public static synchronized void setMediationOption(MediationOption option) {
        mediationOption = option;
    }

    /** The OM SDK ships with this SDK, so video ads always ask for measurement. */
    public static boolean useOmsdk() {
        return true;
    }
}
