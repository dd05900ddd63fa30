/*
 * Translates error codes reported by the ad script into the SDK's public error codes. fromValue
 * matches a wire string to a constant, and toLorlevikError maps that constant, turning null into
 * UNKNOWN.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

@VisibleForTesting
public enum AdErrorType {
    SERVER_ERROR("server_error"),
    NO_ADS("no_ads"),
    BAD_REQUEST("bad_request");

    public final String value;

    AdErrorType(String value) {
        this.value = value;
    }

    /**
     * Scans values() in order. A null or unknown string matches nothing and yields null; for
     * example "no_ads" gives NO_ADS, but "NO_ADS" gives null.
     */
    public static AdErrorType fromValue(String value) {
        for (AdErrorType resultState : values()) {
            if (resultState.value.equals(value)) {
                return resultState;
            }
        }
        return null;
    }

    public static LorlevikErrorCode toLorlevikError(AdErrorType errorType) {
        if (errorType != null) {
            switch (errorType) {
                case NO_ADS:
                    return LorlevikErrorCode.NO_ADS;
                case SERVER_ERROR:
                    return LorlevikErrorCode.SERVER_ERROR;
                case BAD_REQUEST:
                    return LorlevikErrorCode.BAD_REQUEST;
                default:
                    break;
            }
        }
        return LorlevikErrorCode.UNKNOWN;
    }
}
