/*
 * Returns a fresh AdEventTracker on every call; no instance is shared or cached.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

public class AdEventTrackerFactory {
    public AdEventTracker createTracker() {
        return new AdEventTracker();
    }
}
