/*
 * Serves GMA banner requests through a BidLiftBannerOptimizer configured with a group ID and low
 * and high unit IDs parsed from the server parameter. The listener field turns optimizer results
 * into CustomEventBannerListener calls, reading customEventListener, which requestBannerAd stores
 * before anything else. No targeting is passed to the optimizer, and pause and resume do nothing.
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

import jp.lorlevik.fluctsdk.BidLiftBannerOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationUtils;

/**
 * Adapter to mediate banner ads with the Lorlevik Ads Network SDK.
 * This handle is called by the Google Mobile Ads SDK.
 */
public class LorlevikMediationBannerAdAdapterOptimizer implements CustomEventBanner {
    private static final String TAG = "LorlevikMediationBannerAdAdapterOptimizer";

    private BidLiftBannerOptimizer optimizer;
    private CustomEventBannerListener customEventListener;

    /**
     * One instance serves every request; each callback is ignored while no GMA listener has been
     * stored.
     */
    private final BidLiftBannerOptimizer.Listener listener = new BidLiftBannerOptimizer.Listener() {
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
                // A single optimizer event is reported to GMA as a click followed by leaving the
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
        // Expects exactly three comma-separated parts: group, low unit and high unit. "g,a,b"
        // passes, while "g,a" or a null parameter fails. split drops trailing empty parts, so
        // "g,a," gives two parts and fails, whereas ",a,b" passes with an empty group.
        final String[] splitStr = serverParameter == null ? new String[0] : serverParameter.split(",");
        if (splitStr.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        final String groupId = splitStr[0];
        final String lowUnitId = splitStr[1];
        final String highUnitId = splitStr[2];
        optimizer = new BidLiftBannerOptimizer(groupId, lowUnitId, highUnitId, listener);
        optimizer.request(adSize.getWidth(), adSize.getHeight(), context);
    }

    @Override
    public void onDestroy() {
        // Does nothing when no request got past validation, because optimizer is assigned only
        // after the split check.
        if (optimizer != null) {
            optimizer.unloadAd();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
