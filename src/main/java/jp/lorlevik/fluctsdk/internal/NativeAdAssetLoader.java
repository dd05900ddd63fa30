/*
 * Loads every asset a native video ad needs before it can be shown: the VAST document, the player
 * icons, the video file and an optional end-card image. load parses the VAST tag first, then
 * builds a chain of DownloadStep objects from the parsed data and starts it with one AssetHolder
 * that each step fills in turn. Each step starts the next only from its async success callback, so
 * the steps run one after another. A failure reports through the AssetListener and ends the chain.
 * cancel sets a shared flag that every success callback checks before continuing.
 */
package jp.lorlevik.fluctsdk.internal;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.List;

import jp.lorlevik.fluctsdk.internal.loader.ImageLoader;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.network.VideoDownloader;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;
import jp.lorlevik.fluctsdk.shared.vast.models.VastMediaFile;

public class NativeAdAssetLoader {

    public final VideoAd videoAd;
    public final CacheService cacheService;
    public final LruCache<String, Bitmap> bitmapCache;
    public final ImageLoader imageLoader;
    public final VideoDownloader videoDownloader;
    public final VastParser vastParser;

    /**
     * Set by load, and also written by each ImageStep constructor with the listener it is given.
     * Any callback reads whatever value this holds when it fires.
     */
    public AssetListener listener;
    /**
     * Only ever set to true. Success callbacks check it and stop the chain; failure callbacks do
     * not check it and still report.
     */
    public boolean cancelled = false;

    public NativeAdAssetLoader(
            VideoAd videoAd,
            CacheService cacheService,
            LruCache<String, Bitmap> bitmap,
            ImageLoader imageLoader,
            VideoDownloader videoDownloader,
            VastParser vastParser) {
        this.videoAd = videoAd;
        this.cacheService = cacheService;
        this.bitmapCache = bitmap;
        this.imageLoader = imageLoader;
        this.videoDownloader = videoDownloader;
        this.vastParser = vastParser;
    }

    /**
     * asyncにロードをはじめる.
     * 結果はAssetListener#onAssetLoaded(AssetHolder)が成功時で
     * エラーが発生した場合にはAssetListener#onAssetError(ErrorType, Exception)が返ってくる.
     */
    public void load(AssetListener listener) {
        this.listener = listener;
        // The holder wraps the same bitmapCache that the ImageSteps load into, so its icon getters
        // can find the downloaded bitmaps by URL.
        new VastStep().download(new AssetHolder(bitmapCache));
    }

    public void cancel() {
        cancelled = true;
        // Stopping the loaders ends downloads in flight; the flag covers callbacks that arrive
        // anyway.
        videoDownloader.cancel();
        imageLoader.cancel();
    }

    public class VastStep extends DownloadStep {
        @Override
        public void download(final AssetHolder holder) {
            // The listener must be registered before parseVast, because the parse result only
            // arrives through it.
            vastParser.setListener(new VastParser.Listener() {
                @Override
                public void vastParserFailedToParse(VastAd ad, ErrorContainer container) {
                    // The holder keeps the partly parsed ad, but it is never passed on, because no
                    // further step runs after a parse failure.
                    holder.setVastAd(ad);
                    if (listener != null) {
                        listener.onVastError(container, ad.errors);
                    }
                }

                @Override
                public void vastParserParsedSuccessfully(VastAd ad) {
                    if (cancelled) {
                        return;
                    }
                    VastMediaFile mediaFile = ad.getMediaFile();
                    // Without a media file there is nothing to play, so the chain is never built
                    // and the holder is left unfilled.
                    if (mediaFile == null) {
                        if (listener != null) {
                            listener.onAssetError(
                                    ErrorType.NO_VIDEO_RESOURCE_URL_IN_VAST,
                                    null
                            );
                        }
                    } else {
                        holder.setVastAd(ad);
                        holder.setMediaFile(mediaFile);
                        String endCardUrl = null;
                        // endCardUrl stays null when the ad has no companion data. The end-card
                        // ImageStep then skips its download and just moves on.
                        if (ad.getCompanionAd() != null
                                && ad.getCompanionAd().k != null) {
                            endCardUrl = ad.getCompanionAd().k.b;
                            holder.setEndCardImageUrl(endCardUrl);
                        }
                        // The chain can only be built here because the video and end-card URLs
                        // come from the parsed ad. buildChain sets this VastStep's own nextStep,
                        // and the next line uses it.
                        buildChain(mediaFile.uri, endCardUrl);
                        nextStep.download(holder);
                    }
                }
            });
            vastParser.parseVast(videoAd.getAsset().getVastTag());
        }

        /**
         * Links the steps in a fixed order, ending with a ListenerStep that delivers the filled
         * holder. With autoplay: VAST, sound-off, sound-on, video, end card, listener. Without
         * autoplay, a play-icon step runs first: VAST, play, sound-off, sound-on, video, end card,
         * listener.
         */
        public void buildChain(String videoUrl, String endCardUrl) {

            ImageStep soundOffStep = new ImageStep(
                    "https://cdn.adsdk.example/sdk/img/a/ncr/sound_off.png",
                    listener,
                    imageLoader,
                    ErrorType.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR
            );
            ImageStep soundOnStep = new ImageStep(
                    "https://cdn.adsdk.example/sdk/img/a/ncr/sound_on.png",
                    listener,
                    imageLoader,
                    ErrorType.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR
            );
            ImageStep videoPlayStep = new ImageStep(
                    "https://cdn.adsdk.example/sdk/img/a/ncr/video_play.png",
                    listener,
                    imageLoader,
                    ErrorType.VIDEO_PLAYER_ICON_DOWNLOAD_ERROR
            );

            ImageStep endCardStep = new ImageStep(
                    endCardUrl,
                    listener,
                    imageLoader,
                    ErrorType.ENDCARD_IMAGE_DOWNLOAD_ERROR
            );
            VideoStep videoStep = new VideoStep(videoUrl);
            ListenerStep listenerStep = new ListenerStep(listener);

            // The play icon is fetched only when the ad does not autoplay, so getVideoPlayIcon can
            // return null for autoplay ads.
            if (videoAd.getAsset().isAutoPlay()) {
                setNextStep(soundOffStep);
            } else {
                setNextStep(videoPlayStep);
                videoPlayStep.setNextStep(soundOffStep);
            }

            soundOffStep.setNextStep(soundOnStep);
            soundOnStep.setNextStep(videoStep);
            videoStep.setNextStep(endCardStep);
            endCardStep.setNextStep(listenerStep);
        }
    }

    public class VideoStep extends DownloadStep {
        public final String videoUrl;

        public VideoStep(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        public void download(final AssetHolder holder) {
            // The callback holds this step's nextStep as it is now, so the chain has to be linked
            // before download runs.
            videoDownloader.execute(videoUrl, cacheService, new VideoDownloadListener(holder, nextStep));
        }
    }

    public class VideoDownloadListener implements VideoDownloader.Listener {
        public final AssetHolder holder;
        public final DownloadStep nextStep;

        public VideoDownloadListener(AssetHolder holder, DownloadStep nextStep) {
            this.holder = holder;
            this.nextStep = nextStep;
        }

        @Override
        public void onSuccess(String videoUrl) {
            if (cancelled) {
                return;
            }
            // The holder stores the URL that the downloader reports, not the remote URL the step
            // started with.
            holder.setVideoUrl(videoUrl);
            //  to next download step
            if (nextStep != null) {
                nextStep.download(holder);
            }
        }

        @Override
        public void onFailure(Exception e) {
            // The chain stops here; no later step runs after a video download failure.
            if (listener != null) {
                listener.onAssetError(ErrorType.VIDEO_DOWNLOAD_ERROR, e);
            }
        }
    }

    public class ListenerStep extends DownloadStep {

        public final AssetListener listener;

        public ListenerStep(AssetListener listener) {
            this.listener = listener;
        }

        @Override
        public void download(AssetHolder holder) {
            // A cancelled load never reaches onAssetLoaded, even when every download has already
            // finished.
            if (cancelled) {
                return;
            }
            //  all download step finish
            if (this.listener != null) {
                listener.onAssetLoaded(holder);
            } else {
                // The final step needs a listener to deliver to. The listener is captured when
                // buildChain creates this step.
                throw new IllegalStateException("no listener for callback");
            }
        }
    }

    public class CacheCallbacks implements ImageLoader.ImageCallback {
        public final AssetHolder holder;
        public final DownloadStep nextStep;
        public final ErrorType errorType;

        public CacheCallbacks(AssetHolder holder, DownloadStep nextStep, ErrorType errorType) {
            this.holder = holder;
            this.nextStep = nextStep;
            this.errorType = errorType;
        }

        @Override
        public void onSuccess(LruCache<String, Bitmap> cache) {
            if (cancelled) {
                return;
            }
            if (this.nextStep != null) {
                this.nextStep.download(holder);
            }
        }

        @Override
        public void onFailure(Exception e) {
            if (listener != null) {
                listener.onAssetError(errorType, e);
            }
        }
    }

    public class ImageStep extends DownloadStep {
        public final String url;
        public final ImageLoader loader;
        public final ErrorType errorType;

        public ImageStep(String url, AssetListener listener, ImageLoader loader, ErrorType errorType) {
            this.url = url;
            NativeAdAssetLoader.this.listener = listener;
            this.loader = loader;
            this.errorType = errorType;
        }

        @Override
        public void download(AssetHolder holder) {
            // The download is skipped when the URL is null or its bitmap is already cached. For
            // example, a second load after the icons were cached goes straight on to the video
            // step. The same happens for a null end-card URL.
            if (this.url != null && holder.getImageCache().get(this.url) == null) {
                loader.load(this.url, bitmapCache, new CacheCallbacks(holder, nextStep, errorType));
            } else if (this.nextStep != null) {
                this.nextStep.download(holder);
            }
        }
    }

    public interface AssetListener {
        void onAssetLoaded(AssetHolder assetHolder);

        void onVastError(ErrorContainer errorContainer, List<String> errorStrings);

        void onAssetError(ErrorType errorType, Exception e);
    }

    /**
     * One instance is shared by every step of a single load. Bitmaps are not stored in the
     * holder's fields; they are looked up in the cache by URL.
     */
    public static class AssetHolder {

        public final LruCache<String, Bitmap> imageCache;
        public VastAd vastAd;
        public VastMediaFile mediaFile;
        public String videoUrl;
        public String endCardImageUrl;


        public AssetHolder(LruCache<String, Bitmap> cache) {
            this.imageCache = cache;
        }

        public void setEndCardImageUrl(String endCardImageUrl) {
            this.endCardImageUrl = endCardImageUrl;
        }

        public String getEndCardImageUrl() {
            return this.endCardImageUrl;
        }

        public LruCache<String, Bitmap> getImageCache() {
            return this.imageCache;
        }

        public Bitmap getSoundOffIcon() {
            // The key must match the URL the sound-off ImageStep loads with, or this returns null.
            return this.imageCache.get("https://cdn.adsdk.example/sdk/img/a/ncr/sound_off.png");
        }

        public Bitmap getSoundOnIcon() {
            return this.imageCache.get("https://cdn.adsdk.example/sdk/img/a/ncr/sound_on.png");
        }

        public VastAd getVastAd() {
            return vastAd;
        }

        public VastMediaFile getMediaFile() {
            return mediaFile;
        }

        //ローカルファイルのURLが返される
        public String getVideoUrl() {
            return videoUrl;
        }

        public Bitmap getVideoPlayIcon() {
            return imageCache.get("https://cdn.adsdk.example/sdk/img/a/ncr/video_play.png");
        }

        public void setVastAd(VastAd vastAd) {
            this.vastAd = vastAd;
        }

        public void setVideoUrl(String url) {
            this.videoUrl = url;
        }

        public void setMediaFile(VastMediaFile mediaFile) {
            this.mediaFile = mediaFile;
        }

        public Bitmap getEndCardImage() {
            // Null both when the ad had no end card and when its bitmap has been evicted from the
            // LRU cache.
            if (this.endCardImageUrl == null) {
                return null;
            }
            return this.imageCache.get(this.endCardImageUrl);
        }
    }

    /**
     * Icon failures share one code whichever icon failed. The end card and the video each have
     * their own code.
     */
    public enum ErrorType {
        NO_VIDEO_RESOURCE_URL_IN_VAST,
        VIDEO_PLAYER_ICON_DOWNLOAD_ERROR,
        ENDCARD_IMAGE_DOWNLOAD_ERROR,
        VIDEO_DOWNLOAD_ERROR
    }
}
