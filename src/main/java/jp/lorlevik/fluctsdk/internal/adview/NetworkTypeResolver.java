/*
 * Reports the transport of the device's active network as a NetworkType, using the
 * ConnectivityManager capabilities of that network. fromNetworkTypeId gives the same mapping for
 * legacy ConnectivityManager type ids. A null result means there is no active network, no
 * capabilities, or no recognised transport.
 */
package jp.lorlevik.fluctsdk.internal.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Resolves the active network type.
 */
public class NetworkTypeResolver {

    /**
     * Each constant carries a string label. CELLULAR's label is MOBILE rather than its own name,
     * and toLabel turns a null type into an empty string.
     */
    public enum NetworkType {
        ETHERNET("ETHERNET"),
        WIFI("WIFI"),
        CELLULAR("MOBILE"),
        BLUETOOTH("BLUETOOTH");

        public final String label;

        NetworkType(String label) {
            this.label = label;
        }

        @NonNull
        public static String toLabel(@Nullable NetworkType networkType) {
            return networkType == null ? "" : networkType.label;
        }
    }

    public final ConnectivityManager connectivityManager;

    /**
     * Fails at construction, not on the first query, when the service is missing or is not a
     * ConnectivityManager.
     */
    public NetworkTypeResolver(@NonNull Context applicationContext) {
        final Object connectivityManagerService =
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManagerService instanceof ConnectivityManager) {
            this.connectivityManager = (ConnectivityManager) connectivityManagerService;
        } else {
            throw new IllegalStateException("Cannot resolve ConnectivityManager.");
        }
    }

    /**
     * getActiveNetwork needs the ACCESS_NETWORK_STATE permission declared by the app; the lint
     * check for it is suppressed here.
     */
    @SuppressLint("MissingPermission")
    @Nullable
    public NetworkType getNetworkType() {
        final NetworkType networkType;

        final Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                networkType = resolveNetworkType(capabilities);
            } else {
                networkType = null;
            }
        } else {
            networkType = null;
        }

        return networkType;
    }

    /**
     * Checks transports in a fixed priority, so a network with both ethernet and Wi-Fi reports
     * ETHERNET, and one with Wi-Fi and cellular reports WIFI.
     */
    @Nullable
    public final NetworkType resolveNetworkType(@NonNull NetworkCapabilities capabilities) {
        final NetworkType networkType;

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            networkType = NetworkType.ETHERNET;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkType = NetworkType.WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            networkType = NetworkType.CELLULAR;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            networkType = NetworkType.BLUETOOTH;
        } else {
            networkType = null;
        }

        return networkType;
    }

    /**
     * Unknown ids, such as other legacy network types, return null.
     */
    @Nullable
    public NetworkType fromNetworkTypeId(int networkTypeId) {
        switch (networkTypeId) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.CELLULAR;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return NetworkType.BLUETOOTH;
            default:
                return null;
        }
    }
}
