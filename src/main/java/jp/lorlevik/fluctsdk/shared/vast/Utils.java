package jp.lorlevik.fluctsdk.shared.vast;

import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for VAST values: URLs, numbers, VAST times, merged lists.
 */
public class Utils<T> {

    /** The items of both lists, first ones first. */
    public List<T> mergeLists(List<T> first, List<T> second) {
        List<T> merged = new ArrayList<>(first);
        merged.addAll(second);
        return merged;
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    public static Float tryParseFloat(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** A VAST time "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds, or the default when it is not one. */
    public static Integer timeToMilliseconds(String time, Integer defaultValue) {
        if (time == null) {
            return defaultValue;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return defaultValue;
        }
        try {
            double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]);
            return (int) Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
