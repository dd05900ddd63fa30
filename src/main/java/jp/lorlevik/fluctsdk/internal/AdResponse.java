/*
 * Parses one ad entry from a JSON object into the fields that image and video ads share: vendor
 * name, type, priority, two impression settings and three pkv strings. The constructor reads each
 * field in turn. It calls parseImpression for the lorlevik and vendor impression objects, and
 * parseImpression uses parseStringArray for the tracker URLs. Any missing key or unsupported
 * trigger type stops construction with a JSONException. Subclasses add the asset through getAsset.
 */
package jp.lorlevik.fluctsdk.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdResponse {
    public final String vendorName;
    public final String type;
    public final int priority;
    public final Impression lorlevikImpression;
    public final Impression vendorImpression;
    public final String pkvParam;
    public final String pkvKey;
    public final String pkvValue;

    /**
     * Each get call throws JSONException when its key is missing or has the wrong type, so a
     * half-filled response is never built. The imp object must hold both lorlevikImp and
     * vendorImp, and pkv must hold p, k and v.
     */
    public AdResponse(JSONObject json) throws JSONException {
        vendorName = json.getString("vendorName");
        type = json.getString("type");
        priority = json.getInt("priority");
        lorlevikImpression = parseImpression(json.getJSONObject("imp").getJSONObject("lorlevikImp"));
        vendorImpression = parseImpression(json.getJSONObject("imp").getJSONObject("vendorImp"));
        pkvParam = json.getJSONObject("pkv").getString("p");
        pkvKey = json.getJSONObject("pkv").getString("k");
        pkvValue = json.getJSONObject("pkv").getString("v");
    }

    /**
     * Only trigger type 0 is accepted. The number is turned into a string and compared with
     * VIEWABLE_DETERMINE's value, so 1 throws, while 0 passes and then indexes values()[0].
     * viewablePixelRatio is read as a string and parsed with Float.parseFloat, which throws
     * NumberFormatException rather than JSONException for text that is not a number.
     */
    public final Impression parseImpression(JSONObject json) throws JSONException {
        final int triggerTypeNumber = json.getInt("triggerType");
        if (!Impression.TriggerType.VIEWABLE_DETERMINE.getValue().equals(String.valueOf(triggerTypeNumber))) {
            throw new JSONException("unsupported trigger type " + triggerTypeNumber);
        }
        final Impression.TriggerType triggerType = Impression.TriggerType.values()[triggerTypeNumber];
        final int viewableDelayMillis = json.getInt("viewableDelayMillis");
        final float viewablePixelRatio = Float.parseFloat(json.getString("viewablePixelRatio"));
        final List<String> impressionTrackers = parseStringArray(json.getJSONArray("imptrackers"));
        return new Impression(triggerType, viewableDelayMillis, viewablePixelRatio, impressionTrackers);
    }

    public Impression getLorlevikImpression() {
        return this.lorlevikImpression;
    }

    public String getPkvKey() {
        return this.pkvKey;
    }

    public String getPkvParam() {
        return this.pkvParam;
    }

    public String getType() {
        return this.type;
    }

    public String getPkvValue() {
        return this.pkvValue;
    }

    public Impression getVendorImpression() {
        return this.vendorImpression;
    }

    public String getVendorName() {
        return this.vendorName;
    }

    /**
     * Copies each element as a string, keeping their order; an empty array gives an empty list.
     */
    public final List<String> parseStringArray(JSONArray json) throws JSONException {
        final List<String> ret = new ArrayList<>();
        for (int i = 0, l = json.length(); i < l; i++) {
            ret.add(json.getString(i));
        }
        return ret;
    }

    public static class Impression {
        public final TriggerType triggerType;
        public final int viewableDelayMillis;
        public final float viewablePixelRatio;
        public final List<String> impressionTrackers;

        public Impression(TriggerType triggerType, int viewableDelayMillis, float viewablePixelRatio, List<String> impressionTrackers) {
            this.triggerType = triggerType;
            this.viewableDelayMillis = viewableDelayMillis;
            this.viewablePixelRatio = viewablePixelRatio;
            this.impressionTrackers = impressionTrackers;
        }

        public List<String> getImpressionTrackers() {
            return impressionTrackers;
        }

        public int getViewableDelayMillis() {
            return viewableDelayMillis;
        }

        public float getViewablePixelRatio() {
            return viewablePixelRatio;
        }

        public enum TriggerType {
            VIEWABLE_DETERMINE("0");

            public final String value;

            TriggerType(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }
    }

    public abstract Asset getAsset();
}
