/*
 * Stand-in for the Google Mobile Ads API (not to be had here): only the members that this project calls.
 * Offline it behaves as a device with no ad fill: loads report a no-fill error through the caller's
 * callbacks, and nothing is shown.
 */
package com.google.android.gms.ads.mediation;

/** What the host tells a custom event about the app's ad request. */
public interface MediationAdRequest {
    /** 1: child-directed, 0: not, -1: unspecified. */
    int taggedForChildDirectedTreatment();

    boolean isTesting();
}
