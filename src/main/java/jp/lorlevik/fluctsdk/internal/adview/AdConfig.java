/*
 * Collects a banner request's device and app values into one JSONObject under short keys, filled
 * once in the constructor and exposed only as JSON text. The four support flags are fixed at
 * false.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The delivery parameters of a banner request, as AdRequestBuilder reads them from the device. The
 * banner page hands them to the ad script as a JSON object (toString); null values are left out.
 */
public class AdConfig {
    // The banner's MRAID bridge opens none of these natively.
    public final boolean supportsSms = false;
    public final boolean supportsTel = false;
    public final boolean supportsCalendar = false;
    public final boolean supportsStorePicture = false;

    /**
     * Filled only in the constructor and never changed afterwards, so toString returns the same
     * text on every call.
     */
    private final JSONObject params = new JSONObject();

    public AdConfig(@NonNull String deliveryType,
                    @Nullable String advertisingId,
                    boolean isLmt,
                    @Nullable String bundle,
                    @Nullable String sdkVersion,
                    @Nullable String osVersion,
                    @Nullable String appVersion,
                    @Nullable String deviceModel,
                    @Nullable String networkType,
                    @Nullable String mimes,
                    @Nullable String apis,
                    @Nullable String deviceWidth,
                    @Nullable String deviceHeight,
                    @Nullable String mnc,
                    @Nullable String mcc,
                    @Nullable String ppid,
                    @Nullable String yob,
                    @Nullable String gender) {
        try {
            // lmt is the only boolean and goes out as a string, e.g. isLmt true gives "lmt":"1";
            // every other value is put as the caller's string, unchanged.
            params.put("deliveryType", deliveryType)
                    .put("ifa", advertisingId)
                    .put("lmt", isLmt ? "1" : "0")
                    .put("bundle", bundle)
                    .put("sv", sdkVersion)
                    .put("osv", osVersion)
                    .put("apv", appVersion)
                    .put("dm", deviceModel)
                    .put("ns", networkType)
                    .put("mimes", mimes)
                    .put("api", apis)
                    .put("devicew", deviceWidth)
                    .put("deviceh", deviceHeight)
                    .put("mnc", mnc)
                    .put("mcc", mcc)
                    .put("ppid", ppid)
                    .put("yob", yob)
                    .put("gender", gender);
        } catch (JSONException e) {
            // put throws JSONException only for a null key or a non-finite number, neither of
            // which these string keys and values produce, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Returns compact JSON with no whitespace, holding only the keys whose values were not
        // null.
        return params.toString();
    }
}
