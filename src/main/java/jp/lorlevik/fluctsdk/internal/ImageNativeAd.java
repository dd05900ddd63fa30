/*
 * Presents an image ad as a native ad. It gives NativeAd2 the parsed ImageAd, the shared bitmap
 * cache, an event tracker and the context, and builds content around the main image URL. loadAd
 * does no network work itself: it reports ASSET_READY and hands the content to the listener at
 * once. Image fetching, impression tracking and clicks all run through the base class.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.internal.event.NcrEvent;
import jp.lorlevik.fluctsdk.internal.event.NcrEventListener;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

/**
 * 画像広告に対応するNativeAdのクラス
 */
public class ImageNativeAd extends NativeAd2 {
    public final LruCache<String, Bitmap> imageCache;
    public final ImageAd imageAd;
    public final AdEventTracker adEventTracker;
    public final Context context;

    public ImageNativeAd(Context context, ImageAd imageAd, LruCache<String, Bitmap> imageCache, NcrEventListener eventListener) {
        // Creates a new AdEventTracker for each ad.
        this(context, imageAd, new AdEventTracker(), imageCache, eventListener);
    }

    public ImageNativeAd(final Context context, final ImageAd imageAd, final AdEventTracker trackingExecutor, final LruCache<String, Bitmap> imageCache, final NcrEventListener eventListener) {
        this.context = context;
        this.imageAd = imageAd;
        this.adEventTracker = trackingExecutor;
        // Registering the finish listener here lets a tracker response for a lorlevik impression
        // URL trigger onLoggingImpression once.
        this.adEventTracker.setOnFinishListener(new ImpressionFinishListener());
        this.imageCache = imageCache;
        this.eventLogger = eventListener;
    }

    @Override
    public NcrEvent createEvent(final NcrEvent.NcrEventType type) {
        return new NcrEvent(type).setMediaType(NcrEvent.NcrMediaType.IMAGE);
    }

    @Override
    public void loadAd(final NativeAdListener listener) {
        // The listener is stored first because image callbacks, clicks and impression results call
        // it later.
        this.listener = listener;

        final String mainImageUrl = imageAd.getAsset().getMainImageUrl();

        final LorlevikNativeAdContent nativeAdContent = createContentBuilder().setMainImageURL(mainImageUrl).build();

        // ASSET_READY is logged before onLoaded2, so the event comes before anything the listener
        // does with the content.
        this.loadAd(this.createEvent(NcrEvent.NcrEventType.ASSET_READY));
        listener.onLoaded2(nativeAdContent);
    }

    @Override
    public void destroy() {
        super.destroy();
        // The base destroy stops tracking and drops the icon bitmap; this override also evicts the
        // main image.
        imageCache.remove(imageAd.getAsset().getMainImageUrl());
    }

    @Override
    public AdEventTracker getAdEventTracker() {
        return adEventTracker;
    }

    @Override
    public AdResponse getAd() {
        return imageAd;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public List<String> getAdditionalTrackers() {
        // Image ads send no extra URLs on impression.
        return Collections.emptyList();
    }

    @Override
    public LruCache<String, Bitmap> getImageCache() {
        return imageCache;
    }

    @Override
    public String getClickUrl() {
        return imageAd.getAsset().getLinkUrl();
    }

    @Override
    public List<String> getVendorImpressionTrackers() {
        return imageAd.getVendorImpression().getImpressionTrackers();
    }
}
