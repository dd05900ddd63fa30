/*
 * Builds Pangle creative parameters by copying every data value as a string and adding
 * use_texture_view, whose value comes from the injected DeviceDetector.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen.params;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.DeviceDetector;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PangleParams implements CreativeEntry {
    /**
     * Set through the constructor; the no-argument rewarded constructor supplies a new
     * DeviceDetector.
     */
    public final DeviceDetector deviceDetector;

    public PangleParams(DeviceDetector detector) {
        this.deviceDetector = detector;
    }

    @Override
    public Map<String, String> buildParams(JSONObject data) throws JSONException {

        Map<String, String> result = new HashMap<>();

        Iterator keys = data.getJSONObject("data").keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = data.getJSONObject("data").getString(key);
            result.put(key, value);
        }

        // Set after the copy, so it overrides any use_texture_view in data: "true" when the
        // detector reports a Pixel device, otherwise "false".
        result.put("use_texture_view", Boolean.toString(usesTextureView()));

        return result;
    }

    /**
     * Asks the detector again on every buildParams call instead of caching the answer.
     */
    public final boolean usesTextureView() {
        return deviceDetector.isPixelDevice();
    }

    public static class PangleRewardedParams extends PangleParams {
        public PangleRewardedParams() {
            this(new DeviceDetector());
        }

        public PangleRewardedParams(DeviceDetector detector) {
            super(detector);
        }

        @Override
        public String getClassName() {
            return AdNetwork.PANGLE.getRewardedVideoClassName();
        }
    }
}
