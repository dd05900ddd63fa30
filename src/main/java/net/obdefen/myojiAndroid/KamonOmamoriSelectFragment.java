/*
 * Lets the user type a surname and pick one of OMAMORI_COUNT omamori designs for a given kamon.
 * Tapping a design opens KamonOmamoriPreviewFragment with the kamon id, the surname text and the
 * design number. Each design row is inflated from the same row layout and filled from a bundled
 * asset image. The other lifecycle methods report the analytics screen, hide the activity's apps
 * WebView and set the title.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;

import jp.sharakova.android.urlimageview.UrlImageView;

/**
 * 家紋御守の選択。名字を入れて図柄を選ぶとプレビューへ。
 */
public class KamonOmamoriSelectFragment extends Fragment {

	private static final String ARG_PARAM1 = "kamonId";

	static final int OMAMORI_COUNT = 8;

	/**
	 * Stays "0" when there are no arguments or the kamonId argument is missing.
	 */
	private String kamonId = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().getString(ARG_PARAM1) != null) {
			kamonId = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		final View v = inflater.inflate(R.layout.kamon_omamori_select, container, false);

		UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
		// Same server image URL scheme as the preview screen, so both screens show the same kamon
		// picture.
		kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png");

		LinearLayout omamoriLayout = (LinearLayout) v.findViewById(R.id.linearLayout1);
		// Designs are numbered from 1 to 8. The number becomes both the asset suffix (1 gives
		// omamori/img_01.png) and the omamoriId passed on.
		for (int i = 1; i <= OMAMORI_COUNT; i++) {
			View item = inflater.inflate(R.layout.kamon_omamori_select_list, omamoriLayout, false);
			ImageView omamoriImage = (ImageView) item.findViewById(R.id.omamoriImageView);
			try {
				// A missing or unreadable asset is swallowed, leaving that row without an image
				// but still tappable.
				InputStream is = getResources().getAssets().open("omamori/img_" + String.format("%02d", i) + ".png");
				omamoriImage.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			} catch (Exception e) {
			}

			// A final copy of the loop index lets each listener remember its own design number.
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Hides the soft keyboard before leaving the screen.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					// The surname is read when a design is tapped, so later edits count. It is not
					// checked and may be empty.
					EditText myojiText = (EditText) v.findViewById(R.id.myojiKanjiEditText);
					Bundle args = new Bundle();
					args.putString("kamonId", kamonId);
					args.putString("myojiKanji", myojiText.getText().toString());
					args.putInt("omamoriId", position);
					Fragment fragment = new KamonOmamoriPreviewFragment();
					fragment.setArguments(args);

					// Replaces the shared container R.id.fragment and adds a back stack entry, so
					// Back returns to this selection.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment, fragment, "KamonOmamoriPreviewFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			omamoriLayout.addView(item);
		}
		return v;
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
	public void onResume() {
		super.onResume();
		try {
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
			actionBar.setTitle("家紋御守を作る");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
