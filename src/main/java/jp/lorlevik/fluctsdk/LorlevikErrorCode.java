/*
 * Enumerates the reasons a fullscreen ad can fail to load or play, as the rewarded video and
 * interstitial listeners and the custom events' listeners receive them; each constant pairs a
 * fixed integer code with a readable label.
 */
package jp.lorlevik.fluctsdk;

/**
 * Why a load or a show failed; each constant has a numeric code and a label for logs.
 */
public enum LorlevikErrorCode {
    UNKNOWN(0, "Unknown error"),
    NOT_READY(1, "Ad is not ready"),
    NO_ADS(2, "No ads"),
    BAD_REQUEST(3, "Bad request"),
    NOT_CONNECTED_TO_INTERNET(4, "Not connected to the internet"),
    SERVER_ERROR(5, "Server error"),
    NETWORK_ERROR(6, "Network error"),
    ILLEGAL_STATE(7, "Illegal state"),
    VIDEO_PLAY_FAILED(8, "Video play failed"),
    WRONG_CONFIGURATION(9, "Wrong configuration"),
    CONNECTION_TIMEOUT(10, "Connection timeout"),
    LOAD_FAILED(11, "Load failed"),
    INVALID_APP(12, "Invalid app"),
    ADVERTISING_ID_UNAVAILABLE(13, "Advertising ID unavailable"),
    EXPIRED(14, "Expired"),
    UNSUPPORTED_OPERATION(15, "Unsupported operation"),
    NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY(16, "Ad network not certified by Google Play"),
    NO_ADS_FOR_CHILD_USERS(17, "No ads for child users"),
    BROWSER_NOT_FOUND(18, "Browser not found"),
    WEBVIEW_CRASHED(19, "WebView crashed"),
    UNEXPECTED_WEBVIEW_RELEASE(20, "WebView released unexpectedly");

    /**
     * Stored explicitly rather than taken from ordinal(), so reordering the constants leaves each
     * code unchanged; at present the codes 0 to 20 match declaration order.
     */
    public final int code;
    public final String label;

    LorlevikErrorCode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }
}
