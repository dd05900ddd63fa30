/*
 * Builds lorlevik creative parameters by copying every data value as a string and then adding the pkv
 * object's p, k and v under those same keys. The nested subclasses only choose the interstitial or
 * rewarded class name.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen.params;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LorlevikParams implements CreativeEntry {

    @Override
    public Map<String, String> buildParams(JSONObject data) throws JSONException {

        Map<String, String> result = new HashMap<>();

        Iterator keys = data.getJSONObject("data").keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = data.getJSONObject("data").getString(key);
            result.put(key, value);
        }

        // Added after the data copy, so pkv wins over same-named data keys: data {"p":"x"} with
        // pkv p "y" yields p "y". A missing pkv object or key throws JSONException.
        result.put("p", data.getJSONObject("pkv").getString("p"));
        result.put("k", data.getJSONObject("pkv").getString("k"));
        result.put("v", data.getJSONObject("pkv").getString("v"));

        return result;
    }

    public static class LorlevikInterstitialParams extends LorlevikParams {
        @Override
        public String getClassName() {
            return AdNetwork.LORLEVIK.getVideoInterstitialClassName();
        }
    }

    public static class LorlevikRewardedParams extends LorlevikParams {
        @Override
        public String getClassName() {
            return AdNetwork.LORLEVIK.getRewardedVideoClassName();
        }
    }
}
