package jp.lorlevik.fluctsdk.shared.omsdk;

/**
 * Why a VAST verification was not executed, with the [REASON] code of the VAST specification.
 */
public enum AdVerificationErrorReason {
    VERIFICATION_RESOURCE_REJECTED(1),
    NOT_SUPPORTED(2),
    ERROR_RESOURCE_LOADING(3);

    public final int code;

    AdVerificationErrorReason(int code) {
        this.code = code;
    }
}
