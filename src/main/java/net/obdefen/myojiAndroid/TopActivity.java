/*
 * The app's main activity. It sets up the layout and tabs, shows TopFragment on first creation
 * only, and shows the apps WebView when enabled. It rebuilds the banner AdView with a size
 * computed in code, and queries purchases once to set the premium flags. onResume hides the ad for
 * premium users and shows the login-failure dialog while the application flag is set.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import net.obdefen.util.billing.BillingManager;

/**
 * メイン画面：ホーム（TopFragment）と５つのタブ、アプリ紹介、バナー広告、オプションメニュー。起動時に購入済みのプランを会員フラグにする
 */
public class TopActivity extends TemplateActivity {

	private AdView adView;
	private BillingManager billingManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_activity);
		setup(R.id.realtabcontent, null);
		createTabs();

		// A restored activity already has its fragments back, so adding TopFragment here would
		// replace the restored screen.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment, new TopFragment(), "TopFragment")
					.commit();
		}

		MyojiAndroidApplication application = (MyojiAndroidApplication) getApplication();

		// アプリ紹介（設定で表示する場合のみ）
		WebView appsWebView = (WebView) findViewById(R.id.appsWebView);
		if (application.showAppsWebView) {
			appsWebView.loadUrl("file:///android_asset/html/app/apps.html");
			appsWebView.setWebViewClient(new WebViewClient() {
				// リンクは外部アプリで開く
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A null URL is consumed without any action.
					if (url == null) {
						return true;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Opens the link in another app as a new task instead of navigating inside the
					// WebView.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					return true;
				}
			});
		} else {
			appsWebView.setVisibility(View.GONE);
		}

		// 広告
		adView = (AdView) findViewById(R.id.adView);
		// The layout's AdView is swapped for one made in code, at the same index and with the same
		// id, because the ad size comes from getAdSize() at run time.
		ViewGroup parent = (ViewGroup) adView.getParent();
		int index = parent.indexOfChild(adView);
		parent.removeView(adView);
		adView = new AdView(this);
		adView.setId(R.id.adView);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		parent.addView(adView, index);
		// The ad is requested before the purchase check. Premium users see it hidden afterwards
		// rather than never loaded.
		adView.loadAd(new AdRequest.Builder().build());

		// 購入済みのプラン（設定画面の復元と同じ会員フラグ）。一度問い合わせたら終える
		billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
			public void onBillingClientSetupFinished() {
			}

			public void onConsumeFinished(String token, int result) {
			}

			public void onPurchasesUpdated(List<Purchase> purchases) {
				for (Purchase purchase : purchases) {
					// Each purchase's first SKU is passed to the same flag setter the settings
					// screen uses.
					PreferenceFragment.setPremiumFlags(application, purchase.getSkus().get(0));
				}
				if (application.isPremium.equals("1")) {
					adView.setVisibility(View.GONE);
				}
				// The manager is destroyed and cleared after the first result, so the purchase
				// query runs once per activity creation.
				billingManager.destroy();
				billingManager = null;
			}
		});
	}

	@Override
	public void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyojiAndroidApplication application = (MyojiAndroidApplication) getApplication();
		if (adView != null) {
			// Checked on every resume, so a premium flag set while away hides the ad on return.
			if (application.isPremium.equals("1")) {
				adView.setVisibility(View.GONE);
			}
			adView.resume();
		}

		// 保存されたログイン情報でログインできなかった場合は設定画面へ案内する（設定画面でログイン・ログアウトするまで）
		if (application.showLoginFailDialog) {
			new AlertDialog.Builder(this)
					.setTitle("ログイン")
					.setMessage("ログインできませんでした。設定画面からもう一度ログインしてください。")
					.setPositiveButton("設定画面", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Opens SetFragmentActivity and names the settings fragment to show
							// through the "fragment" extra.
							Intent i = new Intent(TopActivity.this, SetFragmentActivity.class);
							i.putExtra("fragment", PreferenceFragment.class.getName());
							startActivity(i);
						}
					})
					.setNegativeButton("キャンセル", null)
					.show();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) adView.destroy();
		// billingManager is still non-null here only if the purchase callback never ran.
		if (billingManager != null) billingManager.destroy();
		super.onDestroy();
	}
}
