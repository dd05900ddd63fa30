/*
 * True only for non-null strings of one or more characters; whitespace counts.
 */
package jp.lorlevik.fluctsdk.internal.network;

public class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
