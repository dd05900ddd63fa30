/*
 * Static helpers for URL-encoding, joining strings, checking whether a view is attached and
 * concatenating lists.
 */
package jp.lorlevik.fluctsdk;

import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the SDK.
 */
public class LorlevikUtils {

    public static String urlEncode(String value) {
        try {
            // UTF-8 is a charset every JVM must support, so the checked exception does not arise
            // in practice and is rethrown unchecked; note that form encoding turns a space into
            // "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String join(String delimiter, Iterable<? extends CharSequence> values) {
        return android.text.TextUtils.join(delimiter, values);
    }

    public static boolean isDetached(View view) {
        return !view.isAttachedToWindow();
    }

    /** One list holding the items of the given lists, in order. */
    @SafeVarargs
    public static <T> List<T> createList(List<? extends T>... lists) {
        List<T> result = new ArrayList<>();
        for (List<? extends T> list : lists) {
            result.addAll(list);
        }
        return result;
    }
}
