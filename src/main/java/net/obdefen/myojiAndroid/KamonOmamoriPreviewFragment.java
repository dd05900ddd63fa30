/*
 * Shows the chosen kamon, the surname and one omamori design together, and sells the omamori as a
 * consumable in-app purchase before opening KamonOmamoriCreatedFragment. Arguments are read in
 * onCreate and the screen is built in onCreateView. The buy button leads through a confirm dialog
 * to purchase(). BillingManager reports purchases to UpdateListener, which consumes each matching
 * purchase. Once consumption succeeds, a dialog appears whose OK replaces this fragment with the
 * created screen. The billing manager lives from onCreate until onDestroy.
 */
package net.obdefen.myojiAndroid;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

/**
 * 家紋御守のプレビュー。購入（消費型）が済むと KamonOmamoriCreatedFragment で作成する。
 */
public class KamonOmamoriPreviewFragment extends Fragment {

	/**
	 * Argument keys; they match the keys KamonOmamoriSelectFragment puts into the bundle it passes
	 * here.
	 */
	private static final String ARG_PARAM1 = "kamonId";
	private static final String ARG_PARAM2 = "myojiKanji";
	private static final String ARG_PARAM3 = "omamoriId";

	/**
	 * Product id used for three things: starting the purchase flow, picking out matching purchases
	 * in onPurchasesUpdated, and passing on as productId to the created screen.
	 */
	static final String SKU_OMAMORI = "00210";
	/**
	 * The permission request goes through the activity, so its result is delivered to the activity
	 * rather than to this fragment.
	 */
	static final int REQUEST_CODE = 1;

	/**
	 * Defaults stay in place only when the fragment has no arguments bundle at all.
	 */
	private String kamonId = "0";
	private String myojiKanji = "";
	private int omamoriId = 1;

	/**
	 * Created in onPurchasesUpdated and dismissed in onConsumeFinished, so it is visible while
	 * consumption is running.
	 */
	private ProgressDialog progressDialog;
	private BillingManager mBillingManager;

	/**
	 * An inner class so the callbacks can reach this fragment's fields, dialogs and showCreated().
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener {

		@Override
		public void onBillingClientSetupFinished() {
		}

		@Override
		public void onConsumeFinished(String token, int result) {
			// The dialog is dismissed before the result is checked, so it also closes when
			// consumption fails.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// 0 = billing response OK
			if (result != 0 || getActivity() == null) {
				return;
			}
			// The dialog is not cancelable, so OK is the only way on, and OK opens the created
			// screen.
			new AlertDialog.Builder(getActivity())
					.setTitle("完了")
					.setMessage("御守を購入しました。")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showCreated();
						}
					})
					.setCancelable(false)
					.show();
		}

		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {
			// Only the first SKU of each purchase is compared. A new progress dialog is created
			// for every matching purchase and replaces the field's reference.
			for (Purchase purchase : purchases) {
				if (SKU_OMAMORI.equals(purchase.getSkus().get(0)) && getActivity() != null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setTitle("通信中");
					progressDialog.setMessage("データ取得中・・・");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					// Consuming the purchase lets the consumable be bought again. The outcome
					// comes back asynchronously in onConsumeFinished.
					mBillingManager.consumeAsync(purchase.getPurchaseToken());
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			kamonId = getArguments().getString(ARG_PARAM1);
			myojiKanji = getArguments().getString(ARG_PARAM2);
			omamoriId = getArguments().getInt(ARG_PARAM3);
		}
		// The BillingManager is built here so it exists before the buy button can call purchase().
		// onDestroy releases it.
		mBillingManager = new BillingManager(getActivity(), new UpdateListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.kamon_omamori_preview, container, false);

		ImageView omamoriImageView = (ImageView) v.findViewById(R.id.omamoriImageView);
		try {
			// The asset name comes from the zero-padded design number, e.g. omamoriId 3 gives
			// omamori/img_03.png. Any failure is swallowed and leaves the image empty.
			InputStream is = getResources().getAssets().open("omamori/img_" + String.format("%02d", omamoriId) + ".png");
			omamoriImageView.setImageBitmap(BitmapFactory.decodeStream(is));
			is.close();
		} catch (Exception e) {
		}

		UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
		kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png");

		FontFitTextView myojiText = (FontFitTextView) v.findViewById(R.id.myojiTextView);
		// The surname is drawn with a font bundled in assets.
		myojiText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc"));
		myojiText.setText(myojiKanji);

		Button buyButton = (Button) v.findViewById(R.id.buyButton);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(getActivity())
						.setTitle("家紋御守を作成")
						.setMessage("家紋御守を作成しますか？")
						.setPositiveButton("作成する", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								purchase();
							}
						})
						.setNegativeButton("キャンセル", null)
						.show();
			}
		});
		return v;
	}

	private void purchase() {
		// Android 9 以下は保存にストレージの権限が要る
		if (Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// This call ends after asking for the permission and does not start the purchase flow.
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
			return;
		}
		// "inapp" marks a one-time product rather than a subscription.
		mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");
	}

	/**
	 * Passes the same three selection values plus the product id. The back stack entry lets Back
	 * return to this preview.
	 */
	private void showCreated() {
		Bundle args = new Bundle();
		args.putString("kamonId", kamonId);
		args.putString("myojiKanji", myojiKanji);
		args.putInt("omamoriId", omamoriId);
		args.putString("productId", SKU_OMAMORI);
		Fragment fragment = new KamonOmamoriCreatedFragment();
		fragment.setArguments(args);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, fragment, "KamonOmamoriCreatedFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Reports the class name as the analytics screen. Errors are only printed.
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Hides the activity's app-introduction WebView while this screen is shown.
			WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
			appsWebView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle("家紋御守プレビュー");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Releases the billing connection. The null check covers the case where onCreate did not
		// finish.
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
		super.onDestroy();
	}
}
