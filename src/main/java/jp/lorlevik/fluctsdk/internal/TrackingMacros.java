package jp.lorlevik.fluctsdk.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackingMacros {

    // Replaces the ${inview_ratio} macro in each URL with the given ratio, formatted to one decimal place.
    public static List<String> replaceInviewRatio(List<String> urls, float ratio) {
        return replaceMacro(urls, "${inview_ratio}", String.format(Locale.US, "%.1f", ratio));
    }

    public static List<String> replaceMacro(List<String> urls, String macro, String value) {
        if (value == null) {
            return urls;
        }

        List<String> replacedUrls = new ArrayList<>();
        for (String url : urls) {
            replacedUrls.add(url.replace(macro, value));
        }
        return replacedUrls;
    }

}
