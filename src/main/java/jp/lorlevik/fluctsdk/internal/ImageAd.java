/*
 * Builds an image ad from the common AdResponse fields plus an ImageAsset parsed from the asset
 * object, which must exist.
 */
package jp.lorlevik.fluctsdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageAd extends AdResponse {
    public final ImageAsset imageAsset;

    public ImageAd(JSONObject json) throws JSONException {
        super(json);
        this.imageAsset = new ImageAsset(json.getJSONObject("asset"));
    }

    @Override
    public ImageAsset getAsset() {
        return imageAsset;
    }
}
