package jp.lorlevik.fluctsdk.shared.logevent;

import android.os.SystemClock;

/**
 * Times the SDK's events from its first use in the process.
 */
public class LatencyManager {
    private static LatencyManager instance;
    private final long start = SystemClock.elapsedRealtime();

    public static synchronized LatencyManager getInstance() {
        if (instance == null) {
            instance = new LatencyManager();
        }
        return instance;
    }

    public long elapsedMillis() {
        return SystemClock.elapsedRealtime() - start;
    }
}
