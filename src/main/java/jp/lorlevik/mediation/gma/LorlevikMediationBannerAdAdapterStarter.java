/*
 * Serves GMA banner requests through a BidLiftBannerStarter configured with a group ID and low and
 * high unit IDs parsed from the server parameter, plus targeting built from the custom event
 * extras. The listener field turns starter results into CustomEventBannerListener calls, reading
 * customEventListener, which requestBannerAd stores first. Pause and resume do nothing, and
 * onDestroy unloads the starter if one was created.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import jp.lorlevik.fluctsdk.BidLiftBannerStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationUtils;

/**
 * Adapter to mediate banner ads with the Lorlevik Ads Network SDK.
 * This handle is called by the Google Mobile Ads SDK.
 */
public class LorlevikMediationBannerAdAdapterStarter implements CustomEventBanner {
    private static final String TAG = "LorlevikMediationBannerAdAdapterStarter";

    private BidLiftBannerStarter starter;
    private CustomEventBannerListener customEventListener;

    /**
     * One instance serves every request; each callback is ignored while no GMA listener has been
     * stored.
     */
    private final BidLiftBannerStarter.Listener listener = new BidLiftBannerStarter.Listener() {
        @Override
        public void onFailedToLoad(LorlevikErrorCode lorlevikErrorCode) {
            Log.w(TAG, "didFailed Lorlevik Banner request with LorlevikErrorCode: " + lorlevikErrorCode.label);
            if (customEventListener != null) {
                customEventListener.onAdFailedToLoad(LorlevikMediationUtils.convertLorlevikErrorCodeToGmaAdRequest(lorlevikErrorCode));
            }
        }

        @Override
        public void onLeftApplication() {
            if (customEventListener != null) {
                // A single starter event is reported to GMA as a click followed by leaving the
                // application, in that order.
                customEventListener.onAdClicked();
                customEventListener.onAdLeftApplication();
            }
        }

        @Override
        public void onLoaded(LorlevikAdView lorlevikAdView) {
            if (customEventListener != null) {
                customEventListener.onAdLoaded(lorlevikAdView);
            }
        }
    };

    @Override
    public void requestBannerAd(final Context context,
                                final CustomEventBannerListener customEventBannerListener,
                                final String serverParameter,
                                final AdSize adSize,
                                final MediationAdRequest mediationAdRequest,
                                final Bundle customEventExtra) {

        // Stored before validation, so the listener is in place even when the request is rejected
        // below.
        customEventListener = customEventBannerListener;
        // Needs exactly three comma-separated parts; "g,a,b" passes, while null, "g,a" and "g,a,"
        // fail, because split drops trailing empty parts.
        final String[] splitStr = serverParameter == null ? new String[0] : serverParameter.split(",");
        if (splitStr.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        final String groupId = splitStr[0];
        final String lowUnitId = splitStr[1];
        final String highUnitId = splitStr[2];
        // Targeting starts from the values read out of customEventExtra.
        final LorlevikAdRequestTargeting targeting = LorlevikMediationUtils.convertAdRequestTarget(customEventExtra);
        // Child-directed treatment is required when either the GMA request or the extras ask for
        // it: extras false and request true gives true, and the flag is false only when both are
        // false.
        targeting.setIsChildDirectedTreatmentRequired(
                LorlevikMediationUtils.isChildDirectedTreatmentRequired(mediationAdRequest) ||
                        targeting.isChildDirectedTreatmentRequired()
        );
        starter = new BidLiftBannerStarter(groupId, lowUnitId, highUnitId, listener);
        starter.request(adSize.getWidth(), adSize.getHeight(), context, targeting);
    }

    @Override
    public void onDestroy() {
        // Does nothing when no request got past validation, because starter is assigned only after
        // the split check.
        if (starter != null) {
            starter.unloadAd();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
