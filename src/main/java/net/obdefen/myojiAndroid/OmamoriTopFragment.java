/*
 * Shows a how-to page about charms from the app's bundled HTML assets in a WebView and turns taps
 * on its links into in-app navigation. A custom WebViewClient catches each navigation. Two of the
 * recognised page names swap in a matching how-to fragment. A third opens a confirmation dialog
 * that leads to KamonTopFragment. Each swap replaces the R.id.fragment container and is added to
 * the back stack. The lifecycle callbacks log the screen to Firebase Analytics, hide the
 * activity's apps WebView and set the action bar title.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class OmamoriTopFragment extends Fragment {
	
    private OnFragmentInteractionListener mListener;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.howtouse_omamori, container, false);

		WebView webView = (WebView) v.findViewById(R.id.howToUseWebView);
		// The page comes from the APK's asset folder, so the links handled below are the ones that
		// page offers.
		webView.loadUrl("file:///android_asset/html/omamoriTop.html");
		webView.getSettings().setJavaScriptEnabled(true);

		// Every navigation from the page is routed here and every path returns true, so the
		// WebView never loads a new URL itself; a link matching none of the names leaves the page
		// unchanged.
		webView.setWebViewClient(new WebViewClient() { 
             @Override 
             public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                 // A null URL is absorbed here because the contains checks below would throw on
                 // it.
                 if (url == null) {
                     return true;
                 }
                 
                 // Matching is by substring, so any URL that contains this file name, whatever its
                 // path or query, takes this branch.
                 if (url.contains("sengokuOmamori.html")) {
                     Fragment fragment = new HowToUseSengokuOmamoriFragment();
                     // Replacing the content of R.id.fragment and adding to the back stack lets
                     // Back return to this page; each branch repeats this pattern.
                     FragmentTransaction ft = getFragmentManager().beginTransaction();
                     ft.replace(R.id.fragment, fragment, "HowToUseSengokuOmamoriFragment");
                     ft.addToBackStack(null);
                     ft.commit();
                     
                     return true;
                 } else if (url.contains("myojiOmamori.html")) {
                     Fragment fragment = new HowToUseMyojiOmamoriFragment();
                     FragmentTransaction ft = getFragmentManager().beginTransaction();
                     ft.replace(R.id.fragment, fragment, "HowToUseMyojiOmamoriFragment");
                     ft.addToBackStack(null);
                     ft.commit();
                     
                     return true;
                 } else if (url.contains("kamonOmamori.html")) {
                     // This branch only asks first: the swap to KamonTopFragment happens when OK
                     // is tapped, and the cancel button just closes the dialog.
                     new AlertDialog.Builder(getActivity())
                     .setTitle("家紋御守")
                     .setMessage("家紋検索に移動します。家紋の検索結果から御守を作りたい家紋を検索し、「家紋御守を作る」を選んでください。")
                     .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             Fragment fragment = new KamonTopFragment();
                             FragmentTransaction ft = getFragmentManager().beginTransaction();
                             ft.replace(R.id.fragment, fragment, "KamonTopFragment");
                             ft.addToBackStack(null);
                             ft.commit();
                         }
                     })
                     .setNegativeButton("キャンセル", null)
                     .show();
                 }
                 
                 return true;
             }
         });

		return v;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Reports this screen under the class's simple name; any failure is printed and ignored so
        // the screen still starts.
        try{
    		// Google Analytics用
    		FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(getActivity());
    		mAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the activity's apps WebView while this page is shown; if the activity has no such
		// view, the resulting exception is only printed.
		try {
		    // ads web viewを消す
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
            appsWebView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
    public void onPause() {
        super.onPause();
        try {
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getActivity().getActionBar() is null when the activity has no framework action bar; the
		// catch keeps that from crashing.
		try{
			// タイトル
	        ActionBar actionBar = getActivity().getActionBar();
	        actionBar.setTitle("御守について");
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	public interface OnFragmentInteractionListener {
	    public void onFragmentInteraction(Uri uri);
	}
}
