/*
 * Fetches a BidLift fullscreen video bid through FullscreenVideoAdLoader, stores it in the shared
 * BidLiftCache, and plays it only if it can be taken out again for this line item's price point.
 * load wires the loader's listener and starts the request with the fixed targeting. On success the
 * creative settings and advertising info are cached as a CachedBid for this group and unit, then
 * looked up with the price point and passed to playBid. A failed fetch reaches the listener with
 * the error code's label. playBid either reports NO_ADS or starts the bid through BidLiftBid.play,
 * and the controller it keeps is what show plays.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import jp.lorlevik.fluctsdk.internal.LorlevikSDK;
import jp.lorlevik.fluctsdk.internal.adsettings.CreativeSettings;
import jp.lorlevik.fluctsdk.internal.fullscreenvideo.FullscreenVideoAdLoader;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.internal.adsettings.FullscreenVideoController;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.fullscreenvideo.BidLiftCache;
import jp.lorlevik.fluctsdk.internal.loader.UrlAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * BidLift fullscreen video, first in the waterfall: asks the ad server (its header-bidding endpoint)
 * for a bid and keeps it in BidLiftCache; it plays the bid when the bid reaches its own price point,
 * else it leaves the bid to the optimizers below and reports no ad.
 * The price point is the line item's ("&lt;name&gt;_&lt;price&gt;").
 */
public class BidLiftFullscreenVideoStarter {

    public interface Listener {
        void onLoad();

        void onFailedToLoad(String message, LorlevikErrorCode errorCode);

        void onStarted();

        void onFailedToPlay(String message, LorlevikErrorCode errorCode);

        void onOpened();

        void onShouldReward();

        void onClicked();

        void onClosed();
    }

    private final String groupId;
    private final String unitId;
    /**
     * Used only for the lookup after caching and in the NO_ADS message.
     */
    private final String pricePoint;
    private final Listener listener;
    private final FullscreenVideoSettings settings;
    /**
     * Fixed at construction and used both for the bid request and for the controller that plays
     * the bid.
     */
    private final LorlevikAdRequestTargeting targeting;
    private final LogEventDataProvider dataProvider;
    private final LogEventRecorder recorder;
    private final UrlAdRequestFactory factory;
    private final List<CreativeEntry> entries;
    private FullscreenVideoController controller;

    /**
     * Package-private: subclasses supply the request factory and creative entries for their
     * format.
     */
    BidLiftFullscreenVideoStarter(String groupId, String unitId, String pricePoint, Listener listener,
                                   FullscreenVideoSettings settings, LorlevikAdRequestTargeting targeting, LogEventDataProvider dataProvider,
                                   LogEventRecorder recorder, UrlAdRequestFactory factory, List<CreativeEntry> entries) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.pricePoint = pricePoint;
        this.listener = listener;
        this.settings = settings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.recorder = recorder;
        this.factory = factory;
        this.entries = entries;
    }

    public void load(final Activity activity) {
        LorlevikSDK.initialize(activity);
        // A new loader for each load, built with the same settings, factory and entries that later
        // go to the controller.
        FullscreenVideoAdLoader loader = new FullscreenVideoAdLoader(groupId, unitId, settings, dataProvider, recorder,
                factory, entries);
        loader.setListener(new FullscreenVideoAdLoader.FullscreenVideoListener() {
            @Override
            public void onSucceeded(String publisherId, String placementId, CreativeSettings creativeSettings,
                                    AdvertisingInfo adInfo) {
                BidLiftCache cache = BidLiftCache.getInstance(recorder, dataProvider, settings);
                // The bid is cached before the lookup, so the lookup below uses the same cache
                // that the optimizers read.
                cache.cacheBid(groupId, unitId, new BidLiftCache.CachedBid(adInfo, creativeSettings));
                // Example: with price point "bid_120", the bid is played only if the cache returns
                // it for that key; a null result ends in NO_ADS in playBid.
                playBid(activity, cache.getAndRemove(groupId, unitId, pricePoint));
            }

            @Override
            public void onFailed(String publisherId, String placementId, LorlevikErrorCode errorCode, AdvertisingInfo adInfo) {
                // The advertising info that comes with a failure is not used.
                listener.onFailedToLoad(errorCode.label, errorCode);
            }
        });
        loader.load(targeting, activity);
    }

    private void playBid(Activity activity, BidLiftCache.CachedBid bid) {
        if (bid == null) {
            // No controller is made, so a later show reports NOT_READY.
            listener.onFailedToLoad("No bid reaches the price point " + pricePoint, LorlevikErrorCode.NO_ADS);
            return;
        }
        // Kept for show. The listener below maps onLoaded to onLoad and drops the media and spot
        // ids.
        controller = BidLiftBid.play(activity, bid, groupId, unitId, settings, targeting, dataProvider, recorder, factory,
                entries, new FullscreenVideoController.Listener() {
                    @Override
                    public void onLoaded(String mediaId, String spotId) {
                        listener.onLoad();
                    }

                    @Override
                    public void onFailedToLoad(String mediaId, String spotId, LorlevikErrorCode errorCode) {
                        listener.onFailedToLoad(errorCode.label, errorCode);
                    }

                    @Override
                    public void onStarted(String mediaId, String spotId) {
                        listener.onStarted();
                    }

                    @Override
                    public void onFailedToPlay(String mediaId, String spotId, LorlevikErrorCode errorCode) {
                        listener.onFailedToPlay(errorCode.label, errorCode);
                    }

                    @Override
                    public void onOpened(String mediaId, String spotId) {
                        listener.onOpened();
                    }

                    @Override
                    public void onShouldReward(String mediaId, String spotId) {
                        listener.onShouldReward();
                    }

                    @Override
                    public void onClosed(String mediaId, String spotId) {
                        listener.onClosed();
                    }
                });
    }

    /** Plays the loaded bid; before a load there is none, and the listener hears NOT_READY. */
    public void show(Context context) {
        if (controller == null) {
            listener.onFailedToPlay(LorlevikErrorCode.NOT_READY.label, LorlevikErrorCode.NOT_READY);
        } else {
            controller.show();
        }
    }
}
