/*
 * Implements a Google Mobile Ads rewarded-ad adapter on top of BidLiftRewardedVideoStarter,
 * passing every SDK event through an RvEventConverter. loadRewardedAd validates the "parameter"
 * server value and the Activity context, reporting each failure through onFailure. It then builds
 * the starter with settings, targeting and log event helpers, and starts the load. The converter's
 * load handler returns the rewarded callback, which is stored in a field and passed to the
 * converter on every later event. showAd calls the starter from the most recent load.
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

import java.util.List;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationInitializer;
import jp.lorlevik.mediation.gma.internal.LorlevikMediationUtils;
import jp.lorlevik.mediation.gma.internal.RvEventConverter;

/**
 * fluctのrewardedVideoAdを表示するためのアダプタクラス。
 */
public class LorlevikMediationRewardedVideoAdAdapterStarter extends Adapter implements MediationRewardedAd, OnImmersiveModeUpdatedListener {

    private static final String TAG = LorlevikMediationRewardedVideoAdAdapterStarter.class.getSimpleName();

    /**
     * Set on each load that passes validation; showAd calls it, so a load must come first.
     */
    private BidLiftRewardedVideoStarter starter;
    /**
     * Holds whatever the converter returned on load; it is null before that and is passed as is to
     * each later converter call.
     */
    private MediationRewardedAdCallback rewardedAdCallback;
    /**
     * Built once per adapter with a reference to it; the same converter serves every load.
     */
    private final RvEventConverter eventConverter = new RvEventConverter(this);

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
            @NonNull MediationRewardedAdConfiguration configuration,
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

        // "g1,u1,c1" passes. "g1,u1" fails, and so does "g1,u1,", because split drops trailing
        // empty strings and leaves two parts.
        String[] args = serverParameter.split(",");
        if (args.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            mediationAdLoadCallback.onFailure("Invalid server parameter");
            return;
        }
        String groupId = args[0];
        String unitId = args[1];
        String categoryId = args[2];

        BidLiftFullscreenVideoStarter.Listener lorlevikListener = new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
                // The converter handles the load and returns the callback that every later event
                // receives.
                rewardedAdCallback = eventConverter.onLoad(mediationAdLoadCallback);
            }

            @Override
            public void onFailedToLoad(String message, LorlevikErrorCode lorlevikErrorCode) {
                // Load failures pass only the message; the error code is not forwarded.
                eventConverter.onFailedToLoad(mediationAdLoadCallback, message);
            }

            @Override
            public void onStarted() {
                // Passes the stored callback as is, so it is still null if this arrives before a
                // load.
                eventConverter.onStarted(rewardedAdCallback);
            }

            @Override
            public void onFailedToPlay(String message, LorlevikErrorCode lorlevikErrorCode) {
                eventConverter.onFailedToPlay(rewardedAdCallback, message);
            }

            @Override
            public void onOpened() {
                eventConverter.onOpened(rewardedAdCallback);
            }

            @Override
            public void onShouldReward() {
                eventConverter.onShouldRewarded(rewardedAdCallback);
            }

            @Override
            public void onClicked() {
                eventConverter.onClicked(rewardedAdCallback);
            }

            @Override
            public void onClosed() {
                eventConverter.onClosed(rewardedAdCallback);
            }
        };

        // Checked before any SDK object is created, so a non-Activity context ends the load with
        // no starter built.
        if (!(configuration.getContext() instanceof Activity)) {
            Log.w(TAG, "Passed context is not activity.");
            mediationAdLoadCallback.onFailure("Passed context is not Activity.");
            return;
        }

        Activity activity = (Activity) configuration.getContext();
        // Settings and targeting are taken from the configuration rather than the server
        // parameter.
        LorlevikRewardedVideoSettings settings = LorlevikMediationUtils.extraRewardedVideoSettings(configuration);
        LorlevikAdRequestTargeting targeting = LorlevikMediationUtils.extraAdRequestTargeting(configuration);
        // The log event helpers are obtained through getInstance with the application context, not
        // the Activity.
        starter = new BidLiftRewardedVideoStarter(
                groupId, unitId, categoryId, lorlevikListener, settings, targeting,
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext())
        );
        // Targeting was given to the constructor, so load takes only the Activity.
        starter.load(activity);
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
        // Shows with the context passed here, not the one used to load.
        starter.show(context);
    }
}
