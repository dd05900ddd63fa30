/*
 * Turns one creative JSON config into a Creative. The common fields are read first: class_name,
 * priority, load_order, type, the pkv triple, and imp_url for ADNW creatives. Parameters then come
 * from the first CreativeEntry whose class name matches, or failing that from a plain string copy
 * of the data object. Any missing required field throws JSONException.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen.params;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeFactory {
    public Creative parseConfig(JSONObject json, List<CreativeEntry> creativeEntries) throws JSONException {

        String className = json.getString("class_name");
        int priority = json.getInt("priority");
        int loadOrder = json.getInt("load_order");
        // valueOf fails with an unchecked IllegalArgumentException for an unknown type string, not
        // with JSONException.
        Creative.AdNetworkType type = Creative.AdNetworkType.valueOf(json.getString("type"));

        // imp_url is required only for ADNW creatives; for other types it is not read and stays
        // null.
        String impUrl = (type == Creative.AdNetworkType.ADNW) ? json.getString("imp_url") : null;
        String pkvP = json.getJSONObject("pkv").getString("p");
        String pkvK = json.getJSONObject("pkv").getString("k");
        String pkvV = json.getJSONObject("pkv").getString("v");

        Map<String, String> params = new HashMap<>();

        // The first matching entry wins, so later entries with the same class name are never used;
        // buildParams gets the whole config, not just data.
        for (CreativeEntry entry : creativeEntries) {
            if (className.equals(entry.getClassName())) {
                return createConfig(
                        className,
                        priority,
                        loadOrder,
                        impUrl,
                        pkvP,
                        pkvK,
                        pkvV,
                        entry.buildParams(json),
                        type
                );
            }
        }

        // Used when no entry matches: every data value is copied as a string with no
        // network-specific additions.
        Iterator keys = json.getJSONObject("data").keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = json.getJSONObject("data").getString(key);
            params.put(key, value);
        }

        return createConfig(
                className,
                priority,
                loadOrder,
                impUrl,
                pkvP,
                pkvK,
                pkvV,
                params,
                type
        );
    }

    /**
     * Both paths of parseConfig end here; it is public and not final, so a subclass can override
     * how the Creative is built.
     */
    public Creative createConfig(
            String className,
            int priority,
            int loadOrder,
            String impUrl,
            String pkvP,
            String pkvK,
            String pkvV,
            Map<String, String> params,
            Creative.AdNetworkType type) {

        return new Creative(
                className,
                priority,
                loadOrder,
                impUrl,
                pkvP,
                pkvK,
                pkvV,
                params,
                type
        );
    }
}
