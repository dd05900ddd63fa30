/*
 * Converts values between GMA mediation inputs and lorlevik SDK types. It splits the server parameter
 * into group and unit ids and reads lorlevik targeting and settings Parcelables out of extras
 * Bundles, falling back to defaults. It also maps lorlevik error codes, content ratings, genders and
 * GMA's tagging integers to the other SDK's values. Every method is static and keeps no state; the
 * bridges call these helpers while building their requests.
 */
package jp.lorlevik.mediation.gma.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.fluctsdk.MaxAdContentRating;

/**
 * Being used to mapping between each SDK values.
 */
public class LorlevikMediationUtils {

    /**
     * The server parameter takes the form "group,unit". Anything after a second comma is kept in
     * the array but not used by the bridges.
     */
    public static final String SERVER_PARAMETER_DELIMITER = ",";

    public static final String KEY_TARGETING = "targeting";
    public static final String KEY_SETTINGS = "settings";

    /**
     * Throws instead of returning null, so callers can use the result without a null check.
     */
    public static Activity assertContextIsActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            throw new IllegalArgumentException("Passed context is not Activity.");
        }
    }

    /**
     * Returns a new default targeting when the Bundle is null or its "targeting" entry is missing
     * or of another type. Otherwise it returns the Parcelable stored there.
     */
    public static LorlevikAdRequestTargeting convertAdRequestTarget(@Nullable Bundle customEventExtras) {
        LorlevikAdRequestTargeting result = new LorlevikAdRequestTargeting();

        if (customEventExtras != null) {
            // Without the lorlevik class loader, getParcelable could not unmarshal the lorlevik type.
            customEventExtras.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
            if (customEventExtras.getParcelable("targeting") instanceof LorlevikAdRequestTargeting) {
                result = customEventExtras.getParcelable("targeting");
            }
        }

        return result;
    }

    /**
     * Transform GMA parameter to group and unit tuple.
     *
     * @param param parameter text from GMA ad unit
     * @return String[] whose first two elements are {groupID, unitID}
     * @throws IllegalArgumentException param lacked groupID or unitID
     */
    public static String[] convertParamsToIds(String param) {
        // Example: "g1,u1" gives ["g1","u1"]. ",u1" gives ["","u1"] and fails on the group. "g1,"
        // gives ["g1"], because split drops trailing empty strings, and so fails on the unit. ""
        // gives [""] and fails on the group.
        String[] ids = param.split(SERVER_PARAMETER_DELIMITER);

        if (ids.length < 1 || ids[0].isEmpty()) {
            throw new IllegalArgumentException("GroupId is not contained.");
        }

        if (ids.length < 2 || ids[1].isEmpty()) {
            throw new IllegalArgumentException("UnitId is not contained.");
        }

        return ids;
    }

    public static int convertLorlevikErrorCodeToGmaAdRequest(LorlevikErrorCode errorCode) {
        // Lorlevik codes are grouped into four GMA codes: no fill, network, invalid request and
        // internal error.
        switch (errorCode) {
            case NO_ADS:
            case NO_ADS_FOR_CHILD_USERS:
                return AdRequest.ERROR_CODE_NO_FILL;

            case CONNECTION_TIMEOUT:
            case LOAD_FAILED:
            case NOT_CONNECTED_TO_INTERNET:
            case NETWORK_ERROR:
                return AdRequest.ERROR_CODE_NETWORK_ERROR;

            case NOT_READY:
            case WRONG_CONFIGURATION:
            case BAD_REQUEST:
            case INVALID_APP:
            case ADVERTISING_ID_UNAVAILABLE:
            case EXPIRED:
            case UNSUPPORTED_OPERATION:
            case NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY:
            case BROWSER_NOT_FOUND:
                return AdRequest.ERROR_CODE_INVALID_REQUEST;

            case VIDEO_PLAY_FAILED:
            case ILLEGAL_STATE:
            case UNKNOWN:
            case SERVER_ERROR:
            case WEBVIEW_CRASHED:
            case UNEXPECTED_WEBVIEW_RELEASE:
                return AdRequest.ERROR_CODE_INTERNAL_ERROR;

            default:
                // This is reached only by a lorlevik enum constant not listed above. The numeric code
                // is included in the message.
                throw new UnsupportedOperationException(
                        "Unknown errorCode detected: " + errorCode.getCode());
        }
    }

    /**
     * Reports an interstitial that did not play: a show before the load reports a failed load, and a
     * loaded ad that fails to play is closed.
     */
    public static void reportFailedPlay(CustomEventInterstitialListener listener, LorlevikErrorCode errorCode) {
        if (errorCode == LorlevikErrorCode.NOT_READY) {
            listener.onAdFailedToLoad(convertLorlevikErrorCodeToGmaAdRequest(errorCode));
        } else {
            listener.onAdClosed();
        }
    }

    public static LorlevikRewardedVideoSettings extraRewardedVideoSettings(MediationRewardedAdConfiguration adConfiguration) {
        // The class loader is set before the lookup so that the stored settings can be
        // unmarshalled.
        adConfiguration.getMediationExtras().setClassLoader(LorlevikRewardedVideoSettings.class.getClassLoader());
        if (adConfiguration.getMediationExtras().getParcelable("settings") instanceof LorlevikRewardedVideoSettings) {
            return adConfiguration.getMediationExtras().getParcelable("settings");
        } else {
            // When no settings were supplied, test mode follows the GMA configuration's test flag.
            return new LorlevikRewardedVideoSettings.Builder()
                    .testMode(adConfiguration.isTestRequest())
                    .build();
        }
    }

    public static LorlevikVideoInterstitialSettings extraVideoInterstitialSettings(@Nullable Bundle customEventExtras) {
        // The default settings come from an empty builder, so test mode is left at the builder's
        // default, unlike the rewarded fallback.
        LorlevikVideoInterstitialSettings result = new LorlevikVideoInterstitialSettings.Builder().build();

        if (customEventExtras != null) {
            customEventExtras.setClassLoader(LorlevikVideoInterstitialSettings.class.getClassLoader());
            if (customEventExtras.getParcelable("settings") instanceof LorlevikVideoInterstitialSettings) {
                result = customEventExtras.getParcelable("settings");
            }
        }

        return result;
    }

    /**
     * Starts from any targeting in the extras, then overwrites the child-directed and under-age
     * flags with the GMA tags. A value of false in GMA replaces true in the extras.
     */
    public static LorlevikAdRequestTargeting extraAdRequestTargeting(MediationRewardedAdConfiguration adConfiguration) {
        LorlevikAdRequestTargeting requestTargeting = convertAdRequestTarget(adConfiguration.getMediationExtras());

        requestTargeting.setIsChildDirectedTreatmentRequired(LorlevikMediationUtils.isChildDirectedTreatmentRequired(adConfiguration));
        requestTargeting.setIsUnderAgeOfConsent(LorlevikMediationUtils.isUnderAgeOfConsent(adConfiguration));
        // A null rating leaves the targeting's rating untouched. An unrecognized string passes
        // null to the setter.
        if (adConfiguration.getMaxAdContentRating() != null) {
            requestTargeting.setMaxAdContentRating(getMaxAdContentRating(adConfiguration.getMaxAdContentRating()));
        }
        return requestTargeting;
    }

    /**
     * Callers check for null before calling, because a switch on a null String throws
     * NullPointerException. Any string not listed returns null.
     */
    public static @Nullable MaxAdContentRating getMaxAdContentRating(String maxAdContentRating) {
        switch (maxAdContentRating) {
            case "G":
            case "PG":
                return MaxAdContentRating.LESS_THAN_THIRTEEN;
            case "T":
                return MaxAdContentRating.LESS_THAN_FIFTEEN;
            case "MA":
                return MaxAdContentRating.FOR_EVERYONE;
            default:
                return null;
        }
    }

    /**
     * Any integer other than the three GMA gender constants returns null.
     */
    public static LorlevikAdRequestTargeting.LorlevikGender convertGmaGenderToLorlevik(int gender) {
        switch (gender) {
            case AdRequest.GENDER_MALE:
                return LorlevikAdRequestTargeting.LorlevikGender.MALE;
            case AdRequest.GENDER_FEMALE:
                return LorlevikAdRequestTargeting.LorlevikGender.FEMALE;
            case AdRequest.GENDER_UNKNOWN:
                return LorlevikAdRequestTargeting.LorlevikGender.UNKNOWN;
            default:
                return null;
        }
    }

    public static boolean isUnderAgeOfConsent(MediationRewardedAdConfiguration adConfiguration) {
        // Only a tag of exactly 1 counts as true. Any other value gives false.
        return adConfiguration.taggedForUnderAgeTreatment() == 1;
    }

    public static boolean isChildDirectedTreatmentRequired(MediationRewardedAdConfiguration adConfiguration) {
        return adConfiguration.taggedForChildDirectedTreatment() == 1;
    }

    public static boolean isChildDirectedTreatmentRequired(MediationAdRequest mediationAdRequest) {
        return mediationAdRequest.taggedForChildDirectedTreatment() == 1;
    }
}
