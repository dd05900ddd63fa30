/*
 * Wraps a lorlevik banner view so it can serve as a Google Mobile Ads custom event banner. The
 * constructor registers the mediation platform, parses the group and unit ids from the server
 * parameter and builds request targeting from the extras and the GMA request. It then has the
 * injected factory create the view, with this object as the view's listener. Afterwards loadAd,
 * onDestroy and the lorlevik callbacks share the single mAdView reference, and each checks it for
 * null. Load, failure and leave-app events are passed on to the GMA banner listener.
 */
package jp.lorlevik.mediation.gma.internal;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Define LorlevikAdView behavior and forward its events to a GMA custom event banner listener.
 */
public class LorlevikMediationBannerBridge implements LorlevikAdView.Listener {
    /**
     * Lets the caller decide how the LorlevikAdView is built. The bridge always passes itself as the
     * listener, so the created view reports its events back to this object.
     */
    public interface AdViewFactory {
        LorlevikAdView create(Context context,
                           String groupId,
                           String unitId,
                           @Nullable Integer width,
                           @Nullable Integer height,
                           LorlevikAdRequestTargeting targeting,
                           LorlevikAdView.Listener listener);
    }

    private final @NonNull CustomEventBannerListener listener;

    /**
     * Holds the view from construction until onDestroy or onUnloaded clears it. While it is null,
     * loadAd and onLoaded do nothing.
     */
    private @Nullable LorlevikAdView mAdView;

    public LorlevikMediationBannerBridge(Context context,
                                      CustomEventBannerListener customEventBannerListener,
                                      String serverParameter,
                                      AdSize adSize,
                                      MediationAdRequest mediationAdRequest,
                                      @Nullable Bundle customEventExtras,
                                      AdViewFactory factory) {
        LorlevikMediationInitializer.initGmaMediation();

        listener = customEventBannerListener;

        String[] params = LorlevikMediationUtils.convertParamsToIds(serverParameter);
        String groupId = params[0];
        String unitId = params[1];

        LorlevikAdRequestTargeting requestTargeting =
                LorlevikMediationUtils.convertAdRequestTarget(customEventExtras);

        // The flag is set when either source asks for it, and neither source can clear it. If GMA
        // tags the request with 1 while the extras say false, the result is true. If GMA gives 0
        // while the extras say true, it stays true.
        requestTargeting.setIsChildDirectedTreatmentRequired(
                LorlevikMediationUtils.isChildDirectedTreatmentRequired(mediationAdRequest) ||
                requestTargeting.isChildDirectedTreatmentRequired());

        // Width and height come straight from the GMA AdSize and are boxed into the nullable
        // Integer parameters.
        mAdView = factory.create(context,
                groupId,
                unitId,
                adSize.getWidth(),
                adSize.getHeight(),
                requestTargeting,
                this);
    }

    public void loadAd() {
        if (mAdView != null) {
            mAdView.loadAd();
        }
    }

    public void onPause() {
        /* no-op */
    }

    public void onResume() {
        /* no-op */
    }

    public void onDestroy() {
        // The view is unloaded before the reference is dropped. A second call finds null and does
        // nothing.
        if (mAdView != null) {
            mAdView.unloadAd();
            mAdView = null;
        }
    }

    @Override
    public void onUnloaded() {
        mAdView = null;
    }

    @Override
    public void onLoaded() {
        // This drops a load event that arrives after onDestroy or onUnloaded, because GMA must
        // receive a live view.
        if (mAdView != null) {
            listener.onAdLoaded(mAdView);
        }
    }

    @Override
    public void onFailedToLoad(@NonNull LorlevikErrorCode errorCode) {
        listener.onAdFailedToLoad(LorlevikMediationUtils.convertLorlevikErrorCodeToGmaAdRequest(errorCode));
    }

    @Override
    public void onLeftApplication() {
        // A leave-application event is reported to GMA as a click and then as leaving the app, in
        // that order.
        listener.onAdClicked();
        listener.onAdLeftApplication();
    }
}
