/*
 * Converts a network failure into a LorlevikErrorCode and supplies a user-facing message for some
 * of those codes.
 */
package jp.lorlevik.fluctsdk.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;

/**
 * {@link LorlevikErrorCode} 系に関する変換を一か所に集めるクラス。
 */
public class ErrorMapper {

    public static LorlevikErrorCode toErrorCode(HttpResponse resp, Exception ex) {
        // The exception is checked before the response, so a timeout maps to CONNECTION_TIMEOUT
        // even when a response object exists. SSL problems map to the generic NETWORK_ERROR.
        if (ex instanceof UnknownHostException) {
            return LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET;
        } else if (ex instanceof SocketTimeoutException) {
            return LorlevikErrorCode.CONNECTION_TIMEOUT;
        } else if (ex instanceof SSLException) {
            return LorlevikErrorCode.NETWORK_ERROR;
        }
        // With no matching exception and no response there is nothing left to inspect, so the
        // result is UNKNOWN.
        if (resp == null) {
            return LorlevikErrorCode.UNKNOWN;
        }

        // Only status 204 and 400 are told apart. Any other status, including 200, gives UNKNOWN.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return LorlevikErrorCode.NO_ADS;
        }
        if (resp.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            return LorlevikErrorCode.BAD_REQUEST;
        }
        return LorlevikErrorCode.UNKNOWN;
    }

    /**
     * エラーコードに対応するメッセージを返す。対応するものがなければnull。
     */
    @Nullable
    public static String toErrorMessage(@NonNull LorlevikErrorCode errorCode) {
        if (errorCode == LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET) {
            return ErrorMessage.NOT_CONNECTED_TO_INTERNET.getMessage();
        } else if (errorCode == LorlevikErrorCode.CONNECTION_TIMEOUT) {
            return ErrorMessage.CONNECTION_TIMEOUT.getMessage();
        }
        return null;
    }
}
