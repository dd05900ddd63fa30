/*
 * Builds the screen where the user types a surname, picks one of fifteen busho and then taps one
 * of eight omamori designs to open SengokuOmamoriPreviewFragment. Both lists are built in
 * onCreateView from numbered asset images. Each busho row's click handler writes the bushoId field
 * and refreshes the large busho image and its label. Each design row's click handler reads bushoId
 * and the current EditText text at tap time and passes them, with the design number, as arguments.
 * A separate button opens OmamoriHistoryFragment.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;

import jp.sharakova.android.urlimageview.UrlImageView;

public class SengokuOmamoriSelectFragment extends Fragment {

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "myojiKanji";

	/**
	 * Starts empty and is filled from the arguments. It is only used to prefill the EditText; the
	 * value actually passed on is read from the field at tap time.
	 */
	private String myojiKanji = "";

	private ProgressDialog progressDialog;

	private OnFragmentInteractionListener mListener;

	/**
	 * A 1-based busho number, defaulting to the first entry. It is shared by the busho click
	 * handlers, which set it, and the design click handlers, which read it.
	 */
	private int bushoId = 1;

	String yuraiStr;

	String label;

	String selectId = "0";

	/**
	 * The order must follow the asset numbering: entry j-1 pairs with busho_NN.png for NN = j. The
	 * fifteen entries also set how many rows are built.
	 */
	String[] bushoNames = new String[]{"織田信長", "武田信玄", "上杉謙信", "徳川家康", "豊臣秀吉", "伊達政宗", "真田信繁", "黒田官兵衛", "直江兼続", "毛利元就", "島津貴久", "北条氏康", "大友宗麟", "長宗我部元親", "龍造寺隆信"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A missing or null argument leaves the empty default in place.
			if(getArguments().getString(ARG_PARAM1) != null) {
				myojiKanji = getArguments().getString(ARG_PARAM1);
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		if(myojiKanji != null) {
			saveInstanceState.putString(ARG_PARAM1, myojiKanji);
		}

		super.onSaveInstanceState(saveInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.sengoku_omamori_select, container, false);

		EditText myojiText = (EditText)v.findViewById(R.id.myojiKanjiEditText);

		if(myojiKanji != null && myojiKanji.length() != 0){
			myojiText.setText(myojiKanji);
		}
		myojiText.setOnKeyListener(new View.OnKeyListener() {

	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Enter on key down hides the keyboard and consumes the event. All other keys, and
	            // Enter on key up, return false so normal typing continues.
	            if(event.getAction() == KeyEvent.ACTION_DOWN){
	                if(keyCode == KeyEvent.KEYCODE_ENTER){
	                	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                    return true;
	                }
	            }

	            return false;
	        }
	    });


		// Rows are inflated with a null parent and then added by addView.
		LayoutInflater listInflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout bushoListLayout = (LinearLayout)v.findViewById(R.id.linearLayout2);


		// j runs from 1 through bushoNames.length inclusive, giving busho_01.png to busho_15.png
		// and indexes 0 to 14 into bushoNames.
		for(int j = 1 ; j <= bushoNames.length ; j ++){
			final View bushoListInflateLayout= listInflater.inflate(R.layout.sengoku_omamori_select_list, null);
			ImageView bushoImage = (ImageView) bushoListInflateLayout.findViewById(R.id.sengokuOmamoriImageView);

			// A final copy of j is needed so each row's listener keeps its own number.
			final int position = j;
			try {
				AssetManager as = getResources().getAssets();
				InputStream is = as.open("sengoku_omamori/busho_" + String.format("%02d", j) + ".png");
				Bitmap bitmap = BitmapFactory.decodeStream(is);

				// SoftReferenceを利用してBitmapを生成
				SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);

				// 画像を表示
				bushoImage.setImageBitmap(softRef.get());

				// 後片付け
				is.close();
			}catch(Exception e){
			}

			bushoListInflateLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// For example, tapping the third row sets bushoId to 3, loads busho_03.png
					// into the large image and shows bushoNames[2]. v here is the inflated root,
					// not the tapped row.
					bushoId = position;
					UrlImageView imageView = (UrlImageView)v.findViewById(R.id.kamonImageView);

					try {
						AssetManager as = getResources().getAssets();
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

					TextView bushoTextView = (TextView)v.findViewById(R.id.bushoTextView);
					bushoTextView.setText("選択中の武将：" + bushoNames[bushoId - 1]);

				}
			});
			bushoListLayout.addView(bushoListInflateLayout);
		}

		Button historyButton = (Button)v.findViewById(R.id.historyButton);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction fTrans = getFragmentManager().beginTransaction();
				Fragment fragment = new OmamoriHistoryFragment();

				fTrans.replace(R.id.fragment, fragment, "OmamoriHistoryFragment");
				fTrans.addToBackStack(null);
				fTrans.commit();
			}
		});

		LinearLayout omamoriLayout = (LinearLayout)v.findViewById(R.id.linearLayout1);


		// A fixed set of eight designs, sengoku_img_01.png to sengoku_img_08.png; the number is
		// passed on as omamoriId.
		for(int i = 1 ; i <= 8; i ++){
			final View omamoriListInflateLayout= listInflater.inflate(R.layout.kamon_omamori_select_list, null);
			ImageView omamoriImage = (ImageView) omamoriListInflateLayout.findViewById(R.id.omamoriImageView);

			final int position = i;
			try {
				AssetManager as = getResources().getAssets();
				InputStream is = as.open("sengoku_omamori/sengoku_img_" + String.format("%02d", i) + ".png");

				Bitmap bitmap = BitmapFactory.decodeStream(is);

				// SoftReferenceを利用してBitmapを生成
				SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);

				// 画像を表示
				omamoriImage.setImageBitmap(softRef.get());

				// 後片付け
				is.close();
			}catch(Exception e){
			}

			omamoriListInflateLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Here v is the tapped row; its window token is used to close the keyboard
					// before leaving the screen.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// Reads the text as it is now, so edits made after the screen opened are
					// passed on.
					EditText myojiKanjiEditText = (EditText)(getView()).findViewById(R.id.myojiKanjiEditText);

					FragmentTransaction fTrans = getFragmentManager().beginTransaction();
					Bundle args = new Bundle();
					// The busho last tapped, or 1 if no busho row was tapped.
					args.putInt("bushoId", bushoId);
					args.putString("myojiKanji", myojiKanjiEditText.getText().toString());
					args.putInt("omamoriId", position);

					Fragment fragment = new SengokuOmamoriPreviewFragment();
					fragment.setArguments(args);

					fTrans.replace(R.id.fragment, fragment, "SengokuOmamoriPreviewFragment");
					fTrans.addToBackStack(null);
					fTrans.commit();
				}
			});
			omamoriLayout.addView(omamoriListInflateLayout);
		}

		// Shows the default busho image before any row is tapped.
		UrlImageView imageView = (UrlImageView)v.findViewById(R.id.kamonImageView);

		try {
			AssetManager as = getResources().getAssets();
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

		TextView bushoTextView = (TextView)v.findViewById(R.id.bushoTextView);
		// bushoId is always between 1 and 15 here, so the index stays inside the array.
		bushoTextView.setText("選択中の武将：" + bushoNames[bushoId - 1]);

		return v;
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

			mFaInstance.setCurrentScreen(getActivity(),  getClass().getSimpleName(), getClass().getSimpleName());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		try {
			WebView webView = (WebView)getActivity().findViewById(R.id.appsWebView);
			// Hides the activity's WebView while this screen is visible; failures are caught and
			// printed.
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
			ActionBar ab = getActivity().getActionBar();
			// The framework action bar may be null; the exception is caught and printed.
			ab.setTitle("武将御守を作る");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
