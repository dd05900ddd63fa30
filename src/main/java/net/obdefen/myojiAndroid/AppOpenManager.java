/*
 * Registers for the lifecycle callbacks of every activity and starts loading one app-open ad as
 * soon as it is built. It counts started activities, and when the count rises from zero it shows
 * the cached ad. After the ad is dismissed it clears it and loads another. Users whose isPremium
 * is "1" are never shown one.
 */
package net.obdefen.myojiAndroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * App-open ads: one is fetched at start, and shown when the app comes to the front again
 * (none for premium users).
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
	private final MyojiAndroidApplication application;
	private AppOpenAd appOpenAd;
	/**
	 * Set once the ad is on screen and cleared on dismissal, so no second show starts over it.
	 */
	private boolean isShowingAd = false;
	/**
	 * Started minus stopped activities. Zero means the app has nothing in the foreground.
	 */
	private int startedActivities = 0;

	public AppOpenManager(MyojiAndroidApplication application) {
		this.application = application;
		// Registering before the first load means the first activity start is already seen. That
		// start usually finds no ad yet and only triggers another load.
		application.registerActivityLifecycleCallbacks(this);
		fetchAd();
	}

	private void fetchAd() {
		// Loading is asynchronous and only success is handled. After a failure appOpenAd stays
		// null, and the next return to the foreground tries again.
		AppOpenAd.load(application, "YOUR_APP_OPEN_AD_UNIT_ID", new AdRequest.Builder().build(),
				new AppOpenAd.AppOpenAdLoadCallback() {
					@Override
					public void onAdLoaded(AppOpenAd ad) {
						appOpenAd = ad;
					}
				});
	}

	private void showAdIfAvailable(Activity activity) {
		// isPremium is compared as text, so it must not be null here.
		if (isShowingAd || application.isPremium.equals("1")) {
			return;
		}
		// With nothing ready, a load starts and this return to the foreground passes with no ad.
		// The loaded ad waits for the next one.
		if (appOpenAd == null) {
			fetchAd();
			return;
		}
		appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				isShowingAd = true;
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				// The shown ad is dropped so it is not shown twice, and a fresh one is loaded for
				// the next time.
				appOpenAd = null;
				isShowingAd = false;
				fetchAd();
			}
		});
		appOpenAd.show(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The comparison uses the value before the increment. Going from 0 to 1 shows the ad.
		// Switching activities starts the new one before the old one stops, so the count goes 1 to
		// 2 to 1 and nothing is shown.
		if (startedActivities++ == 0) {
			showAdIfAvailable(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
