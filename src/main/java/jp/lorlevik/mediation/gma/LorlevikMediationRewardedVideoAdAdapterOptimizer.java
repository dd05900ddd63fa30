/*
 * Implements a Google Mobile Ads rewarded-ad adapter on top of BidLiftRewardedVideoOptimizer.
 * loadRewardedAd reads the "parameter" server value, splits it into group, unit and category ids,
 * and checks that the context is an Activity before building and loading the optimizer. Any failed
 * check ends the load through onFailure with a message. When the optimizer reports a load,
 * onSuccess returns the rewarded callback, which is stored and then receives impression, start,
 * open, reward, click, close and show-failure events. showAd calls the optimizer built by the most
 * recent load.
 */
package jp.lorlevik.mediation.gma;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.OnImmersiveModeUpdatedListener;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.List;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationInitializer;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationUtils;

/**
 * fluctのBidLift Optimizerを利用してリワード動画広告を表示するためのアダプタクラス。
 */
public class LorlevikMediationRewardedVideoAdAdapterOptimizer extends Adapter implements MediationRewardedAd, OnImmersiveModeUpdatedListener {

    private static final String TAG = LorlevikMediationRewardedVideoAdAdapterOptimizer.class.getSimpleName();

    /**
     * Replaced on each load that passes validation; showAd calls it, so a load has to come first.
     */
    private BidLiftRewardedVideoOptimizer optimizer;
    /**
     * Null until the optimizer reports a load; each playback event below checks it, so events
     * arriving before onSuccess are dropped.
     */
    private MediationRewardedAdCallback rewardedAdCallback;

    /**
     * SDKのバージョンを取得する。
     *
     * @return SDKのバージョン
     */
    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        // The SDK version comes from build-time constants.
        return new VersionInfo(BuildConfig.LORLEVIK_SDK_VERSION_MAJOR, BuildConfig.LORLEVIK_SDK_VERSION_MINOR, BuildConfig.LORLEVIK_SDK_VERSION_PATCH);
    }

    /**
     * アダプタのバージョンを取得する。
     *
     * @return アダプタのバージョン
     */
    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        // The adapter version is fixed in code and independent of the SDK version.
        return new VersionInfo(9, 0 ,1);
    }

    /**
     * アダプタの初期化処理を行う。
     * ここでは初期化成功のコールバックのみを行う
     *
     * @param context コンテキスト
     * @param initializationCompleteCallback 初期化完了時のコールバック
     * @param mediationConfigurations メディエーション設定
     */
    @Override
    public void initialize(
            @NonNull Context context,
            @NonNull InitializationCompleteCallback initializationCompleteCallback,
            @NonNull List<MediationConfiguration> mediationConfigurations) {
        // No setup happens here; the shared mediation initializer runs at the start of each load
        // instead.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    /**
     * fluctの動画を読み込む
     *
     * @param configuration パラメータ
     * @param mediationAdLoadCallback 呼び出し元
     */
    @Override
    public void loadRewardedAd(
            @NonNull final MediationRewardedAdConfiguration configuration,
            @NonNull final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        LorlevikMediationInitializer.initGmaMediation();

        // Read under the key "parameter" from the server parameters bundle; a missing key gives
        // null.
        final String serverParameter = configuration.getServerParameters().getString("parameter");
        if (serverParameter == null) {
            Log.w(TAG, "No server parameter");
            mediationAdLoadCallback.onFailure("No server parameter");
            return;
        }

        // "g1,u1,c1" gives three ids. "g1,u1,c1,x" gives four and "g1,u1," gives two, because
        // split drops trailing empty strings, so both fail.
        String[] args = serverParameter.split(",");
        if (args.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            mediationAdLoadCallback.onFailure("Invalid server parameter");
            return;
        }
        String groupId = args[0];
        String unitId = args[1];
        String categoryId = args[2];

        BidLiftFullscreenVideoOptimizer.Listener lorlevikListener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onLoaded() {
                // onSuccess hands this adapter to the mediation layer and returns the callback
                // used for all later ad events.
                rewardedAdCallback = mediationAdLoadCallback.onSuccess(LorlevikMediationRewardedVideoAdAdapterOptimizer.this);
            }

            @Override
            public void onFailedToLoad(String message, LorlevikErrorCode lorlevikErrorCode) {
                // Load failures pass only the message; the SDK error code is not forwarded.
                mediationAdLoadCallback.onFailure(message);
            }

            @Override
            public void onStarted() {
                if (rewardedAdCallback != null) {
                    // Video start is reported together with an impression, impression first.
                    rewardedAdCallback.reportAdImpression();
                    rewardedAdCallback.onVideoStart();
                }
            }

            @Override
            public void onFailedToPlay(String message, LorlevikErrorCode lorlevikErrorCode) {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdFailedToShow(message);
                }
            }

            @Override
            public void onOpened() {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdOpened();
                }
            }

            @Override
            public void onShouldReward() {
                if (rewardedAdCallback != null) {
                    // The reward event both completes the video and grants the default reward
                    // item, in that order.
                    rewardedAdCallback.onVideoComplete();
                    rewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
                }
            }

            @Override
            public void onClicked() {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.reportAdClicked();
                }
            }

            @Override
            public void onClosed() {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdClosed();
                }
            }
        };

        // Checked after the listener is built but before any SDK object exists, so a non-Activity
        // context fails the load without starting a request.
        if (!(configuration.getContext() instanceof Activity)) {
            Log.w(TAG, "Passed context is not activity.");
            mediationAdLoadCallback.onFailure("Passed context is not activity.");
            return;
        }


        Activity activity = (Activity) configuration.getContext();
        // Settings and targeting are taken from the configuration itself rather than the server
        // parameter.
        LorlevikRewardedVideoSettings settings = LorlevikMediationUtils.extraRewardedVideoSettings(configuration);
        LorlevikAdRequestTargeting targeting = LorlevikMediationUtils.extraAdRequestTargeting(configuration);
        // The optimizer gets the application context, while load receives the Activity.
        this.optimizer = new BidLiftRewardedVideoOptimizer(
                groupId, unitId, categoryId,
                lorlevikListener, settings, activity.getApplicationContext()
        );
        optimizer.load(activity, targeting);
    }

    /**
     * 何もしない
     *
     * @param b true activity is immersive mode
     */
    @Override
    public void onImmersiveModeUpdated(boolean b) { }

    /**
     * MediationRewardedAd interfaceの必須
     *
     * @param context activity
     */
    @Override
    public void showAd(@NonNull Context context) {
        // Shows with the context given here, not the one used to load.
        optimizer.show(context);
    }
}
