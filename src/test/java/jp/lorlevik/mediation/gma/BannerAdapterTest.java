/*
 * Robolectric tests of the three banner custom-event adapters, driven the way the ads host drives
 * them and created by class name through MediationHostExample. Each case passes a server parameter
 * of comma-separated ids and checks the single error code the listener hears, using the host's
 * codes 0 for internal error and 1 for invalid request. Requests that fail on the parameter itself
 * report at once, while the others need runUntil to pump the main looper.
 */
package jp.lorlevik.mediation.gma;

import static jp.lorlevik.mediation.gma.MediationHostExample.create;
import static jp.lorlevik.mediation.gma.MediationHostExample.request;
import static jp.lorlevik.mediation.gma.MediationHostExample.runUntil;
import static jp.lorlevik.mediation.gma.MediationHostExample.withBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BannerAdapterTest {

    /** The ad server is unreachable and the device has no advertising ID: each load ends in the SDK's failure. */
    @Test
    public void eachBannerAdapterReportsItsFailedLoadWithTheMappedCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fake browser is registered before the loads, so the device can resolve https links.
        withBrowser(activity);
        // Each row holds the adapter class, its server parameter and the one listener event
        // expected.
        String[][] cases = {
                // no advertising ID: ADVERTISING_ID_UNAVAILABLE, an invalid request
                {"LorlevikMediationBannerAdAdapter", "1000000001,1000000002", "onAdFailedToLoad(1)"},
                // both bids fail: SERVER_ERROR, an internal error
                {"LorlevikMediationBannerAdAdapterOptimizer", "1000000001,1000000002,1000000003", "onAdFailedToLoad(0)"},
                // the bid fails, then the low unit's banner: no advertising ID
                {"LorlevikMediationBannerAdAdapterStarter", "1000000001,1000000002,1000000003", "onAdFailedToLoad(1)"}};
        for (String[] c : cases) {
            CustomEventBanner adapter = (CustomEventBanner) create(c[0]);
            MediationHostExample.BannerListener listener = new MediationHostExample.BannerListener(c[0]);
            adapter.requestBannerAd(activity, listener, c[1], AdSize.BANNER, request(0), null);
            // The failure arrives through the main looper after background work, so the test waits
            // for the first event.
            runUntil(() -> !listener.events.isEmpty());
            // The adapter name is used as the assertion message, so a failing row names itself.
            assertEquals(c[0], Collections.singletonList(c[2]), listener.events);
            adapter.onDestroy();
        }
    }

    @Test
    public void aMalformedServerParameterIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomEventBanner plain = (CustomEventBanner) create("LorlevikMediationBannerAdAdapter");
        MediationHostExample.BannerListener listener = new MediationHostExample.BannerListener("plain");
        // The trailing comma leaves the unit part empty, and the plain adapter throws instead of
        // calling the listener.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () ->
                plain.requestBannerAd(activity, listener, "1000000001,", AdSize.BANNER, request(0), null));
        assertEquals("UnitId is not contained.", e.getMessage());

        CustomEventBanner starter = (CustomEventBanner) create("LorlevikMediationBannerAdAdapterStarter");
        // Two ids are too few for the Starter, which reports code 1 through the listener before
        // returning. The listener holds no earlier event, because the plain adapter threw before
        // it could record anything.
        starter.requestBannerAd(activity, listener, "1000000001,1000000002", AdSize.BANNER, request(0), null);
        assertEquals(Collections.singletonList("onAdFailedToLoad(1)"), listener.events);
    }

    @Test
    public void aBannerAdapterWithoutServerParameterReportsAFailedLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String name : new String[]{"LorlevikMediationBannerAdAdapterOptimizer", "LorlevikMediationBannerAdAdapterStarter"}) {
            CustomEventBanner adapter = (CustomEventBanner) create(name);
            MediationHostExample.BannerListener listener = new MediationHostExample.BannerListener(name);
            // A null parameter is reported as an invalid request right away, so no runUntil is
            // needed.
            adapter.requestBannerAd(activity, listener, null, AdSize.BANNER, request(0), null);
            assertEquals(name, Collections.singletonList("onAdFailedToLoad(1)"), listener.events);
        }
    }
}
