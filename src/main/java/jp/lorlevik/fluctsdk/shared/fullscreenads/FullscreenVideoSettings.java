package jp.lorlevik.fluctsdk.shared.fullscreenads;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;

/**
 * Settings of fullscreen video ads: test mode, debug mode (logs each event), and which ad networks
 * may serve (all of them here). Equal settings have equal hash codes, which the SDK compares.
 */
public abstract class FullscreenVideoSettings {
    protected final boolean testMode;
    protected final boolean debugMode;

    protected FullscreenVideoSettings(boolean testMode, boolean debugMode) {
        this.testMode = testMode;
        this.debugMode = debugMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isActive(AdNetwork network) {
        return network != null;
    }

    /** Each network's name and whether it may serve. */
    public Map<String, Boolean> getAdNetworkStatus() {
        Map<String, Boolean> status = new LinkedHashMap<>();
        for (AdNetwork network : AdNetwork.values()) {
            status.put(network.name(), isActive(network));
        }
        return status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FullscreenVideoSettings && ((FullscreenVideoSettings) o).testMode == testMode
                && ((FullscreenVideoSettings) o).debugMode == debugMode;
    }

    @Override
    public int hashCode() {
        return (testMode ? 1 : 0) + (debugMode ? 2 : 0);
    }
}
