/*
 * Reads the device's advertising ID and limit-ad-tracking flag from Google Play services. It
 * returns null when Play services is not in the SUCCESS state, when the lookup throws, or when no
 * info comes back.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

public class AdvertisingInfoProvider {
    /**
     * Advertising ID, LAT を取得する。
     */
    @Nullable
    @WorkerThread
    public AdvertisingInfo getAdvertisingInfo(Context context) {
        if (getPlayServicesStatus(context) != ConnectionResult.SUCCESS) {
            return null;
        }

        AdvertisingIdClient.Info adInfo;

        try {
            // This Play services call blocks on I/O, which is why the method carries the
            // worker-thread annotation; it must not run on the main thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ignored) {
            return null;
        }

        if (adInfo == null) {
            return null;
        }

        return new AdvertisingInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
    }

    /**
     * Returns a ConnectionResult code. Any value other than SUCCESS makes getAdvertisingInfo
     * return null.
     */
    public int getPlayServicesStatus(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
