package jp.lorlevik.fluctsdk.internal;

/**
 * NativeAdAssetLoaderのダウンロードステップ.
 * 特定アセットのダウンロード責任を持つ.
 * このステップのあとのステップ実行タイミングは次のステップに依る.
 */
public abstract class DownloadStep {

    public DownloadStep nextStep;

    /**
     * 次に実行するステップをセットする.
     * @param nextStep 次のステップ
     */
    public void setNextStep(DownloadStep nextStep) {
        this.nextStep = nextStep;
    }

    /**
     * NativeAdAssetLoaderのloadメソッドから呼ばれるダウンロードメソッド.
     * ステップ実装側はこのメソッドのAssetHolderを更新する.
     *
     * @param holder 本メソッド呼び出し間で共有されることを意図したAssetHolderのインスタンス
     */
    public abstract void download(NativeAdAssetLoader.AssetHolder holder);
}
