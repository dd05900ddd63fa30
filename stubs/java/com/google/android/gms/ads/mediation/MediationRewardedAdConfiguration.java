/*
 * Stand-in for the Google Mobile Ads API (not to be had here): only the members that this project calls.
 * Offline it behaves as a device with no ad fill: loads report a no-fill error through the caller's
 * callbacks, and nothing is shown.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

/** What the host hands a rewarded adapter with a load: its server parameters and the app's request. */
public class MediationRewardedAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;
    private final boolean isTestRequest;
    private final int taggedForChildDirectedTreatment;
    private final int taggedForUnderAgeTreatment;
    @Nullable
    private final String maxAdContentRating;

    public MediationRewardedAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras,
                                            boolean isTestRequest, int taggedForChildDirectedTreatment,
                                            int taggedForUnderAgeTreatment, @Nullable String maxAdContentRating) {
        this.context = context;
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
        this.isTestRequest = isTestRequest;
        this.taggedForChildDirectedTreatment = taggedForChildDirectedTreatment;
        this.taggedForUnderAgeTreatment = taggedForUnderAgeTreatment;
        this.maxAdContentRating = maxAdContentRating;
    }

    public Context getContext() {
        return context;
    }

    /** The ad unit's settings; "parameter" holds the custom event's server parameter. */
    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }

    public boolean isTestRequest() {
        return isTestRequest;
    }

    /** 1: child-directed, 0: not, -1: unspecified. */
    public int taggedForChildDirectedTreatment() {
        return taggedForChildDirectedTreatment;
    }

    /** 1: under the age of consent, 0: not, -1: unspecified. */
    public int taggedForUnderAgeTreatment() {
        return taggedForUnderAgeTreatment;
    }

    /** "G", "PG", "T", "MA", or null when unspecified. */
    @Nullable
    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }
}
