/*
 * Builds AdColony request parameters from the creative's JSON "data" object: app_id and zone_id
 * are copied, and the all_zone_ids array is flattened into one comma-separated string under
 * all_zone_ids_processed. The two nested subclasses differ only in the class name they match,
 * interstitial or rewarded.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen.params;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.AdNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdColonyParams implements CreativeEntry {
    @Override
    public Map<String, String> buildParams(final JSONObject data) throws JSONException {
        final Map<String, String> params = new HashMap<>();

        // A missing key or an entry of the wrong type throws JSONException to the caller; keys in
        // data other than these three are not copied.
        final JSONObject config = data.getJSONObject("data");

        // buildParams transforms the json object into a flat list of string keys and string values
        // so we cannot pass an array like `all_zone_ids` as it is.
        // To pass it along we use the simplest transformation: create a comma separated list and send it as a regular string object.
        params.put("app_id", config.getString("app_id"));
        params.put("zone_id", config.getString("zone_id"));

        List<String> zoneIds = new LinkedList<>();
        JSONArray zoneIdsJson = config.getJSONArray("all_zone_ids");
        // Array order is kept, so ["z1","z2","z3"] becomes "z1,z2,z3".
        for (int i = 0; i < zoneIdsJson.length(); i++) {
            zoneIds.add(zoneIdsJson.getString(i));
        }

        params.put("all_zone_ids_processed", LorlevikUtils.join(",", zoneIds));

        return params;
    }

    public static class AdColonyInterstitialParams extends AdColonyParams {
        @Override
        public String getClassName() {
            return AdNetwork.AD_COLONY.getVideoInterstitialClassName();
        }
    }

    public static class AdColonyRewardedParams extends AdColonyParams {
        @Override
        public String getClassName() {
            return AdNetwork.AD_COLONY.getRewardedVideoClassName();
        }
    }
}
