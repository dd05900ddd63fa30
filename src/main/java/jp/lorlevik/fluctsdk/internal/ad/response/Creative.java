/*
 * Holds one ad response trimmed to a single ad, plus that ad's integer price. parse keeps the ads
 * whose unit_id equals the requested unit and whose price is not null, picks the highest priced
 * one, and writes a copy of the whole response with only that ad left in its ads array.
 */
package jp.lorlevik.fluctsdk.internal.ad.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative {
    public static final String TAG = "Creative";

    public final String adJson;

    public final int price;

    public Creative(String adJson, int price) {
        this.adJson = adJson;
        this.price = price;
    }

    public static Creative parse(JSONObject adResponseJson, String unitId) throws JSONException {
        List<JSONObject> candidates = new ArrayList<>();
        JSONArray ads = adResponseJson.getJSONArray("ads");

        int length = ads.length();
        for (int i = 0; i < length; ++i) {
            JSONObject o = ads.getJSONObject(i);
            // getString throws JSONException when an entry lacks unit_id, so one malformed ad
            // fails the whole parse.
            if (o.getString("unit_id").equals(unitId) && !o.isNull("price")) {
                candidates.add(o);
            }
        }

        if (candidates.size() == 0) {
            LorlevikInternalLog.d(TAG, "no creatives");
            return null;
        }

        if (candidates.size() > 1) {
            // highest price first
            Collections.sort(candidates, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject l, JSONObject r) {
                    try {
                        // Descending order: prices 80 and 120 sort as 120, 80; an unreadable price
                        // compares as equal, and ties keep input order because Collections.sort is
                        // stable.
                        return r.getInt("price") - l.getInt("price");
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        }

        // Round-trips through a string so that removing and replacing ads edits a copy, not the
        // caller's object.
        JSONObject adResponse = new JSONObject(adResponseJson.toString());
        JSONObject candidate = candidates.get(0);
        adResponse.remove("ads");
        JSONArray toSet = new JSONArray();
        toSet.put(candidate);
        adResponse.put("ads", toSet);

        int price = candidate.getInt("price");
        LorlevikInternalLog.d(TAG, "success parse creative with price: %s", price);
        return new Creative(adResponse.toString(), price);
    }

    public int getPrice() {
        return price;
    }

    public String getAdJson() {
        return adJson;
    }
}
