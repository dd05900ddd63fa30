/*
 * Maps the device's connectivity state onto the four-value NetworkType enum, either from the
 * active network's capabilities or from a legacy ConnectivityManager type constant; each path
 * returns null when there is no network or the transport is not one of the four.
 */
package jp.lorlevik.fluctsdk.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkTypeDetector {
    public enum NetworkType {
        WIFI,
        CELLULAR,
        ETHERNET,
        BLUETOOTH;
    }

    /**
     * Returns null when there is no active network or its capabilities cannot be read; otherwise
     * the result comes from getNetworkType.
     */
    public NetworkType getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null) {
                return getNetworkType(caps);
            }
        }
        return null;
    }

    /**
     * Checks transports in a fixed priority (Ethernet, then Wi-Fi, then cellular, then Bluetooth),
     * so a network reporting both Wi-Fi and cellular yields WIFI; capabilities carrying none of
     * the four yield null.
     */
    public NetworkType getNetworkType(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkType.ETHERNET;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        } if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.CELLULAR;
        } if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return NetworkType.BLUETOOTH;
        }

        return null;
    }

    /**
     * Any constant other than the four handled, such as TYPE_VPN, falls to the default branch and
     * returns null.
     */
    public NetworkType fromLegacyType(int legacyType) {
        switch (legacyType) {
            case ConnectivityManager.TYPE_WIFI: {
                return NetworkType.WIFI;
            }
            case ConnectivityManager.TYPE_MOBILE: {
                return NetworkType.CELLULAR;
            }
            case ConnectivityManager.TYPE_ETHERNET: {
                return NetworkType.ETHERNET;
            }
            case ConnectivityManager.TYPE_BLUETOOTH: {
                return NetworkType.BLUETOOTH;
            }
            default : {
                return null;
            }
        }
    }
}
