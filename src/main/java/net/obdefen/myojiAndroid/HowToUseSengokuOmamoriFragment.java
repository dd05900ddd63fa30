package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 武将御守の説明（名字の検索結果・家紋詳細・御守トップから。名字は任意）。リンク omamori.html で御守の選択へ。
 */
public class HowToUseSengokuOmamoriFragment extends Fragment {

	private static final String ARG_PARAM1 = "myojiKanji";

	private String myojiKanji = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if (getArguments().getString(ARG_PARAM1) != null) {
				myojiKanji = getArguments().getString(ARG_PARAM1);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.howtouse_omamori, container, false);

		WebView webView = (WebView) v.findViewById(R.id.howToUseWebView);
		webView.loadUrl("file:///android_asset/html/howToUseSengokuOmamori.html");
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.contains("omamori.html")) {
					Bundle bundle = new Bundle();
					bundle.putString("myojiKanji", myojiKanji);
					Fragment fragment = new SengokuOmamoriSelectFragment();
					fragment.setArguments(bundle);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment, fragment, "SengokuOmamoriSelectFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
				return true;
			}
		});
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
			actionBar.setTitle("武将御守について");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
