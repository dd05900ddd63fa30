/*
 * Builds the screen that previews one chosen omamori design, shows the chosen busho image and the
 * surname in a brush font, and sells the design as an in-app purchase. onCreate reads bushoId,
 * myojiKanji and omamoriId from the arguments, loads the font and creates a BillingManager with an
 * UpdateListener. The buy button leads, after a confirmation dialog and, below API 29, a storage
 * permission check, to initiatePurchaseFlow. UpdateListener then shows a spinner and consumes each
 * purchased omamori. A successful consume shows a completion dialog whose OK button, through
 * CompletedListener, replaces this fragment with SengokuOmamoriCreatedFragment using the same
 * three values.
 */
package net.obdefen.myojiAndroid;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

public class SengokuOmamoriPreviewFragment extends Fragment {

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "bushoId";
	/**
	 * These argument keys match the literal keys that SengokuOmamoriSelectFragment writes and that
	 * CompletedListener forwards.
	 */
	private static final String ARG_PARAM2 = "myojiKanji";
	private static final String ARG_PARAM3 = "omamoriId";

	/**
	 * Defaults to 1 when no arguments are given; it is formatted into the asset name, so 12 loads
	 * sengoku_omamori/busho_12.png.
	 */
	private int bushoId = 1;
	private int omamoriId;
	private String myojiKanji = "";
	Typeface tKaisho;

	private ProgressDialog progressDialog;

	/**
	 * Product id sent to initiatePurchaseFlow and compared with the first SKU of each purchase; it
	 * is also forwarded to the next fragment as productId.
	 */
	static final String SKU_OMAMORI = "00230";
	static final int RC_REQUEST = 10001;

	/**
	 * Request code passed with the storage permission request.
	 */
	static final int REQUEST_CODE = 1;

	private UpdateListener mUpdateListener;

	private BillingManager mBillingManager;

	/**
	 * Set to true by UpdateListener once the billing client reports that setup has finished.
	 */
	boolean isBillingManagerActive = false;

	private OnFragmentInteractionListener mListener;

	private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";

	/**
	 * Receives the BillingManager callbacks and drives the sequence from purchase to consume to
	 * completion dialog.
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener{

		@Override
		public void onBillingClientSetupFinished() {
			isBillingManagerActive = true;
		}

		@Override
		public void onConsumeFinished(String token, int result) {
			// Closes the spinner that onPurchasesUpdated opened before consumeAsync. On a non-zero
			// result it returns without any dialog, so the user stays on the preview.
			progressDialog.dismiss();
			// 0 = billing response OK
			if (result != 0) {
				return;
			}
			// Posts the dialog to the UI thread, whichever thread delivered the callback.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CompletedListener cl = new CompletedListener();
					// The dialog cannot be cancelled, so the OK button is the only way to leave
					// it, and OK is what moves on to the created screen.
					new AlertDialog.Builder(getActivity())
							.setTitle("完了")
							.setMessage("御守を購入しました。")
							.setNeutralButton("OK", cl)
							.setCancelable(false)
							.show().setCanceledOnTouchOutside(false);
				}
			});

		}

		@Override
		public void onPurchasesUpdated(List<Purchase> purchases){
			// Purchases in any state other than PURCHASED are skipped, so they are neither
			// consumed nor confirmed.
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					continue;
				}
				// Only the first SKU of a purchase is checked, and a purchase whose first SKU is a
				// different product is ignored.
				String sku = purchase.getSkus().get(0);
				switch (sku) {
					case SKU_OMAMORI:
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("データ取得中・・・");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(true);

						progressDialog.setCanceledOnTouchOutside(false);
						// The spinner is shown only while the fragment has an activity.
						// consumeAsync runs either way.
						if(getActivity() != null && !progressDialog.isShowing()) {
							progressDialog.show();
						}
						// Consuming lets the same product be bought again; the result arrives in
						// onConsumeFinished.
						mBillingManager.consumeAsync(purchase.getPurchaseToken());
						break;
				}
			}


		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the defaults stay: bushoId 1, myojiKanji empty, omamoriId 0.
		if (getArguments() != null) {
			bushoId = getArguments().getInt(ARG_PARAM1);
			myojiKanji = getArguments().getString(ARG_PARAM2);
			omamoriId = getArguments().getInt(ARG_PARAM3);
		}

		mUpdateListener = new UpdateListener();
		// Created here so it exists before any button tap; onDestroy releases it.
		mBillingManager = new BillingManager(getActivity(), mUpdateListener);
		// Loaded once and applied to the surname text in onCreateView.
		tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");

	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		// Stores the values under the same keys used for the arguments. myojiKanji is skipped when
		// null, because getString can return null.
		saveInstanceState.putInt(ARG_PARAM1, bushoId);
		if(myojiKanji != null) {
			saveInstanceState.putString(ARG_PARAM2, myojiKanji);
		}
		saveInstanceState.putInt(ARG_PARAM3, omamoriId);

		super.onSaveInstanceState(saveInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.sengoku_omamori_preview, container, false);

		ImageView omamoriImageView = (ImageView) v.findViewById(R.id.omamoriImageView);

		try {
			AssetManager as = getResources().getAssets();
			// For example, omamoriId 5 opens sengoku_omamori/sengoku_img_05_preview.png. Any
			// failure is swallowed and the image stays empty.
			InputStream is = as.open("sengoku_omamori/sengoku_img_" + String.format("%02d", omamoriId) + "_preview.png");

			Bitmap bitmap = BitmapFactory.decodeStream(is);

			// SoftReferenceを利用してBitmapを生成
			SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);

			// 画像を表示
			omamoriImageView.setImageBitmap(softRef.get());

			// 後片付け
			is.close();
		}catch(Exception e){
		}

		UrlImageView imageView = (UrlImageView)v.findViewById(R.id.kamonImageView);

		try {
			AssetManager as = getResources().getAssets();
			// The same busho asset that the select screen shows, for example busho_03.png for
			// bushoId 3.
			InputStream is = as.open("sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");

			Bitmap bitmap = BitmapFactory.decodeStream(is);

			// SoftReferenceを利用してBitmapを生成
			SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);

			// 画像を表示
			imageView.setImageBitmap(softRef.get());

			// 後片付け
			is.close();
		}catch(Exception e){
		}

		FontFitTextView myojiText = (FontFitTextView)v.findViewById(R.id.myojiTextView);

		myojiText.setTypeface(tKaisho);
		myojiText.setText(myojiKanji);

		ImageButton buyButton = (ImageButton)v.findViewById(R.id.omamoriImageButton);

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle("武将御守を作成")
						.setMessage("武将御守を作成しますか？(300円)")
						.setPositiveButton("作成する", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface mDialog, int whichButton) {

								// On API 29 and above the purchase starts at once. Below 29,
								// WRITE_EXTERNAL_STORAGE must already be granted before
								// initiatePurchaseFlow is called.
								if (Build.VERSION.SDK_INT >= 29) {
									mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");
								} else if (Build.VERSION.SDK_INT < 29) {
									//ストレージのパーミッションチェック
									if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
										mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");
									} else {
										//パーミッション権限がない場合、その理由を教える
										if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
											//設定画面に遷移してストレージ権限を許可してもらう
											new AlertDialog.Builder(getActivity())
													.setTitle("お知らせ")
													.setMessage("ストレージへのアクセスを許可してください")
													.setNegativeButton("キャンセル", null)
													.setPositiveButton("OK", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															Intent intent = new Intent();
															intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
															// A package: URI makes
															// ACTION_APPLICATION_DETAILS_SETTINGS open this
															// app's own details page.
															Uri uri = Uri.parse("package:" + getActivity().getPackageName());
															intent.setData(uri);
															startActivity(intent);
														}
													})
													.show();
										} else {
											//ダイアログのボタンがついたパーミッションリクエストを表示
											//ボタンを押した場合にonRequestPermissionsResultが呼び出される
											ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
										}
									}
								}
							}
						})
						.setNegativeButton("キャンセル", null).show();

			}
		});

		return v;
	}

	/**
	 * Handles the OK button of the completion dialog. It is the only step that moves from the
	 * preview to the created screen.
	 */
	public class CompletedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					// Passes on the same three values plus productId, and adds the replace to the
					// back stack so Back returns to this preview.
					FragmentTransaction fTrans = getFragmentManager().beginTransaction();
					Bundle args = new Bundle();
					args.putInt("bushoId", bushoId);
					args.putString("myojiKanji", myojiKanji);
					args.putInt("omamoriId", omamoriId);
					args.putString("productId", SKU_OMAMORI);

					Fragment fragment = new SengokuOmamoriCreatedFragment();
					fragment.setArguments(args);

					fTrans.replace(R.id.fragment, fragment, "SengokuOmamoriCreatedFragment");
					fTrans.addToBackStack(null);
					fTrans.commit();
					break;
			}
		}
	}


	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart(){
		super.onStart();

		try {
			FirebaseAnalytics mFaInstance = FirebaseAnalytics.getInstance(getActivity());

			// Reports the screen under the class's simple name, both as screen name and as class
			// override.
			mFaInstance.setCurrentScreen(getActivity(),  getClass().getSimpleName(), getClass().getSimpleName());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		try {
			// Hides the activity's WebView while this fragment is showing. A missing view or
			// activity is caught and printed.
			WebView webView = (WebView)getActivity().findViewById(R.id.appsWebView);
			webView.setVisibility(View.GONE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		try {
			WebView webView = (WebView)getActivity().findViewById(R.id.appsWebView);

		}catch(Exception e){
			e.printStackTrace();
		}

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Uses the framework action bar, which may be null; the resulting exception is caught
			// and printed.
			ActionBar ab = getActivity().getActionBar();
			ab.setTitle("武将御守プレビュー");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Releases the billing connection before the fragment is destroyed.
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
		super.onDestroy();
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);

	}
}
