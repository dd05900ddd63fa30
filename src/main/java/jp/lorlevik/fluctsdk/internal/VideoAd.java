/*
 * Builds a video ad from the common AdResponse fields plus a VideoAsset parsed from the asset
 * object, which must exist.
 */
package jp.lorlevik.fluctsdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAd extends AdResponse {
    public final VideoAsset videoAsset;

    public VideoAd(JSONObject json) throws JSONException {
        super(json);
        this.videoAsset = new VideoAsset(json.getJSONObject("asset"));
    }

    @Override
    public VideoAsset getAsset() {
        return videoAsset;
    }
}
