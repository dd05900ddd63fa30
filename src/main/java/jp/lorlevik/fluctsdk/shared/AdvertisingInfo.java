/*
 * Holds an advertising ID together with its limit-ad-tracking flag; both values are fixed at
 * construction.
 */
package jp.lorlevik.fluctsdk.shared;

/**
 * The advertising ID and its limit-ad-tracking flag.
 */
public class AdvertisingInfo {
    private final String advertisingId;
    private final boolean lmt;

    public AdvertisingInfo(String advertisingId, boolean lmt) {
        this.advertisingId = advertisingId;
        this.lmt = lmt;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLmt() {
        return lmt;
    }
}
