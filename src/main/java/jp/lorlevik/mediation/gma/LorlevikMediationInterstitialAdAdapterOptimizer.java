/*
 * Adapts a BidLiftVideoInterstitialOptimizer to the Google Mobile Ads custom-event interstitial
 * interface. requestInterstitialAd splits the comma-separated server parameter into group, unit
 * and category ids. It builds the optimizer with a listener that forwards load, open, click, close
 * and failure events to the mediation listener, then starts loading against the calling Activity.
 * showInterstitial later reads the optimizer and context kept by that request, so a show works
 * only after a valid request and before onDestroy clears both fields.
 */
package jp.lorlevik.mediation.gma;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationInitializer;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationUtils;

/**
 * fluctのBidLift Optimizerを利用してインタースティシャル広告を表示するためのクラス。
 */
public class LorlevikMediationInterstitialAdAdapterOptimizer implements CustomEventInterstitial {

    private static final String TAG = LorlevikMediationInterstitialAdAdapterOptimizer.class.getSimpleName();

    /**
     * Null until a request passes the parameter check, and null again after onDestroy;
     * showInterstitial throws while it is null.
     */
    private BidLiftVideoInterstitialOptimizer optimizer;
    private Context context;

    @Override
    public void onDestroy() {
        // Clearing both fields makes a later showInterstitial throw instead of using a released
        // context.
        this.optimizer = null;
        this.context = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle serverParameters) {
        // The shared mediation setup runs at the start of every request, before the parameter is
        // checked.
        LorlevikMediationInitializer.initGmaMediation();

        // A null parameter becomes an empty array so it fails the same length check. "g1,u1,c1"
        // yields three ids, while "g1,u1,c1,x" yields four and "g1,u1," yields two, since split
        // drops trailing empty strings.
        String[] args = serverParameter == null ? new String[0] : serverParameter.split(",");
        if (args.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        String groupId = args[0];
        String unitId = args[1];
        String categoryId = args[2];

        // Kept so showInterstitial can pass the same context to the optimizer.
        this.context = context;
        Activity activity = LorlevikMediationUtils.assertContextIsActivity(context);
        // Start and reward events have no interstitial counterpart and are ignored; the rest map
        // one to one onto the mediation listener.
        BidLiftFullscreenVideoOptimizer.Listener lorlevikListener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onLoaded() {
                customEventInterstitialListener.onAdLoaded();
            }

            @Override
            public void onFailedToLoad(String message, LorlevikErrorCode errorCode) {
                customEventInterstitialListener.onAdFailedToLoad(LorlevikMediationUtils
                        .convertLorlevikErrorCodeToGmaAdRequest(errorCode));
            }

            @Override
            public void onStarted() {
                /// NOP
            }

            @Override
            public void onFailedToPlay(String message, LorlevikErrorCode errorCode) {
                LorlevikMediationUtils.reportFailedPlay(customEventInterstitialListener, errorCode);
            }

            @Override
            public void onOpened() {
                customEventInterstitialListener.onAdOpened();
            }

            @Override
            public void onShouldReward() {
                /// NOP
            }

            @Override
            public void onClicked() {
                // A click is reported both as a click and as leaving the application, in that
                // order.
                customEventInterstitialListener.onAdClicked();
                customEventInterstitialListener.onAdLeftApplication();
            }

            @Override
            public void onClosed() {
                customEventInterstitialListener.onAdClosed();
            }
        };

        // Settings and targeting both come from the extras bundle; the MediationAdRequest argument
        // is not read.
        LorlevikVideoInterstitialSettings settings = LorlevikMediationUtils.extraVideoInterstitialSettings(serverParameters);
        LorlevikAdRequestTargeting targeting = LorlevikMediationUtils.convertAdRequestTarget(serverParameters);
        optimizer = new BidLiftVideoInterstitialOptimizer(groupId, unitId, categoryId, lorlevikListener, settings, context);
        optimizer.load(activity, targeting);
    }

    @Override
    public void showInterstitial() {
        if (optimizer == null || context == null) {
            throw new IllegalStateException("Optimizer or context was destroyed");
        }
        optimizer.show(context);
    }

}
