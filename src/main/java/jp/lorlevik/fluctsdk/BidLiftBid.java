/*
 * Starts playback of a cached BidLift bid. It builds a FullscreenVideoController and sets its
 * fields directly: targeting, the bid's advertising info, LOADING state and the adapters made from
 * the bid's response. With no adapters the state goes back to NOT_LOADED and the listener hears
 * WRONG_CONFIGURATION; otherwise the first adapter is requested. The controller is returned in
 * both cases, and callers keep it for show.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.util.List;

import jp.lorlevik.fluctsdk.internal.adsettings.FullscreenVideoController;
import jp.lorlevik.fluctsdk.internal.fullscreen.params.CreativeEntry;
import jp.lorlevik.fluctsdk.internal.fullscreenvideo.BidLiftCache;
import jp.lorlevik.fluctsdk.internal.loader.UrlAdRequestFactory;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * Plays a BidLift bid: the fullscreen engine (FullscreenVideoController) runs the waterfall of the
 * bid's creatives, as it would that of a settings response, and reports to the listener.
 */
final class BidLiftBid {
    /**
     * Private constructor, since only the static play is meant to be used.
     */
    private BidLiftBid() {
    }

    static FullscreenVideoController play(Activity activity, BidLiftCache.CachedBid bid, String groupId, String unitId,
                                          FullscreenVideoSettings settings, LorlevikAdRequestTargeting targeting,
                                          LogEventDataProvider dataProvider, LogEventRecorder recorder,
                                          UrlAdRequestFactory factory, List<CreativeEntry> entries,
                                          FullscreenVideoController.Listener listener) {
        FullscreenVideoController controller = new FullscreenVideoController(groupId, unitId, settings, dataProvider,
                recorder, factory, entries);
        // The listener and activity are set before the state change and the adapter request, so
        // any report from requestAdapter finds them in place.
        controller.setListener(listener);
        controller.attach(activity);
        controller.targeting = targeting;
        controller.advertisingInfo = bid.getAdInfo();
        controller.state = FullscreenVideoController.State.LOADING;
        controller.adapters = controller.createAdapters(bid.getResponse());
        if (controller.adapters.isEmpty()) {
            controller.state = FullscreenVideoController.State.NOT_LOADED;
            listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
        } else {
            // The waterfall starts at index 0, the same index passed to requestAdapter.
            controller.adapterIndex = 0;
            controller.requestAdapter(controller.adapters, 0);
        }
        return controller;
    }
}
