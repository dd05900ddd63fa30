/*
 * Shows the ranking map for one surname as a server page in a WebView and keeps a spinner dialog
 * up until the first page finishes loading. onCreate reads the surname from the arguments, and
 * onCreateView builds the URL from it and loads it. onStart creates the dialog, and
 * ViewClient.onPageFinished dismisses it. While this fragment is resumed, it also hides a WebView
 * that belongs to the activity's layout.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

import net.obdefen.util.widget.CustomWebView;

/**
 * A simple {@link Fragment} subclass that shows the prefecture ranking map in a WebView.
 */
public class MyojiPrefectureRankingMapFragment extends Fragment {
	String str;
	/**
	 * Surname used in the page query and the title; it stays empty unless the arguments supply
	 * one.
	 */
	String myojiKanji = "";
	
	private static final String ARG_PARAM1 = "myojiKanji";

    private ProgressDialog progressDialog;

    private OnFragmentInteractionListener mListener;

    public MyojiPrefectureRankingMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	myojiKanji = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(myojiKanji != null){
            outState.putString("myojiKanji", myojiKanji);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.myoji_prefecture_ranking_map, parent, false);

		// GETパラメータ
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
		// Local variable that shadows the field; it holds the encoded myojiKanji=... query for the
		// URL.
		String str = URLEncodedUtils.format(params, "UTF-8");

        // WebView生成
        final CustomWebView customWebView = (CustomWebView) view.findViewById(R.id.mapWebView);
        // The page needs JavaScript; pinch zoom is on, with the on-screen zoom buttons hidden.
        customWebView.getSettings().setJavaScriptEnabled(true);
        customWebView.getSettings().setBuiltInZoomControls(true);
        customWebView.getSettings().setDisplayZoomControls(false);
        // 初期表示させたいURL
        customWebView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/myojiPrefectureRanking.htm?" + str);
        // WebViewClientオブジェクト生成                
        ViewClient client = new ViewClient();
        // WebViewClient設定
        customWebView.setWebViewClient(client);

        return view;
    }
    
    /**
     * Shows a toast each time a page starts loading; closing the dialog depends on the fragment's
     * progressDialog field.
     */
    public final class ViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // 読込中をトースト表示
            Toast.makeText(MyojiPrefectureRankingMapFragment.this.getActivity(),"読込中",Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // プログレスダイアログを閉じる
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // appsWebViewを非表示にする
        WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
        // The activity's WebView stays hidden for as long as this fragment is resumed.
        appsWebView.setVisibility(View.GONE);
        }

    @Override
    public void onPause() {
        super.onPause();
        
        WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
    }

    @Override
    public void onStart() {
        super.onStart();

            try{
                if(!this.isAdded()){
                    return;
                }
                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.setCurrentScreen(getActivity(), //アクティビティ
                                                    getClass().getSimpleName(), //スクリーン名
                                                    getClass().getSimpleName()); //アクティビティ名
                // The dialog is created only once per instance; the field is never cleared, so
                // returning to the started state does not show it again.
                if(progressDialog != null){
                    return;
                }
                // プログレスダイアログを表示
                progressDialog = new ProgressDialog(MyojiPrefectureRankingMapFragment.this.getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Back can dismiss the dialog, and the page keeps loading either way.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

            }catch(Exception e){
                e.printStackTrace();
            }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try{
            // getActionBar can return null, which lands in the catch; the title matches the list
            // screen's.
            this.getActivity().getActionBar().setTitle(myojiKanji + "さん都道府県ランキング");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
