/*
 * Adapts a BidLiftVideoInterstitialStarter to the Google Mobile Ads custom-event interstitial
 * interface. requestInterstitialAd checks that the comma-separated server parameter has exactly
 * three parts and uses them as group, unit and category ids. It builds the starter with a listener
 * that relays its events to the mediation listener, along with settings, targeting and log event
 * helpers, then loads against the calling Activity. showInterstitial needs the starter and context
 * stored by that request, and throws once onDestroy has cleared them.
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

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationInitializer;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationUtils;

/**
 * fluctのInterstitialAdを表示するためのクラス。
 */
public class LorlevikMediationInterstitialAdAdapterStarter implements CustomEventInterstitial {

    private static final String TAG = LorlevikMediationInterstitialAdAdapterStarter.class.getSimpleName();

    /**
     * Created only by a request with a valid parameter; null before that and after onDestroy.
     */
    private BidLiftVideoInterstitialStarter starter;
    private Context context;

    @Override
    public void onDestroy() {
        this.starter = null;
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
        LorlevikMediationInitializer.initGmaMediation();

        // "g1,u1,c1" passes the three-part rule. "g1,u1" fails with an invalid-request error, and
        // so does an empty parameter, which splits into one empty part, or a null one, which
        // becomes an empty array.
        String[] args = serverParameter == null ? new String[0] : serverParameter.split(",");
        if (args.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        String groupId = args[0];
        String unitId = args[1];
        String categoryId = args[2];

        this.context = context;
        // The Activity is needed because load takes it and the log event helpers are looked up
        // from its application context.
        Activity activity = LorlevikMediationUtils.assertContextIsActivity(context);
        // This listener's load event is named onLoad; start and reward events are ignored because
        // an interstitial has no matching callback.
        BidLiftFullscreenVideoStarter.Listener lorlevikListener = new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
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
                // Playback failures are handed to a shared utility together with the mediation
                // listener rather than mapped inline.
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
                // One click yields both a click and a leave-application callback.
                customEventInterstitialListener.onAdClicked();
                customEventInterstitialListener.onAdLeftApplication();
            }

            @Override
            public void onClosed() {
                customEventInterstitialListener.onAdClosed();
            }
        };

        LorlevikVideoInterstitialSettings settings = LorlevikMediationUtils.extraVideoInterstitialSettings(serverParameters);
        LorlevikAdRequestTargeting targeting = LorlevikMediationUtils.convertAdRequestTarget(serverParameters);
        // Unlike the optimizer variant, targeting goes into the constructor, and load takes only
        // the Activity.
        starter = new BidLiftVideoInterstitialStarter(
                groupId, unitId, categoryId, lorlevikListener, settings, targeting,
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext())
        );
        starter.load(activity);
    }

    @Override
    public void showInterstitial() {
        // onDestroy clears both fields together, so either being null means the ad can no longer
        // be shown.
        if (starter == null || context == null) {
            throw new IllegalStateException("Starter or context was destroyed");
        }
        starter.show(context);
    }
}
