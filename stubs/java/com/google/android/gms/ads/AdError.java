/*
 * Stand-in for the Google Mobile Ads API (not to be had here): only the members that this project calls.
 * Offline it behaves as a device with no ad fill: loads report a no-fill error through the caller's
 * callbacks, and nothing is shown.
 */
package com.google.android.gms.ads;

public class AdError {
    public static final String DOMAIN = "com.google.android.gms.ads";

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}
