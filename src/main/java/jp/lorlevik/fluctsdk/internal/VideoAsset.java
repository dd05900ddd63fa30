/*
 * Parses a video asset, adding the VAST tag, the autoplay flag and the in-view and out-of-view
 * ratios to the fields the Asset superclass reads.
 */
package jp.lorlevik.fluctsdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAsset extends Asset {
    public final String vastTag;
    public final boolean autoPlay;
    public final float inviewRatio;
    public final float outviewRatio;

    public VideoAsset(JSONObject json) throws JSONException {
        super(json);
        vastTag = json.getString("vasttag");
        autoPlay = json.getBoolean("autoPlay");
        // Both ratios are read as strings and parsed with Float.parseFloat, which throws
        // NumberFormatException for text that is not a number.
        inviewRatio = Float.parseFloat(json.getString("inviewRatio"));
        outviewRatio = Float.parseFloat(json.getString("outviewRatio"));
    }

    public float getInviewRatio() {
        return this.inviewRatio;
    }

    public float getOutviewRatio() {
        return this.outviewRatio;
    }

    public String getVastTag() {
        return vastTag;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }
}
