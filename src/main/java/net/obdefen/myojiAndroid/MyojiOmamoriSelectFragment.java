/*
 * Combines design selection and purchase for surname omamori on one screen. Tapping a design
 * stores the surname and design number in fields and asks for confirmation, and purchase() then
 * starts the billing flow for SKU_OMAMORI. UpdateListener consumes matching purchases. After a
 * successful consume, a dialog's OK opens MyojiOmamoriCreatedFragment with the stored values. The
 * surname comes first from the arguments and then from the text box, and omamoriId survives
 * recreation through saved instance state. The billing manager lives from onCreate until
 * onDestroy.
 */
package net.obdefen.myojiAndroid;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.List;

import net.obdefen.util.billing.BillingManager;

/**
 * 名字御守の選択。名字を入れて図柄を選び、購入（消費型）が済むと MyojiOmamoriCreatedFragment で作成する。
 */
public class MyojiOmamoriSelectFragment extends Fragment {

	/**
	 * The surname argument only prefills the text box.
	 */
	private static final String ARG_PARAM1 = "myojiKanji";

	/**
	 * Product id used to start the purchase flow, to match purchases, and as productId for the
	 * created screen.
	 */
	static final String SKU_OMAMORI = "00220";
	/**
	 * Number of design rows and of myoji_img_NN.png assets, numbered from 1.
	 */
	static final int OMAMORI_COUNT = 8;
	static final int REQUEST_CODE = 1;

	/**
	 * The selection is kept in these fields because showCreated reads them only after the
	 * asynchronous purchase and consume callbacks, long after the tap.
	 */
	private String myojiKanji = "";
	private int omamoriId = 1;

	/**
	 * Shown while a consume is running and dismissed when its result arrives.
	 */
	private ProgressDialog progressDialog;
	private BillingManager mBillingManager;

	private class UpdateListener implements BillingManager.BillingUpdatesListener {

		@Override
		public void onBillingClientSetupFinished() {
		}

		@Override
		public void onConsumeFinished(String token, int result) {
			// The dialog is dismissed first, so it also closes when consumption fails or the
			// fragment is detached.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// 0 = billing response OK
			if (result != 0 || getActivity() == null) {
				return;
			}
			// The dialog is not cancelable, so OK, which opens the created screen, is the only way
			// on.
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
			for (Purchase purchase : purchases) {
				// Only the first SKU of a purchase is compared. Each match gets its own progress
				// dialog and consume request.
				if (SKU_OMAMORI.equals(purchase.getSkus().get(0)) && getActivity() != null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setTitle("通信中");
					progressDialog.setMessage("データ取得中・・・");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					// The consume result returns to onConsumeFinished. Consuming lets the same
					// product be bought again.
					mBillingManager.consumeAsync(purchase.getPurchaseToken());
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().getString(ARG_PARAM1) != null) {
			myojiKanji = getArguments().getString(ARG_PARAM1);
		}
		// Restores the last tapped design, defaulting to 1. myojiKanji is not saved, so after
		// recreation it is the argument value until a design is tapped again.
		if (savedInstanceState != null) {
			omamoriId = savedInstanceState.getInt("omamoriId", 1);
		}
		mBillingManager = new BillingManager(getActivity(), new UpdateListener());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same key onCreate reads back.
		outState.putInt("omamoriId", omamoriId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.myoji_omamori_select, container, false);

		final EditText myojiText = (EditText) v.findViewById(R.id.myojiKanjiEditText);
		// Prefills the box with the surname from the arguments, or with an empty string.
		myojiText.setText(myojiKanji);

		LinearLayout omamoriLayout = (LinearLayout) v.findViewById(R.id.linearLayout1);
		// Designs 1 to 8 map to assets myoji_omamori/myoji_img_01.png through _08.png. The row
		// layout is shared with the kamon selection screen.
		for (int i = 1; i <= OMAMORI_COUNT; i++) {
			View item = inflater.inflate(R.layout.kamon_omamori_select_list, omamoriLayout, false);
			ImageView omamoriImage = (ImageView) item.findViewById(R.id.omamoriImageView);
			try {
				InputStream is = getResources().getAssets().open("myoji_omamori/myoji_img_" + String.format("%02d", i) + ".png");
				omamoriImage.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			} catch (Exception e) {
			}

			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					// Both values are stored before the confirm dialog. Cancelling leaves them
					// changed, and purchase callbacks later read whatever was stored last.
					myojiKanji = myojiText.getText().toString();
					omamoriId = position;
					new AlertDialog.Builder(getActivity())
							.setTitle("名字御守を作成")
							.setMessage("名字御守を作成しますか？")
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
			omamoriLayout.addView(item);
		}
		return v;
	}

	private void purchase() {
		// Android 9 以下は保存にストレージの権限が要る
		if (Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Asks for the permission and returns without starting the purchase flow on this tap.
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
			return;
		}
		mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");
	}

	/**
	 * Unlike the kamon version, no kamonId is passed, only the surname, the design number and the
	 * product id.
	 */
	private void showCreated() {
		Bundle args = new Bundle();
		args.putString("myojiKanji", myojiKanji);
		args.putInt("omamoriId", omamoriId);
		args.putString("productId", SKU_OMAMORI);
		Fragment fragment = new MyojiOmamoriCreatedFragment();
		fragment.setArguments(args);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, fragment, "MyojiOmamoriCreatedFragment");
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
			WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
			// Hides the activity's apps WebView while this screen is shown.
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
			actionBar.setTitle("名字御守を作る");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Releases the billing connection created in onCreate.
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
		super.onDestroy();
	}
}
