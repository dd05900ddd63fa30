/*
 * Keeps one prefetched bid response per publisher/placement pair and releases it only to a caller
 * whose price point the bid meets. cacheBid stores a CachedBid under the key built from g and s.
 * getAndRemove later parses the price point through PriceParser, compares it with the first
 * creative's "price" param, and removes and returns the bid only when that price is at least the
 * price point. Each lookup that reaches a usable bid records REQUEST_LINE_ITEM and then either
 * REQUEST_MATCH_LINE_ITEM or REQUEST_NOT_MATCH_LINE_ITEM with a CacheErrorCode through the
 * LogEventRecorder. A single static instance, created by the first getInstance call, holds the
 * map.
 */
package jp.lorlevik.fluctsdk.internal.fullscreenvideo;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.adsettings.CreativeSettings;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.Creative;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LatencyManager;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class BidLiftCache {

    private static final String TAG = "BidLiftCache";
    /**
     * Every event from this cache is tagged with the REWARDED endpoint, the same type
     * FullscreenVideoAdLoader uses.
     */
    private static final FullscreenVideoLogEventBuilder.EndpointType endpointType =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Negative codes attached to REQUEST_NOT_MATCH_LINE_ITEM events that tell why a cached bid was
     * kept rather than handed out.
     */
    public enum CacheErrorCode {
        INVALID_PRICE_POINT(-1001),     // price point がパースできなかった
        NOT_FOUNT_PRICE(-1002),         // responce に price が存在しなかった
        BELOW_PRICE_POINT(-1003);       // price point より price が下回っている

        private final int errorCode;

        CacheErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * recordEvent passes the numeric value to the event's error code, for example -1003 for
         * BELOW_PRICE_POINT.
         */
        static int getErrorCode(CacheErrorCode cacheErrorCode) {
            return cacheErrorCode.errorCode;
        }
    }

    // for singleton
    private static BidLiftCache instance = null;

    /**
     * Keyed by buildKey(g, s), so each publisher/placement pair holds at most one bid, and a
     * second cacheBid for the same pair replaces the first.
     */
    private final Map<String, CachedBid> cache = new HashMap<>();

    private final LogEventRecorder eventRecorder;

    private final LogEventDataProvider dataProvider;

    private final FullscreenVideoSettings settings;

    /**
     * Pairs a bid response with the advertising info captured alongside it; this class only ever
     * reads the first creative of the response, for price checks and logging.
     */
    public static class CachedBid {
        final AdvertisingInfo adInfo;
        final CreativeSettings response;

        public CachedBid(AdvertisingInfo adInfo, CreativeSettings response) {
            this.adInfo = adInfo;
            this.response = response;
        }

        private static CreativeSettings responseOf(CachedBid cache) {
            return cache.response;
        }

        public AdvertisingInfo getAdInfo() { return this.adInfo; }

        public CreativeSettings getResponse() { return this.response; }
    }

    private BidLiftCache(LogEventRecorder eventRecorder,
                         LogEventDataProvider dataProvider,
                         FullscreenVideoSettings settings) {
        this.eventRecorder = eventRecorder;
        this.dataProvider = dataProvider;
        this.settings = settings;
    }

    /**
     * Creates the instance on the first call only; later calls return that same instance and
     * ignore their arguments, so the recorder, data provider and settings in use are the first
     * caller's.
     */
    public static BidLiftCache getInstance(LogEventRecorder logRecorder,
                                           LogEventDataProvider logDynamicContextProvider,
                                           FullscreenVideoSettings lorlevikAdSettings) {

        if (instance == null) {
            instance = new BidLiftCache(logRecorder, logDynamicContextProvider, lorlevikAdSettings);
        }
        return instance;
    }

    /**
     * Returns the first creative's "price" param as text for log lines, and falls back to "No
     * Price" when the response, its creative list or that param is null, or when the list is
     * empty.
     */
    public static String getPrice(CreativeSettings responce) {
        if (responce != null && responce.getCreatives() != null && responce.getCreatives().size() != 0
                && responce.getCreatives().get(0).getParams().get("price") != null) {
            return responce.getCreatives().get(0).getParams().get("price");
        }
        return "No Price";
    }

    /**
     * Stores the bid under "g_s", so g "pub" and s "unit" give the key "pub_unit", then logs its
     * price via getPrice.
     */
    public void cacheBid(String g, String s, CachedBid bid) {
        cache.put(buildKey(g, s), bid);
        LorlevikInternalLog.d(TAG, "BidLiftCache set g: %s, s: %s, p: %s", g, s,
                getPrice(CachedBid.responseOf(bid)));
    }


    // The cached bid is removed only when it matches the price point.
    public CachedBid getAndRemove(String g, String s, String pricePoint) {
        // A miss or an empty creative list returns null without recording any event, because
        // recordEvent needs a first creative to log.
        CachedBid cachedBid = cache.get(buildKey(g, s));
        // check not null
        if (cachedBid == null || CachedBid.responseOf(cachedBid).getCreatives().size() < 1) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item "
                    + "g: %s, s: %s, pp: %s", g, s, pricePoint);
            return null;
        }

        // Recorded for every lookup that reaches a usable bid, before the price checks decide the
        // outcome.
        recordEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_LINE_ITEM,
                g, s, cachedBid, null, pricePoint);

        Creative creative = CachedBid.responseOf(cachedBid).getCreatives().get(0);
        // parsePrice needs exactly one underscore: "pp_250" gives 250.0, while "250" or "a_b_250"
        // give null and end the lookup with INVALID_PRICE_POINT.
        Double parsedPricePoint = PriceParser.parsePrice(pricePoint);
        // price point がパースできなかった
        if (parsedPricePoint == null) {
            // Each failing check below returns null but leaves the bid in the map, so a later call
            // with a lower price point can still take it.
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item "
                    + "g: %s, s: %s, pp: %s", g, s, pricePoint);
            recordEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM,
                    g, s, cachedBid, CacheErrorCode.INVALID_PRICE_POINT, pricePoint);
            return null;
        }
        // responce に price が存在しなかった
        String priceStr = creative.getParams().get("price");
        if (priceStr == null) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item "
                    + "g: %s, s: %s, pp: %s", g, s, pricePoint);
            recordEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM,
                    g, s, cachedBid, CacheErrorCode.NOT_FOUNT_PRICE, pricePoint);
            return null;
        }

        // With price point "pp_250", a price of "300" or "250" passes, while "200" returns null
        // with BELOW_PRICE_POINT. A non-numeric price is reported as NOT_FOUNT_PRICE, the same
        // code as a missing one.
        try {
            // price point より price が下回っている
            Double price = Double.valueOf(priceStr);
            if (price < parsedPricePoint) {
                LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item "
                        + "g: %s, s: %s, pp: %s", g, s, pricePoint);
                recordEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM,
                        g, s, cachedBid, CacheErrorCode.BELOW_PRICE_POINT, pricePoint);
                return null;
            }
        } catch (NumberFormatException e) {
            // price のパースに失敗した
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item "
                    + "g: %s, s: %s, pp: %s", g, s, pricePoint);
            recordEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM,
                    g, s, cachedBid, CacheErrorCode.NOT_FOUNT_PRICE, pricePoint);
            return null;
        }

        // clear cache data from map
        cache.remove(buildKey(g, s));
        // The match event is recorded after the removal, so the bid returned here can no longer be
        // taken by another lookup.
        recordEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_MATCH_LINE_ITEM,
                g, s, cachedBid, null, pricePoint);
        return cachedBid;
    }

    /**
     * Joins the two ids with an underscore; cacheBid and getAndRemove both key through here, so
     * their keys agree.
     */
    private String buildKey(String g, String s) {
        return g + "_" + s;
    }

    /**
     * Builds one event for the bid's first creative and puts the price point in the extra info; a
     * null bid or one with no creatives records nothing, and a non-null eventType becomes the
     * numeric error code.
     */
    public void recordEvent(FullscreenVideoLogEventBuilder.Event event,
                             String publisherId, String placementId,
                             CachedBid cachedBid, CacheErrorCode eventType, String pricePoint) {

        if (cachedBid == null || CachedBid.responseOf(cachedBid).getCreatives().size() == 0) {
            //no record
            return;
        }

        FullscreenVideoLogEventBuilder logEventBuilder =
                new FullscreenVideoLogEventBuilder(endpointType, event)
                        .setMediaId(new MediaId(publisherId, placementId))
                        .setAdInfo(cachedBid.getAdInfo()).setExtraInfo(pricePoint)
                        .setCreative(CachedBid.responseOf(cachedBid).getCreatives().get(0))
                        .setDataProvider(dataProvider);

        logEventBuilder.setLatencyManager(LatencyManager.getInstance());

        if (eventType != null) {
            logEventBuilder.setErrorCode(CacheErrorCode.getErrorCode(eventType));
        }

        LogEvent logEvent = logEventBuilder.build();

        // The event goes to logcat first, only in debug mode, and then to the recorder.
        logDebug(logEvent);
        eventRecorder.addEvent(logEvent);
    }

    /**
     * Prints only when the settings given to the first getInstance call have debug mode on.
     */
    private void logDebug(LogEvent logEvent) {
        if (!settings.isDebugMode()) {
            return;
        }
        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }



}
