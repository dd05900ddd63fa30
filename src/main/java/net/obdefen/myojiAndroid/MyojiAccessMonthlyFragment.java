/*
 * Shows the monthly surname access ranking in a two-column grid with a link to past rankings, and
 * opens a search result for a tapped cell. onStart shows a progress dialog and starts a worker
 * thread on this Runnable. run fetches JSON with doGet into str, and the handler on the main
 * thread parses it, reorders the rows into column order and binds rank and myojiMonthly through a
 * SimpleAdapter. An interstitial is requested in onCreate unless the application's isPremium is
 * "1", and is shown one second after the data arrives if it has loaded by then.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセスランキングのフラグメント
 */
public class MyojiAccessMonthlyFragment extends Fragment implements Runnable {

    /** スレッドHandler */
    private Handler handler = new Handler() {
        // Runs after run has stored the response. A null, empty or "fail" response, or a detached
        // fragment, skips the grid silently. The dialog is still dismissed and the interstitial
        // check still scheduled.
        @Override
        public void handleMessage(Message msg) {
            try {
                if (str != null && str.length() != 0 && !str.equals("fail") && getActivity() != null) {
                    List<Map<String, String>> list = parseJSON(str);

                    // 2列表示のため前半と後半を交互に並べる
                    List<Map<String, String>> newList = new ArrayList<Map<String, String>>();
                    // With h = size/2, the grid fills row by row, so the list becomes 0, h, 1, h+1
                    // and so on. For 6 rows that gives ranks 1,4,2,5,3,6, which puts ranks 1-3 in
                    // the left column and 4-6 in the right.
                    for(int i = 0; i < list.size()/2; i++ ) {
                        newList.add(list.get(i));
                        newList.add(list.get(i+(list.size()/2)));
                    }

                    // FROM and TO bind the rank string to col1 and the monthly surname to col2 of
                    // access_list.
                    adapter = new SimpleAdapter(getActivity().getApplicationContext(), newList, R.layout.access_list, FROM, TO);
                    gridView.setAdapter(adapter);

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The tapped cell's col2 text is the surname passed under myojiKanji
                            // to a new SearchResultFragment. The grid has no header or ad slots,
                            // so i needs no adjustment.
                            TextView data = (TextView)view.findViewById(R.id.col2);

                            FragmentTransaction ft = getFragmentManager().beginTransaction();

                            Bundle bundle = new Bundle();
                            bundle.putString("myojiKanji", data.getText().toString());

                            SearchResultFragment searchResultFragment = new SearchResultFragment();
                            searchResultFragment.setArguments(bundle);

                            ft.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    });
                }
                // Dismissed whether or not the grid was filled, unless the back key has already
                // cancelled it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //インタースティシャル広告表示
                        if (interstitial != null && getActivity() != null) {
                            showInterstitial();
                        }
                    }
                }, 1000); // 1000ms待って広告を表示する
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // --- the listener is always null
    private OnFragmentInteractionListener mListener;
    GridView gridView;
    private ProgressDialog progressDialog;
    /**
     * Response body written by the worker thread in run and read by the handler after the message
     * arrives; null when doGet failed.
     */
    String str;
    private SimpleAdapter adapter;
    private final static String[] FROM = {"rank", "myojiMonthly"};
    private final static int[] TO = {R.id.col1, R.id.col2};

    /**
     * Set when loading succeeds and cleared on dismissal, so each loaded ad is shown at most once.
     */
    private InterstitialAd interstitial;

    public MyojiAccessMonthlyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the premium flag from the application, so an attached activity is required here.
        if (!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")) {
            //インタースティシャル広告読み込み
            loadInterstitial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.myoji_access_monthly, container, false);
        gridView = (GridView )view.findViewById(R.id.list);
        TextView webTextView = (TextView )view.findViewById(R.id.webTextView);
        String past = "<a href='https://surname-ranking.example/ranking.htm'>過去のランキングはこちら</a>";
        // The link text is parsed from HTML, and LinkMovementMethod makes the anchor respond to
        // taps so it opens the past-rankings page.
        webTextView.setText(Html.fromHtml(past));
        webTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Every start fetches again, including a return from the search result through the back stack.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if(!isAdded()) {
                return;
            }

            // 画面表示のFirebase Analytics送付
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(
                    getActivity(),
                    getClass().getSimpleName(),
                    getClass().getSimpleName()
            );
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            // 範囲外をタッチしても、ダイアログを消えないように
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("月間アクセスランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs on the worker thread; str is set before the message is sent, so the handler reads
        // the new value.
        str = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Blocking GET with a 10 s connect timeout, a 20 s read timeout and a ClientName header. It
     * returns the UTF-8 body on status 200, and null on any other status or exception, which is
     * swallowed without logging. The connection manager is shut down in every case.
     */
    public String doGet() {

        String url = "https://"+getText(R.string.serverUrl)+"/mapp/myojiAccessJSON.htm";
        HttpClient httpClient = null;
        try {
            //GETメソッドのHttpGetオブジェクトを生成
            HttpGet httpGet = new HttpGet(url);
            //HTTPリクエストヘッダーを設定
            httpGet.setHeader("ClientName", "myojiAndroid");
            //HttpParamsオブジェクトを生成
            HttpParams params = new BasicHttpParams();
            //タイムアウトに関するパラメータを指定
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 20000);
            httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                //受信した際の処理
                HttpEntity entity = response.getEntity();
                return EntityUtils.toString(entity, HTTP.UTF_8);
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * JSONをリストに変換
     * @param res
     * @return
     */
    public List<Map<String, String>> parseJSON(String res) {
        // Builds a map per entry with rank suffixed by 位, myojiDaily and myojiMonthly, though only
        // rank and myojiMonthly are displayed here. A JSONException returns the rows parsed so
        // far.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        try {
            JSONObject jsonObject 	= new JSONObject(res);
            JSONArray rows 		= jsonObject.getJSONArray("list");
            for (int i = 0; i < rows.length(); i++) {
                Map<String, String> map = new HashMap<String, String>();

                map.put("rank",rows.getJSONObject(i).getString("RANK")+"位");
                map.put("myojiDaily",rows.getJSONObject(i).getString("MYOJIDAILY"));
                map.put("myojiMonthly",rows.getJSONObject(i).getString("MYOJIMONTHLY"));

                list.add(map);
            }
        } catch (JSONException e) {
            return list;
        }
        return list;
    }

    /**
     * インタースティシャル広告を読み込み
     */
    public void loadInterstitial(){

        // Requests an interstitial; on success the ad is stored with a callback that clears the
        // field on dismissal, and on failure the field stays null.
        final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                interstitial = null;
            }
        };

        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitial = ad;
                interstitial.setFullScreenContentCallback(fullScreenContentCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        };

        AdRequest.Builder adRequest = new AdRequest.Builder();
        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000003", adRequest.build(), interstitialAdLoadCallback);
    }

    /**
     * Shows the loaded interstitial over the current activity; nothing happens while the field is
     * null.
     */
    public void showInterstitial(){
        if(interstitial != null){
            interstitial.show(getActivity());
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
