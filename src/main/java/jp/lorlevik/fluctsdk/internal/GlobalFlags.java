/*
 * A single process-wide static flag, false until some code sets it.
 */
package jp.lorlevik.fluctsdk.internal;

public final class GlobalFlags {
    public static boolean enabled;
}
