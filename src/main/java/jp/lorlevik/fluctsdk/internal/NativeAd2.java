/*
 * Shared behaviour for a loaded native ad. Subclasses supply the parsed ad, context, bitmap cache,
 * tracker and click URL; this class loads images into views, tracks impressions, handles clicks
 * and logs events. A subclass's loadAd(listener) sets the listener, then setView and startTracking
 * create two ViewabilityChecker objects. These fire the lorlevik and vendor impressions, each
 * sending its tracker URLs through the AdEventTracker, and the tracker's ImpressionFinishListener
 * turns the first successful lorlevik tracker response into onLoggingImpression. Every event
 * passes through loadAd(NcrEvent) to eventLogger.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.internal.event.NcrEvent;
import jp.lorlevik.fluctsdk.internal.event.NcrEventListener;
import jp.lorlevik.fluctsdk.internal.loader.HttpResponse;
import jp.lorlevik.fluctsdk.internal.loader.ImageLoader;
import jp.lorlevik.fluctsdk.internal.loader.ViewabilityChecker;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

public abstract class NativeAd2 {
    /**
     * Created on the first startImpressionTracking call and reused after that; null until then.
     */
    public ViewabilityChecker impressionTracker;
    public ViewabilityChecker vendorImpressionTracker;
    public View view;
    /**
     * Set by the subclass's loadAd. Image results, clicks and impression responses all call it, so
     * it must be set before any of them happen.
     */
    public NativeAdListener listener;
    public NcrEventListener eventLogger;

    public abstract AdEventTracker getAdEventTracker();

    public abstract AdResponse getAd();

    public abstract Context getContext();

    public abstract List<String> getAdditionalTrackers();

    public abstract LruCache<String, Bitmap> getImageCache();

    public abstract String getClickUrl();

    public abstract List<String> getVendorImpressionTrackers();

    public abstract NcrEvent createEvent(NcrEvent.NcrEventType baseEvent);

    public abstract void loadAd(NativeAdListener listener);

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Clicks on the given view go to handleClick, which picks the URL according to the view's
     * type.
     */
    public void attachClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                handleClick(view);
            }
        });
    }

    public float getVisibleRatio() {
        return computeVisibleRatio(view, new Rect());
    }

    public class ImageLoadHandler implements ImageLoader.ImageCallback {
        public final String imageUrl;
        public final NativeAdViewHolder.ImageType imageType;
        public final ImageView imageView;

        public ImageLoadHandler(final String imageUrl, final ImageView imageView, final NativeAdViewHolder.ImageType imageType) {
            this.imageUrl = imageUrl;
            this.imageView = imageView;
            this.imageType = imageType;
        }

        @Override
        public void onSuccess(final LruCache<String, Bitmap> cache) {
            // The bitmap is read back from the cache under imageUrl, so this shows only what the
            // loader stored under that key.
            imageView.setImageBitmap(cache.get(imageUrl));
            attachClickListener(imageView);
            if (imageType == NativeAdViewHolder.ImageType.MAIN_IMAGE) {
                listener.onMainImageLoaded();
            }
        }

        @Override
        public void onFailure(final Exception e) {
            // Maps the image type to its failure event; an ADCHOICE image reports
            // VIDEO_PLAYER_ICON_DOWNLOAD_FAILED. Every failed image, the icon included, ends with
            // onLoadFailed.
            NcrEvent.NcrEventType type = null;
            switch (imageType) {
                case ICON:
                    type = NcrEvent.NcrEventType.ICON_IMAGE_LOAD_FAILED;
                    break;
                case ADCHOICE:
                    type = NcrEvent.NcrEventType.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;
                case MAIN_IMAGE:
                    type = NcrEvent.NcrEventType.STATIC_IMAGE_LOAD_FAILED;
                    break;
            }
            loadAd(((NcrEvent) createEvent(type).setErrorCode(LorlevikErrorCode.LOAD_FAILED)).setStackTrace(Log.getStackTraceString(e)));

            listener.onLoadFailed(LorlevikErrorCode.LOAD_FAILED);
        }
    }

    public interface NativeAdListener {
        void onLoaded2(LorlevikNativeAdContent content);

        void onFailedToLoad(LorlevikAdError error);

        void onMainImageLoaded();

        void onClicked();

        void onLoadFailed(LorlevikErrorCode error);

        void onLoggingImpression();
    }

    /**
     * The title goes into the builder's constructor. The other text fields and the icon URL are
     * passed as they are, while the adchoice URL is set only when it is not null.
     */
    public LorlevikNativeAdContent.Builder createContentBuilder() {
        final String title = getAd().getAsset().getTitle();
        final LorlevikNativeAdContent.Builder nativeAdContentBuilder = new LorlevikNativeAdContent.Builder(title);
        nativeAdContentBuilder.setDescription(getAd().getAsset().getDescription());
        nativeAdContentBuilder.setIconURL(getAd().getAsset().getIconUrl());
        nativeAdContentBuilder.setCallToActionLabel(getAd().getAsset().getCallToActionLabel());
        nativeAdContentBuilder.setAdvertiserName(getAd().getAsset().getAdvertiserName());
        nativeAdContentBuilder.setProductName(getAd().getAsset().getProductName());
        if (getAd().getAsset().getAdchoiceUrl() != null) {
            nativeAdContentBuilder.setAdchoiceURL(getAd().getAsset().getAdchoiceUrl());
        }
        return nativeAdContentBuilder;
    }

    public void loadImage(final String imageUrl, final ImageView imageView, final NativeAdViewHolder.ImageType imageType) {
        final ImageLoader loader = new ImageLoader();
        loader.load(imageUrl, getImageCache(), new ImageLoadHandler(imageUrl, imageView, imageType));
    }

    /**
     * Later calls reattach the existing checker to the current view instead of building a new one,
     * so the lorlevik impression callback stays tied to a single checker.
     */
    public final void startImpressionTracking() {
        if (impressionTracker != null) {
            impressionTracker.attach(view);
            return;
        }

        impressionTracker = new ViewabilityChecker(view, getAd().getLorlevikImpression(), new ViewabilityChecker.ViewabilityCallback() {
            @Override
            public void onViewable() {
                // Once the view is judged viewable, this logs LORLEVIK_IMPRESSION, sends the
                // lorlevik tracker URLs and then sends any additional trackers from the subclass.
                loadAd(createEvent(NcrEvent.NcrEventType.LORLEVIK_IMPRESSION));
                sendTrackingEvents2(getAd().getLorlevikImpression().getImpressionTrackers(), "imp");
                sendTrackingEvents2(getAdditionalTrackers(), "additional event on imp");
            }
        });

    }

    /**
     * Follows the same pattern as startImpressionTracking but uses the vendor impression settings
     * and tracker URLs, with no additional trackers.
     */
    public final void startVendorImpressionTracking() {
        if (vendorImpressionTracker != null) {
            vendorImpressionTracker.attach(view);
            return;
        }

        vendorImpressionTracker = new ViewabilityChecker(view, getAd().getVendorImpression(), new ViewabilityChecker.ViewabilityCallback() {
            @Override
            public void onViewable() {
                loadAd(createEvent(NcrEvent.NcrEventType.VENDOR_IMPRESSION));
                sendTrackingEvents2(getVendorImpressionTrackers(), "imp");
            }
        });
    }

    public void startTracking() {
        startImpressionTracking();
        startVendorImpressionTracking();
    }

    public void stopTracking() {
        if (impressionTracker != null) {
            impressionTracker.stop();
        }
        if (vendorImpressionTracker != null) {
            vendorImpressionTracker.stop();
        }
    }

    /**
     * Stops both checkers, then evicts the icon bitmap when the asset has an icon URL; subclasses
     * remove their own images after calling this.
     */
    public void destroy() {
        stopTracking();
        if (getAd().getAsset().getIconUrl() != null) {
            getImageCache().remove(getAd().getAsset().getIconUrl());
        }
    }

    /**
     * Sends each URL through the ad event tracker and logs it with eventName; an empty list sends
     * nothing.
     */
    public void sendTrackingEvents2(List<String> urls, String eventName) {
        for (final String url : urls) {
            getAdEventTracker().sendTrackingEvent(url);
            LorlevikInternalLog.d("NativeAdManager", "[%s] tracking event url: [%s]", eventName, url);
        }
    }

    /**
     * Returns the share of the view's area that is visible on screen, or 0 when the view is null,
     * not VISIBLE or has no visible rect. For example, a 200x100 view whose visible rect is 200x50
     * gives 10000 / 20000 = 0.5.
     */
    public float computeVisibleRatio(View view, Rect rect) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return 0;
        }

        if (!view.getGlobalVisibleRect(rect)) {
            return 0;
        }

        return ((float) rect.width() * rect.height()) / ((float) view.getWidth() * view.getHeight());
    }

    /**
     * Hands the event to eventLogger; every event this class logs goes through here.
     */
    public void loadAd(NcrEvent event) {
        eventLogger.onNcrEvent(event);
    }

    /**
     * An adchoice view opens the adchoice click URL without a CLICK event, while any other view
     * logs CLICK and opens getClickUrl. A null URL, or one no activity can handle, is logged as
     * CANNOT_OPEN_URL with the URL as extra info. onClicked is called in every case.
     */
    public void handleClick(final View view) {
        final String url;
        if (view instanceof LorlevikNativeAdAdchoiceView) {
            url = getAd().getAsset().getAdchoiceClickUrl();
        } else {
            url = getClickUrl();
            loadAd(createEvent(NcrEvent.NcrEventType.CLICK));
        }
        if (url == null || !openUrl(url)) {
            loadAd(createEvent(NcrEvent.NcrEventType.CANNOT_OPEN_URL)
                    .setExtraInfo(url));
        }
        listener.onClicked();
    }

    /**
     * Reports onLoggingImpression at most once, for a response with no exception whose request URL
     * string equals one of the lorlevik impression tracker URLs. A successful response for a URL
     * outside that list is ignored, and the flag stays false.
     */
    public class ImpressionFinishListener implements AdEventTracker.OnFinishListener {
        public boolean loggingImpressionSent = false;

        @Override
        public void onFinish(HttpResponse result, Exception e) {
            if (loggingImpressionSent) {
                return;
            }
            if (result != null && e == null) {
                final String path = result.getRequest().getUrl().toString();
                for (String url : getAd().getLorlevikImpression().getImpressionTrackers()) {
                    if (url.equals(path)) {
                        listener.onLoggingImpression();
                        loggingImpressionSent = true;
                    }
                }
            }
        }
    }

    /**
     * Starts an ACTION_VIEW activity only when the package manager finds at least one handler for
     * the parsed Uri; otherwise it returns false without starting anything.
     */
    public boolean openUrl(String landingPage) {
        Uri uri = Uri.parse(landingPage);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> resolveInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
            getContext().startActivity(intent);
            return true;
        }
        return false;
    }
}
