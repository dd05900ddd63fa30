package jp.lorlevik.mediation.gma;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import jp.lorlevik.mediation.gma.internal.LorlevikMediationVideoInterstitialBridge;

/**
 * Adapter to mediate interstitial ads with the Lorlevik Ads Network SDK.
 * This handle is called by the Google Mobile Ads SDK.
 */
public class LorlevikMediationInterstitialAdAdapter implements CustomEventInterstitial {
    private LorlevikMediationVideoInterstitialBridge mBridge;

    public LorlevikMediationInterstitialAdAdapter() {
    }

    @Override
    public void requestInterstitialAd(
            Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
            String serverParameter,
            MediationAdRequest mediationAdRequest,
            Bundle customEventExtra) {

        // Note that this class does not implement any callback related interface

        mBridge = new LorlevikMediationVideoInterstitialBridge(context, customEventInterstitialListener, serverParameter, mediationAdRequest, customEventExtra);
        mBridge.requestInterstitialAd();
    }

    @Override
    public void showInterstitial() {
        mBridge.showInterstitial();
    }

    @Override
    public void onDestroy() {
        mBridge.onDestroy();
        mBridge = null;
    }

    @Override
    public void onPause() {
        mBridge.onPause();
    }

    @Override
    public void onResume() {
        mBridge.onResume();
    }
}
