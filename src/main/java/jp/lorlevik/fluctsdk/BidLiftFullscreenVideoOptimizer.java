/*
 * Plays a BidLift fullscreen video bid taken from the shared BidLiftCache instead of fetching one.
 * load initializes the SDK, saves the targeting and looks up the cached bid for this group, unit
 * and price point. playBid then either reports NO_ADS or hands the bid to BidLiftBid.play and
 * keeps the returned controller. Controller callbacks reach the listener without the media and
 * spot ids, with the error code's label as the message. show needs a controller from an earlier
 * load; without one the listener hears NOT_READY.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import jp.lorlevik.fluctsdk.internal.LorlevikSDK;
import jp.lorlevik.fluctsdk.internal.adsettings.FullscreenVideoController;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.fullscreenvideo.BidLiftCache;
import jp.lorlevik.fluctsdk.internal.loader.UrlAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * BidLift fullscreen video optimizer, lower in the waterfall: plays the bid that the starter left in
 * BidLiftCache when it reaches this line item's price point; with no such bid it reports no ad.
 * The price point is the line item's ("&lt;name&gt;_&lt;price&gt;").
 */
public class BidLiftFullscreenVideoOptimizer {

    public interface Listener {
        void onLoaded();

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
     * Passed unchanged to the cache lookup and quoted in the NO_ADS message.
     */
    private final String pricePoint;
    private final Listener listener;
    private final FullscreenVideoSettings settings;
    private final LogEventDataProvider dataProvider;
    private final LogEventRecorder recorder;
    /**
     * Not final: load sets it, and playBid passes it into the controller.
     */
    private LorlevikAdRequestTargeting targeting;
    private final UrlAdRequestFactory factory;
    private final List<CreativeEntry> entries;
    /**
     * Null until playBid starts a bid, which show checks for.
     */
    private FullscreenVideoController controller;

    /**
     * Package-private: the rewarded and interstitial subclasses choose the request factory and
     * creative entries. The log helpers are the context's shared instances.
     */
    BidLiftFullscreenVideoOptimizer(String groupId, String unitId, String pricePoint, Listener listener,
                                   FullscreenVideoSettings settings, Context context, UrlAdRequestFactory factory, List<CreativeEntry> entries) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.pricePoint = pricePoint;
        this.listener = listener;
        this.settings = settings;
        this.dataProvider = LogEventDataProvider.getInstance(context);
        this.recorder = LogEventRecorder.getInstance(context);
        this.factory = factory;
        this.entries = entries;
    }

    public void load(Activity activity, LorlevikAdRequestTargeting targeting) {
        LorlevikSDK.initialize(activity);
        this.targeting = targeting;
        // The cache is reached with this optimizer's recorder, data provider and settings, and the
        // bid found, or null, goes straight to playBid.
        playBid(activity, BidLiftCache.getInstance(recorder, dataProvider, settings).getAndRemove(groupId, unitId, pricePoint));
    }

    private void playBid(Activity activity, BidLiftCache.CachedBid bid) {
        if (bid == null) {
            // No controller is made here, so a later show reports NOT_READY.
            listener.onFailedToLoad("No cached bid reaches the price point " + pricePoint, LorlevikErrorCode.NO_ADS);
            return;
        }
        controller = BidLiftBid.play(activity, bid, groupId, unitId, settings, targeting, dataProvider, recorder, factory,
                entries, new FullscreenVideoController.Listener() {
                    @Override
                    public void onLoaded(String mediaId, String spotId) {
                        listener.onLoaded();
                    }

                    @Override
                    public void onFailedToLoad(String mediaId, String spotId, LorlevikErrorCode errorCode) {
                        // The code's label doubles as the message, so the message and the code
                        // always match.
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
