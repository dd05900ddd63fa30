/*
 * Stand-in for the Google Mobile Ads API (not to be had here): only the members that this project calls.
 * Offline it behaves as a device with no ad fill: loads report a no-fill error through the caller's
 * callbacks, and nothing is shown.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/** How every load ends here: on the main thread, after the caller's own call has returned, with no fill. */
public final class NoFill {
    private NoFill() {
    }

    public static void report(Consumer<LoadAdError> onFailedToLoad) {
        new Handler(Looper.getMainLooper()).post(() -> onFailedToLoad.accept(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdError.DOMAIN)));
    }
}
