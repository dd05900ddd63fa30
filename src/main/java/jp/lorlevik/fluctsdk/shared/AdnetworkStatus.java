package jp.lorlevik.fluctsdk.shared;

/**
 * Where a custom event's ad stands.
 */
public enum AdnetworkStatus {
    NOT_LOADED,
    LOADING,
    LOADED
}
