/*
 * Plays the ads host against every adapter class and also provides the helpers the other adapter
 * tests share. create builds an adapter by reflection, request supplies a MediationAdRequest with
 * a chosen child-directed tag, withBrowser registers a fake https browser, and runUntil pumps the
 * main looper until a condition holds. Every listener class extends Recorder, which keeps the
 * ordered event list the tests assert on and prints each event. requestEachAdapter only prints
 * results and asserts nothing.
 */
package jp.lorlevik.mediation.gma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the ads host's part: creates each adapter by class name, requests an ad with a server
 * parameter, and prints what the listener receives. Run it with
 * mvn -B test -Dtest=MediationHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MediationHostExample {
    /**
     * Ends with a dot so a simple class name can be appended directly.
     */
    static final String PACKAGE = "jp.lorlevik.mediation.gma.";

    @Test
    public void requestEachAdapter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row holds a class name and its server parameter; the Optimizer and Starter banners
        // take three ids.
        for (String[] banner : new String[][]{
                {"LorlevikMediationBannerAdAdapter", "1000000001,1000000002"},
                {"LorlevikMediationBannerAdAdapterOptimizer", "1000000001,1000000002,1000000003"},
                {"LorlevikMediationBannerAdAdapterStarter", "1000000001,1000000002,1000000003"}}) {
            CustomEventBanner adapter = (CustomEventBanner) create(banner[0]);
            BannerListener listener = new BannerListener(banner[0]);
            adapter.requestBannerAd(activity, listener, banner[1], AdSize.BANNER, request(0), null);
            runUntil(() -> !listener.events.isEmpty());
            // The lifecycle calls run only after the load has reported, and the adapter is
            // destroyed before the next row starts.
            adapter.onPause();
            adapter.onResume();
            adapter.onDestroy();
        }
        for (String[] interstitial : new String[][]{
                {"LorlevikMediationInterstitialAdAdapter", "1000000001,1000000002"},
                {"LorlevikMediationInterstitialAdAdapterOptimizer", "1000000001,1000000002,pp_100"},
                {"LorlevikMediationInterstitialAdAdapterStarter", "1000000001,1000000002,pp_100"}}) {
            CustomEventInterstitial adapter = (CustomEventInterstitial) create(interstitial[0]);
            InterstitialListener listener = new InterstitialListener(interstitial[0]);
            adapter.requestInterstitialAd(activity, listener, interstitial[1], request(0), null);
            // The show is requested at once, so two events are awaited: one from the show and one
            // from the load.
            adapter.showInterstitial();
            runUntil(() -> listener.events.size() > 1);
            adapter.onDestroy();
        }
        for (String[] rewarded : new String[][]{
                {"LorlevikMediationRewardedVideoAdAdapter", "1000000001,1000000002"},
                {"LorlevikMediationRewardedVideoAdAdapterOptimizer", "1000000001,1000000002,pp_100"},
                {"LorlevikMediationRewardedVideoAdAdapterStarter", "1000000001,1000000002,pp_100"}}) {
            Adapter adapter = (Adapter) create(rewarded[0]);
            RewardedCallbacks callbacks = new RewardedCallbacks(rewarded[0]);
            Bundle server = new Bundle();
            server.putString("parameter", rewarded[1]);
            adapter.initialize(activity, callbacks, Collections.singletonList(new MediationConfiguration(AdFormat.REWARDED, server)));
            // Printed after initialize and before the load.
            System.out.println(rewarded[0] + ": version " + adapter.getVersionInfo() + ", SDK " + adapter.getSDKVersionInfo());
            adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, server, new Bundle(), false, 0, 0, null), callbacks);
            runUntil(() -> callbacks.events.size() > 1);
        }
    }

    /** Creates an adapter as the host does, by class name. */
    static Object create(String simpleName) throws Exception {
        // Needs a public no-argument constructor; an unknown name makes the test throw
        // ClassNotFoundException.
        return Class.forName(PACKAGE + simpleName).getDeclaredConstructor().newInstance();
    }

    /** Gives the device a browser (tests: the example's device has none). */
    static void withBrowser(Activity activity) {
        // No such app has to exist; the package manager only needs to resolve https VIEW intents
        // to some activity.
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        // addActivityIfNotPresent avoids adding a second entry when this helper runs more than
        // once.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Only the child-directed tag varies, and isTesting is always false. The tests pass 0, 1 or
     * -1.
     */
    static MediationAdRequest request(int childDirected) {
        return new MediationAdRequest() {
            @Override
            public int taggedForChildDirectedTreatment() {
                return childDirected;
            }

            @Override
            public boolean isTesting() {
                return false;
            }
        };
    }

    /** Runs the main looper until done holds (background tasks answer on it), for 20 s at most. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s of wall-clock time. On timeout runUntil returns quietly, leaving
        // the caller's assertion to catch the missing events.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main looper, and the sleep gives background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Records and prints what the host hears. */
    static class Recorder {
        final String name;
        /**
         * Events are kept in arrival order, which the tests compare against exact lists.
         */
        final List<String> events = new ArrayList<>();

        Recorder(String name) {
            this.name = name;
        }

        void record(String event) {
            events.add(event);
            System.out.println(name + ": " + event);
        }
    }

    /**
     * Extends InterstitialListener to share the failure, open, click, close and leave callbacks;
     * only onAdLoaded here takes a view.
     */
    static class BannerListener extends InterstitialListener implements CustomEventBannerListener {
        BannerListener(String name) {
            super(name);
        }

        @Override
        public void onAdLoaded(View view) {
            record("onAdLoaded");
        }
    }

    static class InterstitialListener extends Recorder implements CustomEventInterstitialListener {
        InterstitialListener(String name) {
            super(name);
        }

        @Override
        public void onAdLoaded() {
            record("onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            record("onAdFailedToLoad(" + errorCode + ")");
        }

        @Override
        public void onAdOpened() {
            record("onAdOpened");
        }

        @Override
        public void onAdClicked() {
            record("onAdClicked");
        }

        @Override
        public void onAdClosed() {
            record("onAdClosed");
        }

        @Override
        public void onAdLeftApplication() {
            record("onAdLeftApplication");
        }
    }

    /**
     * One object serves as both the initialization callback and the load callback, so
     * initialization and load events land in one list, in order.
     */
    static class RewardedCallbacks extends Recorder implements InitializationCompleteCallback,
            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> {
        RewardedCallbacks(String name) {
            super(name);
        }

        @Override
        public void onInitializationSucceeded() {
            record("onInitializationSucceeded");
        }

        @Override
        public void onInitializationFailed(String error) {
            record("onInitializationFailed(" + error + ")");
        }

        @Override
        public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
            record("onSuccess");
            // Returns no ad callback, so a loaded ad would have nowhere to report its later
            // events.
            return null;
        }

        @Override
        public void onFailure(String error) {
            record("onFailure(" + error + ")");
        }
    }
}
