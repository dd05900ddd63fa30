/*
 * Robolectric tests of the interstitial and rewarded adapters loading against an unreachable ad
 * server. The interstitial cases call showInterstitial right after the request, so each expects
 * two failure events, one from the show and one from the load, in an order that depends on the
 * adapter. The rewarded cases call initialize and then loadRewardedAd with the same server Bundle,
 * and expect a successful initialization followed by a failure message. The last three tests cover
 * a missing parameter and a non-Activity context, which fail without any waiting.
 */
package jp.lorlevik.mediation.gma;

import static jp.lorlevik.mediation.gma.MediationHostExample.create;
import static jp.lorlevik.mediation.gma.MediationHostExample.request;
import static jp.lorlevik.mediation.gma.MediationHostExample.runUntil;
import static jp.lorlevik.mediation.gma.MediationHostExample.withBrowser;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The ad server is unreachable: each load ends in the SDK's failure. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAdapterTest {

    @Test
    public void eachInterstitialAdapterIsNotReadyBeforeItsLoadAndReportsItsFailedLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        withBrowser(activity);
        // Columns are the adapter, the server parameter, and the first and second onAdFailedToLoad
        // codes. The host's codes used here are 1 for invalid request, 2 for network error and 3
        // for no fill.
        String[][] cases = {
                // show: NOT_READY, an invalid request; load: NOT_CONNECTED_TO_INTERNET, a network error
                {"LorlevikMediationInterstitialAdAdapter", "1000000001,1000000002", "1", "2"},
                // load: no bid cached for the price point, no fill (reported before the show)
                {"LorlevikMediationInterstitialAdAdapterOptimizer", "1000000001,1000000002,pp_100", "3", "1"},
                {"LorlevikMediationInterstitialAdAdapterStarter", "1000000001,1000000002,pp_100", "1", "2"}};
        for (String[] c : cases) {
            CustomEventInterstitial adapter = (CustomEventInterstitial) create(c[0]);
            MediationHostExample.InterstitialListener listener = new MediationHostExample.InterstitialListener(c[0]);
            adapter.requestInterstitialAd(activity, listener, c[1], request(0), null);
            // This runs before the load can finish, so the adapter is not ready and the show
            // itself fails.
            adapter.showInterstitial();
            // Waits for both events; if the wait times out, fewer than two are recorded and the
            // assertion below fails.
            runUntil(() -> listener.events.size() > 1);
            assertEquals(c[0], Arrays.asList("onAdFailedToLoad(" + c[2] + ")", "onAdFailedToLoad(" + c[3] + ")"),
                    listener.events);
            adapter.onDestroy();
        }
    }

    @Test
    public void eachRewardedAdapterInitializesAndReportsItsFailedLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        withBrowser(activity);
        String[][] cases = {
                {"LorlevikMediationRewardedVideoAdAdapter", "1000000001,1000000002", "Failed to load."},
                {"LorlevikMediationRewardedVideoAdAdapterOptimizer", "1000000001,1000000002,pp_100",
                        "No cached bid reaches the price point pp_100"},
                {"LorlevikMediationRewardedVideoAdAdapterStarter", "1000000001,1000000002,pp_100",
                        "Not connected to the internet"}};
        for (String[] c : cases) {
            Adapter adapter = (Adapter) create(c[0]);
            MediationHostExample.RewardedCallbacks callbacks = new MediationHostExample.RewardedCallbacks(c[0]);
            Bundle server = new Bundle();
            // The adapters read their ids from this key. An empty Bundle makes initialization
            // fail, as the later test shows.
            server.putString("parameter", c[1]);
            adapter.initialize(activity, callbacks,
                    Collections.singletonList(new MediationConfiguration(AdFormat.REWARDED, server)));
            // The load gets the same server Bundle and an Activity context; an application context
            // fails instead, as the last test shows.
            adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, server, new Bundle(), false, 0, 0, null),
                    callbacks);
            runUntil(() -> callbacks.events.size() > 1);
            // The failure text differs per adapter: the Optimizer finds no cached bid for pp_100,
            // and the Starter sees no connection.
            assertEquals(c[0], Arrays.asList("onInitializationSucceeded", "onFailure(" + c[2] + ")"), callbacks.events);
        }
    }

    @Test
    public void anInterstitialAdapterWithoutServerParameterReportsAFailedLoad() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String name : new String[]{"LorlevikMediationInterstitialAdAdapterOptimizer",
                "LorlevikMediationInterstitialAdAdapterStarter"}) {
            CustomEventInterstitial adapter = (CustomEventInterstitial) create(name);
            MediationHostExample.InterstitialListener listener = new MediationHostExample.InterstitialListener(name);
            // A null parameter makes both adapters fail synchronously with code 1, invalid
            // request.
            adapter.requestInterstitialAd(activity, listener, null, request(0), null);
            assertEquals(name, Collections.singletonList("onAdFailedToLoad(1)"), listener.events);
        }
    }

    @Test
    public void theRewardedAdapterFailsItsInitializationWithoutParameter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Adapter adapter = (Adapter) create("LorlevikMediationRewardedVideoAdAdapter");
        MediationHostExample.RewardedCallbacks callbacks = new MediationHostExample.RewardedCallbacks("rewarded");
        // An empty server Bundle has no parameter, so initialization fails at once and no load is
        // attempted.
        adapter.initialize(activity, callbacks,
                Collections.singletonList(new MediationConfiguration(AdFormat.REWARDED, new Bundle())));
        assertEquals(Collections.singletonList("onInitializationFailed(Invalid parameters)"), callbacks.events);
    }

    @Test
    public void theRewardedAdapterFailsALoadWithoutActivity() throws Exception {
        Adapter adapter = (Adapter) create("LorlevikMediationRewardedVideoAdAdapter");
        MediationHostExample.RewardedCallbacks callbacks = new MediationHostExample.RewardedCallbacks("rewarded");
        Bundle server = new Bundle();
        server.putString("parameter", "1000000001,1000000002");
        // Passing the application instead of an Activity makes the load fail before any network
        // work, so no waiting is needed.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(RuntimeEnvironment.getApplication(), server,
                new Bundle(), false, 0, 0, null), callbacks);
        assertEquals(Collections.singletonList("onFailure(Requires an Activity context to load)"), callbacks.events);
    }
}
