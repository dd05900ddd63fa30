package jp.lorlevik.fluctsdk.shared;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Thrown by a custom event that cannot use its creative's parameters.
 */
public class AdnetworkCreativeParseException extends Exception {
    public final LorlevikErrorCode errorCode;

    public AdnetworkCreativeParseException(LorlevikErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
