/*
 * Implements the GMA custom event banner contract by handing each request to a
 * LorlevikMediationBannerBridge and forwarding lifecycle calls to it. requestBannerAd builds the
 * bridge with a factory that creates the LorlevikAdView, then calls loadAd. onDestroy, onPause and
 * onResume act only after a request has created the bridge.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationBannerBridge;

/**
 * Adapter to mediate banner ads with the Lorlevik Ads Network SDK.
 * This handle is called by the Google Mobile Ads SDK.
 */
public class LorlevikMediationBannerAdAdapter implements CustomEventBanner {
    /**
     * Null until the first requestBannerAd, and replaced on every later one.
     */
    private LorlevikMediationBannerBridge mBridge;

    public LorlevikMediationBannerAdAdapter() {
    }

    @Override
    public void requestBannerAd(
            Context context,
            CustomEventBannerListener customEventBannerListener,
            String serverParameter,
            AdSize adSize,
            MediationAdRequest mediationAdRequest,
            Bundle customEventExtra) {

        // Note that this class does not implement any callback related interface

        mBridge = new LorlevikMediationBannerBridge(context, customEventBannerListener, serverParameter, adSize, mediationAdRequest, customEventExtra, new LorlevikMediationBannerBridge.AdViewFactory() {
            // Called by the bridge when it needs a view; groupId, unitId, targeting and listener
            // pass through unchanged, and the size comes from the AdSize captured from
            // requestBannerAd.
            @Override
            public LorlevikAdView create(Context context, String groupId, String unitId, Integer adWidth, Integer adHeight, LorlevikAdRequestTargeting targeting, LorlevikAdView.Listener listener) {
                // Note that adWidth and adHeight are unused.
                return new LorlevikAdView(context, groupId, unitId, adSize.getWidth(), adSize.getHeight(), targeting, listener);
            }
        });
        mBridge.loadAd();
    }

    @Override
    public void onDestroy() {
        if (mBridge != null) {
            mBridge.onDestroy();
        }
    }

    @Override
    public void onPause() {
        if (mBridge != null) {
            mBridge.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mBridge != null) {
            mBridge.onResume();
        }
    }
}
