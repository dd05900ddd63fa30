/*
 * Drives a lorlevik rewarded video on behalf of the GMA rewarded adapter. initialize validates the
 * Activity context and takes the group and unit ids from the REWARDED server configuration. load
 * stores the GMA load callback, reads settings and targeting, and starts a lorlevik load with the
 * shared listener. When the lorlevik load succeeds, the callback returned by GMA is kept in
 * mRewardedAdCallback. All later playback events go through RvEventConverter to that callback, so
 * events that arrive before a successful load are dropped.
 */
package jp.lorlevik.mediation.gma.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.gma.BuildConfig;
import jp.lorlevik.mediation.gma.LorlevikMediationRewardedVideoAdAdapter;

/**
 * Define LorlevikRewardedVideo behavior which can be controlled in LorlevikMediationRewardedVideoAdAdapter.
 */
public class LorlevikMediationRewardedVideoBridge {

    private final @NonNull LorlevikMediationRewardedVideoAdAdapter mLorlevikMediationRewardedVideoAdAdapter;
    /**
     * Built around the adapter, which becomes the MediationRewardedAd instance handed to GMA on a
     * successful load.
     */
    private final @NonNull RvEventConverter ec;
    /**
     * Set by initialize or, if still null, by the first load. After that, later loads reuse them.
     */
    private String mGroupId;
    private String mUnitId;

    private LorlevikRewardedVideo mRv;

    /**
     * Stored by load and read when lorlevik reports the load result.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mMediationAdLoadCallback;
    /**
     * Null until onLoaded receives it from GMA. Until then the converter ignores every playback
     * event.
     */
    private MediationRewardedAdCallback mRewardedAdCallback;

    /**
     * Routes lorlevik events to the converter using whichever GMA callbacks are stored at the time of
     * the event.
     */
    private LorlevikRewardedVideo.Listener listener = new LorlevikRewardedVideo.Listener() {
        @Override
        public void onOpened(String groupId, String unitId) {
            ec.onOpened(mRewardedAdCallback);
        }

        @Override
        public void onClosed(String groupId, String unitId) {
            ec.onClosed(mRewardedAdCallback);
        }

        @Override
        public void onStarted(String groupId, String unitId) {
            ec.onStarted(mRewardedAdCallback);
        }

        @Override
        public void onLoaded(String groupId, String unitId) {
            // A load event with no pending load callback is ignored. Otherwise the returned
            // callback becomes the target for playback events.
            if (mMediationAdLoadCallback != null) {
                mRewardedAdCallback = ec.onLoad(mMediationAdLoadCallback);
            }
        }

        @Override
        public void onShouldReward(String groupId, String unitId) {
            ec.onShouldRewarded(mRewardedAdCallback);
        }

        @Override
        public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
            // A fixed message is sent; the lorlevik errorCode is not passed on.
            ec.onFailedToPlay(mRewardedAdCallback, "Faild to show.");
        }

        @Override
        public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
            // A fixed message is sent; the errorCode is discarded here as well.
            ec.onFailedToLoad(mMediationAdLoadCallback, "Failed to load.");
        }
    };

    public LorlevikMediationRewardedVideoBridge(@NonNull LorlevikMediationRewardedVideoAdAdapter adapter) {
        LorlevikMediationInitializer.initGmaMediation();

        mLorlevikMediationRewardedVideoAdAdapter = adapter;
        ec = new RvEventConverter(adapter);
    }

    /**
     * Reads the "parameter" entry. Ids that are missing or empty make convertParamsToIds throw
     * IllegalArgumentException.
     */
    private void setGroupAndUnit(Bundle serverParameters) {
        String[] params = LorlevikMediationUtils.convertParamsToIds(serverParameters.getString("parameter", ""));
        mGroupId = params[0];
        mUnitId = params[1];
    }

    public void initialize(Context context,
                           InitializationCompleteCallback completionCallback,
                           List<MediationConfiguration> mediationConfigurations) {
        // Failing here returns early, before any configuration is read.
        if (!(context instanceof Activity)) {
            completionCallback.onInitializationFailed("Requires an Activity context to initialize");
            return;
        }
        // Only REWARDED configurations are used. If there are several, the last one parsed wins.
        for (MediationConfiguration mediationConfiguration : mediationConfigurations) {
            if (mediationConfiguration.getFormat() == AdFormat.REWARDED) {
                try {
                    setGroupAndUnit(mediationConfiguration.getServerParameters());
                } catch (IllegalArgumentException e) {
                    completionCallback.onInitializationFailed("Invalid parameters");
                    return;
                }
            }
        }

        // A successful parse never leaves empty ids, so in practice this fails when no REWARDED
        // configuration set them, either here or in an earlier call.
        if (mGroupId == null || mUnitId == null || mGroupId.isEmpty() || mUnitId.isEmpty()) {
            completionCallback.onInitializationFailed("Invalid parameters");
            return;
        } else {
            completionCallback.onInitializationSucceeded();
        }
    }

    public void load(@NonNull MediationRewardedAdConfiguration adConfiguration,
                     MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        // Stored first so that the listener can report the load result to this request.
        this.mMediationAdLoadCallback = callback;

        // The load fails unless the configuration's context is an Activity.
        Activity activity;
        try {
            activity = LorlevikMediationUtils.assertContextIsActivity(adConfiguration.getContext());
        } catch (IllegalArgumentException e) {
            ec.onFailedToLoad(callback, "Requires an Activity context to load");
            return;
        }

        // The Bundle needs the lorlevik class loader so that getParcelable can unmarshal lorlevik
        // Parcelable types from the extras.
        adConfiguration.getMediationExtras().setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());

        LorlevikRewardedVideoSettings settings = LorlevikMediationUtils.extraRewardedVideoSettings(adConfiguration);

        // This covers loads that happen without a prior successful initialize, where the ids come
        // from this request's own server parameters.
        if (mGroupId == null || mUnitId == null) {
            try {
                setGroupAndUnit(adConfiguration.getServerParameters());
            } catch (IllegalArgumentException e) {
                ec.onFailedToLoad(callback, "Invalid parameters");
                return;
            }
        }

        mRv = LorlevikRewardedVideo.getInstance(
                mGroupId,
                mUnitId,
                activity,
                settings
        );
        // The listener is attached before loadAd, so the load outcome is delivered to this bridge.
        mRv.setListener(listener);
        LorlevikAdRequestTargeting requestTargeting = LorlevikMediationUtils.extraAdRequestTargeting(adConfiguration);
        mRv.loadAd(requestTargeting);
    }

    public void show() {
        // Lorlevik is asked to show only when it reports a loaded ad. Otherwise the failure goes to
        // the callback obtained when the load succeeded.
        if (mRv != null && mRv.isAdLoaded()) {
            mRv.show();
        } else {
            mRewardedAdCallback.onAdFailedToShow("Faild to show.");
        }
    }

    // return lorlevik sdk version
    public VersionInfo sdkVersion() {
        return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }
}
