/*
 * Lists the MRAID versions the SDK declares, each tied to an ApiFramework value.
 * getSupportedVersions joins both into the single string placed in ad request parameters.
 */
package jp.lorlevik.fluctsdk.internal.dlvparams;

import androidx.annotation.NonNull;

import jp.lorlevik.fluctsdk.internal.ApiFramework;

public enum MraidVersion {
    MRAID2(ApiFramework.MRAID2),
    MRAID3(ApiFramework.MRAID3);

    @NonNull
    public final ApiFramework feature;

    MraidVersion(@NonNull ApiFramework feature) {
        this.feature = feature;
    }

    @NonNull
    public static String getSupportedVersions() {
        return ApiFramework.joinValues(MRAID2.feature, MRAID3.feature);
    }
}
