/*
 * Parses an image asset, adding the main image URL and the click link URL to the fields the Asset
 * superclass reads.
 */
package jp.lorlevik.fluctsdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageAsset extends Asset {
    public final String mainImageUrl;
    public final String linkUrl;

    public ImageAsset(JSONObject json) throws JSONException {
        super(json);

        // asset of type 3 holds the main image url
        final String assetContent = findAssetValue(json, 3);
        // A null result means no matching entry, and that is treated as a parse error.
        if (assetContent == null) {
            throw new JSONException("no main image url in asset");
        }

        mainImageUrl = assetContent;
        // Requires a link object holding url; if either is missing, JSONException is thrown.
        linkUrl = json.getJSONObject("link").getString("url");
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }
}
