/*
 * Runs a BidLift banner auction over two ad units. request sends one CreativeRequest per unit and
 * stores each creative in the shared BidLiftCache. A countdown in pending lets only the second
 * answer reach onAnswered. There the low unit's price builds a "bid_<price>" key: the high unit's
 * creative is looked up under it first, the low unit's second, and the chosen creative's ad JSON
 * is shown through a new LorlevikAdView. unloadAd keeps a pending auction from showing and
 * releases a shown view.
 */
package jp.lorlevik.fluctsdk;

import android.content.Context;

import jp.lorlevik.fluctsdk.internal.ad.response.BidLiftCache;
import jp.lorlevik.fluctsdk.internal.ad.response.Creative;
import jp.lorlevik.fluctsdk.internal.ad.response.CreativeRequest;
import jp.lorlevik.fluctsdk.internal.ad.template.SetResponseHtmlFactory;
import jp.lorlevik.fluctsdk.internal.loader.BasicAdRequestFactory;

/**
 * BidLift banner optimizer: asks for bids on the low and the high unit at once and keeps them in
 * BidLiftCache. When both have answered, it shows the high unit's creative if it pays at least the
 * low unit's bid, else the low unit's; with no bid it fails with the high unit's error.
 */
public class BidLiftBannerOptimizer {

    public interface Listener {
        void onLoaded(LorlevikAdView adView);

        void onFailedToLoad(LorlevikErrorCode errorCode);

        void onLeftApplication();
    }

    private final String groupId;
    private final String lowUnitId;
    private final String highUnitId;
    private final Listener listener;
    private LorlevikAdView adView;
    private boolean unloaded;
    /**
     * Answers still awaited: request sets it to 2, and each success or failure takes one off in
     * onAnswered.
     */
    private int pending;
    /**
     * Set only when the low unit succeeds, and read only to build the lookup key.
     */
    private int lowPrice;
    /**
     * Set only when the high unit fails; it is reported when no creative is found, and NO_ADS is
     * reported when it is null.
     */
    private LorlevikErrorCode highError;

    public BidLiftBannerOptimizer(String groupId, String lowUnitId, String highUnitId, Listener listener) {
        this.groupId = groupId;
        this.lowUnitId = lowUnitId;
        this.highUnitId = highUnitId;
        this.listener = listener;
    }

    public void request(final int width, final int height, final Context context) {
        pending = 2;
        for (final String unitId : new String[]{lowUnitId, highUnitId}) {
            new CreativeRequest(groupId, unitId, width, height, new BasicAdRequestFactory(), new CreativeRequest.Callback() {
                @Override
                public void onSucceeded(Creative creative) {
                    BidLiftCache.getInstance().put(groupId, unitId, creative);
                    if (unitId.equals(lowUnitId)) {
                        lowPrice = creative.getPrice();
                    }
                    onAnswered(context, width, height);
                }

                @Override
                public void onFailed(LorlevikErrorCode code) {
                    if (unitId.equals(highUnitId)) {
                        highError = code;
                    }
                    onAnswered(context, width, height);
                }
            }).load(context);
        }
    }

    private void onAnswered(Context context, int width, int height) {
        // Pre-decrement: the first answer leaves 1 and returns, and the second reaches 0 and goes
        // on. After unloadAd nothing is shown, even once both have answered.
        if (--pending > 0 || unloaded) {
            return;
        }
        BidLiftCache cache = BidLiftCache.getInstance();
        String unitId = highUnitId;
        // Example: a low bid of 120 gives the key "bid_120". The high unit is tried first, so it
        // is shown whenever the cache returns its creative for that key.
        Creative creative = cache.getAndRemove(groupId, highUnitId, "bid_" + lowPrice);
        if (creative == null) {
            unitId = lowUnitId;
            creative = cache.getAndRemove(groupId, lowUnitId, "bid_" + lowPrice);
        }
        if (creative == null) {
            listener.onFailedToLoad(highError != null ? highError : LorlevikErrorCode.NO_ADS);
            return;
        }
        // Kept in the field so the anonymous listener can hand the view to the caller on load, and
        // so unloadAd can release it.
        adView = new LorlevikAdView(context, groupId, unitId, width, height, null, new LorlevikAdView.Listener() {
            @Override
            public void onLoaded() {
                listener.onLoaded(adView);
            }

            @Override
            public void onFailedToLoad(LorlevikErrorCode errorCode) {
                listener.onFailedToLoad(errorCode);
            }

            @Override
            public void onLeftApplication() {
                listener.onLeftApplication();
            }

            @Override
            public void onUnloaded() {
            }
        }, new SetResponseHtmlFactory(creative.getAdJson()));
        adView.loadAd();
    }

    public void unloadAd() {
        unloaded = true;
        if (adView != null) {
            adView.unloadAd();
            adView = null;
        }
    }
}
