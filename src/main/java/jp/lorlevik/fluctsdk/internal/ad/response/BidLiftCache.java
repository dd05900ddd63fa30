/*
 * Keeps at most one parsed creative per group and unit pair in a process-wide map, reached through
 * one lazily created shared instance. put stores or overwrites the entry for a pair, and
 * getAndRemove hands it out once, only when its price reaches the requested price point, removing
 * it on that match.
 */
package jp.lorlevik.fluctsdk.internal.ad.response;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.fullscreenvideo.PriceParser;

public class BidLiftCache {
    public static final String TAG = "BidLiftCache";

    /**
     * Created on the first getInstance call and reused afterwards; nothing clears it, so entries
     * last as long as this instance.
     */
    public static BidLiftCache instance;

    public final Map<String, Creative> creatives = new HashMap<>();

    public static BidLiftCache getInstance() {
        if (instance == null) {
            instance = new BidLiftCache();
        }
        return instance;
    }

    public void put(String groupId, String unitId, Creative creative) {
        creatives.put(buildKey(groupId, unitId), creative);
        LorlevikInternalLog.d(TAG, "BidLiftCache set g: %s, s: %s", groupId, unitId);
    }

    public Creative getAndRemove(String groupId, String unitId, String pricePoint) {
        Creative creative = creatives.get(buildKey(groupId, unitId));
        if (creative == null) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricePoint);
            return null;
        }

        Double pp = PriceParser.parsePrice(pricePoint);
        // A price point that does not parse returns null and leaves the cached entry in place.
        if (pp == null) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricePoint);
            return null;
        }

        // Example: a cached price of 120 against a parsed point of 100.0 matches and is removed;
        // against 150.0 the call returns null and the entry stays cached for a later call.
        if (creative.getPrice() < pp) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricePoint);
            return null;
        }

        LorlevikInternalLog.d(TAG, "match creative. price: %s, pricePoint: %s", creative.getPrice(), pp);
        creatives.remove(buildKey(groupId, unitId));
        return creative;
    }

    public final String buildKey(String groupId, String unitId) {
        return groupId + "_" + unitId;
    }
}
