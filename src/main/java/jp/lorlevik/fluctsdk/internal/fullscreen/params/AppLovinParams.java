/*
 * Produces AppLovin creative parameters by copying every entry of the JSON "data" object as a
 * string and then setting a fixed sdk_key.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen.params;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppLovinParams implements CreativeEntry {
    @Override
    public Map<String, String> buildParams(JSONObject data) throws JSONException {

        Map<String, String> result = new HashMap<>();

        // org.json hands back keys as a raw Iterator, hence the cast below.
        Iterator keys = data.getJSONObject("data").keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = data.getJSONObject("data").getString(key);
            result.put(key, value);
        }

        // Written after the copy, so it overrides any sdk_key that data carries.
        result.put("sdk_key", "YOUR_APPLOVIN_SDK_KEY");

        return result;
    }

    public static class AppLovinRewardedParams extends AppLovinParams {
        @Override
        public String getClassName() {
            return AdNetwork.APP_LOVIN.getRewardedVideoClassName();
        }
    }
}
