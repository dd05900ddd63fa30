/*
 * Forwards the Google Mobile Ads rewarded-ad adapter calls to a
 * LorlevikMediationRewardedVideoBridge held in one field. initialize always replaces that bridge,
 * while version queries and loadRewardedAd create one only when none exists, so they also work if
 * called before initialize. showAd uses the bridge that earlier calls set up.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

import jp.lorlevik.mediation.gma.internal.LorlevikMediationRewardedVideoBridge;

/**
 * fluctのrewardedVideoAdを表示するためのアダプタクラス。
 */
public class LorlevikMediationRewardedVideoAdAdapter extends Adapter implements MediationRewardedAd {

    /**
     * Created lazily by the first entry point to run; the same instance handles both load and
     * show.
     */
    private LorlevikMediationRewardedVideoBridge mBridge;

    /**
     * SDKのバージョンを取得する。
     *
     * @return SDKのバージョン
     */
    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        if (mBridge == null) {
            // The bridge is given this adapter when it is built.
            mBridge = new LorlevikMediationRewardedVideoBridge(this);
        }
        return mBridge.sdkVersion();
    }

    /**
     * アダプタのバージョンを取得する。
     *
     * @return アダプタのバージョン
     */
    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        // The adapter reports the SDK version as its own, so both values come from the bridge.
        return getSDKVersionInfo();
    }

    /**
     * アダプタの初期化処理を行う。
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
        // Always a fresh bridge, discarding any one created earlier by a version query or load.
        mBridge = new LorlevikMediationRewardedVideoBridge(this);
        mBridge.initialize(context, initializationCompleteCallback, mediationConfigurations);
    }

    /**
     * fluctの動画を読み込む
     *
     * @param mediationRewardedAdConfiguration パラメータ
     * @param mediationAdLoadCallback 呼び出し元
     */
    @Override
    public void loadRewardedAd(
            @NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
            @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
                    mediationAdLoadCallback) {
        // Creating the bridge lazily here lets a load proceed even if initialize has not run on
        // this instance.
        if (mBridge == null) {
            mBridge = new LorlevikMediationRewardedVideoBridge(this);
        }
        mBridge.load(mediationRewardedAdConfiguration, mediationAdLoadCallback);
    }

    /**
     * MediationRewardedAd interfaceの必須
     *
     * @param context activity
     */
    @Override
    public void showAd(@NonNull Context context) {
        // パラメータなし版メソッドに委任
        mBridge.show();
    }
}
