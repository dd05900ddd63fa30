/*
 * Adapts a lorlevik video interstitial to a GMA custom event interstitial. The constructor does all
 * the setup: it registers the mediation platform, checks for an Activity and parses the group and
 * unit ids. It then creates the lorlevik instance with settings from the extras or test-mode
 * defaults, and builds targeting once from the extras and GMA flags. Later requests and shows
 * reuse that instance and targeting. Lorlevik events are forwarded to the GMA interstitial listener,
 * with error codes mapped by LorlevikMediationUtils.
 */
package jp.lorlevik.mediation.gma.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitial;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;

/**
 * Define LorlevikVideoInterstitial behavior and forward its events to a GMA custom event interstitial listener.
 */
public class LorlevikMediationVideoInterstitialBridge {

    /**
     * These keys match the literal names read in the constructor. The rating is read as a plain
     * String, not as a Parcelable.
     */
    public static final String KEY_TARGETING = "targeting";
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_MAX_AD_CONTENT_RATING = "max_ad_content_rating";

    private final @NonNull LorlevikVideoInterstitial vi;
    private final @NonNull LorlevikAdRequestTargeting targeting;
    private final @NonNull CustomEventInterstitialListener customEventInterstitialListener;

    public LorlevikMediationVideoInterstitialBridge(@NonNull Context context,
                                                 @NonNull CustomEventInterstitialListener customEventInterstitialListener,
                                                 @NonNull String serverParameter,
                                                 @NonNull MediationAdRequest mediationAdRequest,
                                                 @Nullable Bundle customEventExtras) {
        LorlevikMediationInitializer.initGmaMediation();

        this.customEventInterstitialListener = customEventInterstitialListener;

        // This runs before the ids are parsed, so a non-Activity context throws
        // IllegalArgumentException first.
        Activity activity = LorlevikMediationUtils.assertContextIsActivity(context);

        String[] params = LorlevikMediationUtils.convertParamsToIds(serverParameter);
        String groupId = params[0];
        String unitId = params[1];

        if (customEventExtras != null) {
            // The same loader is used for both the settings and the targeting lookups below.
            customEventExtras.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
        }

        // Stored settings take priority. Otherwise test mode follows the GMA request's testing
        // flag.
        LorlevikVideoInterstitialSettings settings = customEventExtras != null &&
                customEventExtras.getParcelable("settings") instanceof LorlevikVideoInterstitialSettings ?
                (LorlevikVideoInterstitialSettings) customEventExtras.getParcelable("settings") :
                new LorlevikVideoInterstitialSettings.Builder()
                        .testMode(mediationAdRequest.isTesting())
                        .build();

        vi = LorlevikVideoInterstitial.getInstance(groupId, unitId, activity, settings);
        // The listener field is initialized before the constructor body runs, even though it is
        // declared later in the class, so it is not null here.
        vi.setListener(listener);

        targeting = customEventExtras != null &&
                customEventExtras.getParcelable("targeting") instanceof LorlevikAdRequestTargeting ?
                (LorlevikAdRequestTargeting) customEventExtras.getParcelable("targeting") :
                new LorlevikAdRequestTargeting();

        // This overwrites any flag in the extras targeting with the GMA tag, rather than combining
        // the two.
        targeting.setIsChildDirectedTreatmentRequired(
            isChildDirectedTreatmentRequired(mediationAdRequest)
        );
        // Only a present rating string is mapped. An unrecognized value sets null through
        // getMaxAdContentRating.
        if (customEventExtras != null && customEventExtras.getString(KEY_MAX_AD_CONTENT_RATING) != null) {
            targeting.setMaxAdContentRating(LorlevikMediationUtils.getMaxAdContentRating(customEventExtras.getString(KEY_MAX_AD_CONTENT_RATING)));
        }
    }

    private LorlevikVideoInterstitial.Listener listener = new LorlevikVideoInterstitial.Listener() {
        @Override
        public void onOpened(String groupId, String unitId) {
            customEventInterstitialListener.onAdOpened();
        }

        @Override
        public void onClosed(String groupId, String unitId) {
            customEventInterstitialListener.onAdClosed();
        }

        @Override
        public void onStarted(String groupId, String unitId) {

        }

        @Override
        public void onLoaded(String groupId, String unitId) {
            customEventInterstitialListener.onAdLoaded();
        }

        @Override
        public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
            customEventInterstitialListener.onAdFailedToLoad(LorlevikMediationUtils.convertLorlevikErrorCodeToGmaAdRequest(errorCode));
        }

        @Override
        public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
            LorlevikMediationUtils.reportFailedPlay(customEventInterstitialListener, errorCode);
        }
    };

    public void requestInterstitialAd() {
        // Every request reuses the targeting that the constructor built once.
        vi.loadAd(targeting);
    }

    public void showInterstitial() {
        vi.show();
    }

    public void onPause() {
        /* no-op */
    }

    public void onResume() {
        /* no-op */
    }

    public void onDestroy() {
        /* no-op */
    }

    public static boolean isChildDirectedTreatmentRequired(MediationAdRequest mediationAdRequest) {
        return mediationAdRequest.taggedForChildDirectedTreatment() == 1;
    }

}
