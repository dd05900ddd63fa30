package jp.lorlevik.fluctsdk.shared.vast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;

/**
 * Values of the VAST macros ([TIMESTAMP], [CACHEBUSTING], [REASON], ...) that tracking URLs carry.
 */
public class MacroKeyValue {
    private final Map<String, String> values = new HashMap<>();

    public MacroKeyValue put(String macro, String value) {
        values.put(macro, value);
        return this;
    }

    /** The URL-encoded value of a macro, or null when it has none. */
    public String getUrlEncodedVal(String macro) {
        String value = values.get(macro);
        return value == null ? null : LorlevikUtils.urlEncode(value);
    }

    /** The macros that every tracking request carries. */
    public static void mergeBasic(MacroKeyValue macros) {
        long now = System.currentTimeMillis();
        macros.put("TIMESTAMP", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date(now)));
        macros.put("CACHEBUSTING", String.valueOf(now % 100_000_000L));
    }

    /** Why a verification script was not run. */
    public static void mergeAdVerification(MacroKeyValue macros, AdVerificationErrorReason reason) {
        macros.put("REASON", String.valueOf(reason.code));
    }
}
