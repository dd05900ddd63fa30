/*
 * Maps the host of an internal result URL to a load outcome. fromValue compares exactly,
 * case-sensitively, and returns null for any other string, including null.
 */
package jp.lorlevik.fluctsdk.internal.adview;

public enum LoadResult {
    SUCCEEDED("succeeded"),
    FAILED("failed");

    public final String value;

    LoadResult(String value) {
        this.value = value;
    }

    public static LoadResult fromValue(String value) {
        for (LoadResult resultState : values()) {
            if (resultState.value.equals(value)) {
                return resultState;
            }
        }
        return null;
    }
}
