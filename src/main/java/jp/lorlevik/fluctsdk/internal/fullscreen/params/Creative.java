package jp.lorlevik.fluctsdk.internal.fullscreen.params;

import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;

/**
 * One creative of a fullscreen waterfall, as the ad server's settings give it: the custom event
 * class that plays it, its priority (lower first), its parameters, and for an ad network's creative
 * (ADNW) the URL to call when it starts.
 */
public class Creative {

    public enum AdNetworkType {
        LORLEVIK,
        ADNW
    }

    private final String className;
    private final int priority;
    private final int loadOrder;
    private final String impUrl;
    private final String pkvP;
    private final String pkvK;
    private final String pkvV;
    private final Map<String, String> params;
    private final AdNetworkType type;

    public Creative(String className, int priority, int loadOrder, String impUrl, String pkvP, String pkvK,
                    String pkvV, Map<String, String> params, AdNetworkType type) {
        this.className = className;
        this.priority = priority;
        this.loadOrder = loadOrder;
        this.impUrl = impUrl;
        this.pkvP = pkvP;
        this.pkvK = pkvK;
        this.pkvV = pkvV;
        this.params = params;
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public int getPriority() {
        return priority;
    }

    public String getTrackingUrl() {
        return impUrl;
    }

    public String getPkvP() {
        return pkvP;
    }

    public String getPkvK() {
        return pkvK;
    }

    public String getPkvV() {
        return pkvV;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public AdNetworkType getType() {
        return type;
    }

    public AdNetwork getAdNetwork() {
        return AdNetwork.fromClassName(className);
    }
}
