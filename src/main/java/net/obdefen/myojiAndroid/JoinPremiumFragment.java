/*
 * Lists six membership plans as buttons and starts a Google Play purchase for the tapped plan, but
 * only for a logged-in user once billing setup has finished. Without a login, a dialog sends the
 * user to the login or registration screen. The billing listener sets premium flags for each
 * reported purchase whose first SKU matches a plan. Only after a flow started here does it also
 * post each match to the server and show a completion or failure dialog. purchaseStarted links
 * buy() to that listener, and isBillingManagerActive holds buy() back until setup is done.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.billing.BillingManager;

/**
 * プレミアム・Pro会員の案内と購入（Google Play）。
 * 会員フラグはストアが購入済みと報告したものだけを立てる。
 */
public class JoinPremiumFragment extends Fragment {

	// 画面タイトル・説明文・プラン（SKU、ボタン表示、商品タイプ）
	String title = "プレミアム・Pro会員登録";
	String message = "プレミアム会員になると、アプリ内の広告が表示されなくなります。また、有名人の「マイ削除」、"
			+ "家系図での51人以上の人物登録・イベント追加・家紋の登録などがご利用いただけます。\n"
			+ "Pro会員は、プレミアム会員の機能に加えて、家系図の人物の旧姓2・実際の続柄・戒名・享年・太字表示がご利用いただけます。\n\n"
			+ "ご登録にはログインが必要です。お支払いはGoogle Playで行います。";
	/**
	 * Each row is {SKU, button label, product type}. Monthly and yearly plans are "subs", 3-year
	 * plans are "inapp", and plan[2] goes to initiatePurchaseFlow.
	 */
	String[][] plans = {
			{PreferenceFragment.SKU_PREMIUM_MONTH, "プレミアム会員（1ヶ月）", "subs"},
			{PreferenceFragment.SKU_PREMIUM_YEAR, "プレミアム会員（1年）", "subs"},
			{PreferenceFragment.SKU_PREMIUM_3YEAR, "プレミアム会員（3年）", "inapp"},
			{PreferenceFragment.SKU_PREMIUM_PRO_MONTH, "Pro会員（1ヶ月）", "subs"},
			{PreferenceFragment.SKU_PREMIUM_PRO_YEAR, "Pro会員（1年）", "subs"},
			{PreferenceFragment.SKU_PREMIUM_PRO_3YEAR, "Pro会員（3年）", "inapp"}
	};

	private BillingManager mBillingManager;
	/**
	 * This becomes true only through the setup callback; until then buy() shows a connection
	 * error.
	 */
	boolean isBillingManagerActive = false;
	// 購入フローを開始したか（その結果だけをダイアログで知らせる）
	boolean purchaseStarted = false;

	public JoinPremiumFragment() {
		// Required empty public constructor
	}

	private class UpdateListener implements BillingManager.BillingUpdatesListener {
		@Override
		public void onBillingClientSetupFinished() {
			isBillingManagerActive = true;
		}

		@Override
		public void onConsumeFinished(String token, int result) {
		}

		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {
			// The callback can arrive after the fragment is detached, and without an activity
			// there is neither an application nor a dialog context.
			if (getActivity() == null) {
				return;
			}
			MyojiAndroidApplication app = (MyojiAndroidApplication) getActivity().getApplication();
			boolean purchased = false;
			for (Purchase purchase : purchases) {
				// Only the first SKU of each purchase is compared, and purchases whose SKU is in
				// no plan are ignored.
				String sku = purchase.getSkus().get(0);
				for (String[] plan : plans) {
					if (!plan[0].equals(sku)) {
						continue;
					}
					// Flags are set even for purchases reported outside a purchase flow, so
					// memberships already owned are applied on open.
					PreferenceFragment.setPremiumFlags(app, sku);
					purchased = true;
					// 購入フローの結果だけをサーバーへ送る（開いたときの所有済みの報告は送らない）
					if (purchaseStarted) {
						sendPurchase(purchase);
					}
				}
			}
			if (!purchaseStarted) {
				return;
			}
			// The flag is cleared before the dialog, so a later update without a new flow stays
			// silent. If a flow returns no matching purchase (for example an empty list), the
			// failure dialog is shown.
			purchaseStarted = false;
			if (purchased) {
				new AlertDialog.Builder(getActivity()).setTitle("登録完了").setMessage("ご購入ありがとうございました。会員登録が完了しました。").setNeutralButton("OK", null).show();
			} else {
				new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("購入が完了しませんでした。").setNeutralButton("OK", null).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each fragment instance creates its own BillingManager here and releases it in onDestroy.
		mBillingManager = new BillingManager(getActivity(), new UpdateListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.join_premium, container, false);

		((TextView) v.findViewById(R.id.premiumMessageTextView)).setText(message);
		LinearLayout planLinearLayout = (LinearLayout) v.findViewById(R.id.premiumPlanLinearLayout);
		// The final loop variable is captured by each button's listener, so every button buys its
		// own row.
		for (final String[] plan : plans) {
			Button button = new Button(getActivity());
			button.setText(plan[1]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buy(plan);
				}
			});
			planLinearLayout.addView(button);
		}
		return v;
	}

	// 購入：ログイン済みでストアに接続できていれば購入フローを開始する
	void buy(String[] plan) {
		// Login counts as present only when both the stored email and the hashed password are
		// non-empty; the "" defaults cover missing keys.
		SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		if (prefs.getString(getText(R.string.email).toString(), "").length() == 0
				|| prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage("ご登録にはログインが必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
					.setPositiveButton("ログイン画面へ", new NoLoginListener())
					.setNeutralButton("新規登録", new NoLoginListener())
					.setNegativeButton("キャンセル", null)
					.show();
			return;
		}
		if (!isBillingManagerActive) {
			new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("Google Playに接続できませんでした。しばらくしてから再度お試しください。").setNeutralButton("OK", null).show();
			return;
		}
		// Set before launching so that the next purchase update is treated as this flow's result.
		purchaseStarted = true;
		mBillingManager.initiatePurchaseFlow(plan[0], plan[2]);
	}

	public class NoLoginListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isPremium", true);
			Fragment fragment;
			// The positive button opens PreferenceFragment with showLogin, and the neutral button
			// opens UserRegistFragment; both get isPremium=true. The negative button has a null
			// listener and never reaches this code.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				bundle.putBoolean("showLogin", true);
				fragment = new PreferenceFragment();
			} else {
				fragment = new UserRegistFragment();
			}
			fragment.setArguments(bundle);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// getId() is the container holding this fragment, so the new screen takes its place.
			ft.replace(getId(), fragment, fragment.getClass().getSimpleName());
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	// 購入情報をサーバーへ送る（応答は使わない）
	void sendPurchase(Purchase purchase) {
		SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		// The URL is built as scheme resource + server resource + the fixed path.
		final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/purchaseGooglePlay.htm";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
		params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
		params.add(new BasicNameValuePair("orderId", purchase.getOrderId()));
		params.add(new BasicNameValuePair("productId", purchase.getSkus().get(0)));
		params.add(new BasicNameValuePair("purchaseTime", Long.toString(purchase.getPurchaseTime())));
		// The raw purchase JSON and its signature are sent unchanged as signedData and signature.
		params.add(new BasicNameValuePair("signedData", purchase.getOriginalJson()));
		params.add(new BasicNameValuePair("signature", purchase.getSignature()));
		// The POST runs on the thread pool, off the main thread. Failures are only printed, and
		// the connection manager is shut down in every case.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					client.execute(post);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// This guards against the manager never having been created.
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
		super.onDestroy();
	}
}
