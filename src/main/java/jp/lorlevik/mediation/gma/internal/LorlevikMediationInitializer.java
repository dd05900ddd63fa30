/*
 * Registers Google Mobile Ads, with its SDK version string, as the mediation platform in the lorlevik
 * SDK. Every bridge constructor calls this before it creates any lorlevik ad object.
 */
package jp.lorlevik.mediation.gma.internal;

import com.google.android.gms.ads.MobileAds;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.MediationOption;

/** Initialize lorlevik SDK for Google Mobile Ads for Mediation. */
public class LorlevikMediationInitializer {

    public static void initGmaMediation() {
        MediationOption mediationOption =
                new MediationOption(MediationOption.MediationPlatform.GOOGLE_MOBILE_ADS,
                        MobileAds.getVersionString());
        Lorlevik.setMediationOption(mediationOption);
    }
}
