package jp.lorlevik.mediation.gma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the ads host's part: creates each adapter by class name, requests an ad with a server
 * parameter, and prints what the listener receives. Run it with
 * mvn -B test -Dtest=MediationHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MediationHostExample {
    static final String PACKAGE = "jp.lorlevik.mediation.gma.";

    @Test
    public void requestEachAdapter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String[] banner : new String[][]{
                {"LorlevikMediationBannerAdAdapter", "1000000001,1000000002"},
                {"LorlevikMediationBannerAdAdapterOptimizer", "1000000001,1000000002,1000000003"},
                {"LorlevikMediationBannerAdAdapterStarter", "1000000001,1000000002,1000000003"}}) {
            CustomEventBanner adapter = (CustomEventBanner) create(banner[0]);
            BannerListener listener = new BannerListener(banner[0]);
            adapter.requestBannerAd(activity, listener, banner[1], AdSize.BANNER, request(0), null);
            runUntil(() -> !listener.events.isEmpty());
            adapter.onPause();
            adapter.onResume();
            adapter.onDestroy();
        }
    }

    /** Creates an adapter as the host does, by class name. */
    static Object create(String simpleName) throws Exception {
        return Class.forName(PACKAGE + simpleName).getDeclaredConstructor().newInstance();
    }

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
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Records and prints what the host's banner listener receives. */
    static class BannerListener implements CustomEventBannerListener {
        final String name;
        final List<String> events = new ArrayList<>();

        BannerListener(String name) {
            this.name = name;
        }

        void record(String event) {
            events.add(event);
            System.out.println(name + ": " + event);
        }

        @Override
        public void onAdLoaded(View view) {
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
}
