/*
 * Shows today's surname access ranking as a list with a web page header and two native ad slots,
 * and opens a search result for a tapped row. onStart shows a progress dialog and starts a worker
 * thread on this Runnable. run fetches the JSON with doGet into str and posts an empty message.
 * The handler then parses it with parseJSON and installs an adapter that splices the ad containers
 * view1 and view2 into adapter positions 10 and 21. Native and interstitial ads are requested in
 * onCreate only when the application's isPremium is not "1", and the native ads are destroyed in
 * onDetach.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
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
public class MyojiAccessDailyFragment extends Fragment implements Runnable {

    /** スレッドHandler */
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that constructed the fragment, after run has stored the
        // response in str, so views can be touched here; msg carries nothing. A null or empty str
        // (doGet failed) or the literal "fail" takes the toast branch. In every case that gets
        // past the parse, the progress dialog is dismissed and the interstitial check is
        // scheduled.
        @Override
        public void handleMessage(Message msg) {
            try {

                if (str != null && str.length() != 0 && !str.equals("fail")) {

                    // A response that fails to parse part way yields only the rows read before the
                    // error; zero rows still installs an adapter, which then reports no items.
                    final List<Map<String, String>> l = parseJSON(str);

                    final LayoutInflater layoutInflater =
                            (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Adapter positions include the two ad slots but not the web page header,
                    // which ListView counts on its own. For 25 rows getCount reports 27: positions
                    // 0-9 map to rows 0-9, 10 is view1, 11-20 map to rows 10-19, 21 is view2 and
                    // 22-26 map to rows 20-24.
                    listView.setAdapter(new BaseAdapter() {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v;
                            // 10番目と21番目はネイティブ広告枠
                            if(position == 10) {
                                // A View can have only one parent, so the shared container is
                                // taken out of any other parent it is still in before it is
                                // returned again.
                                if (view1.getParent() != null && view1.getParent() != parent) {
                                    ((ViewGroup) view1.getParent()).removeViewInLayout(view1);
                                }
                                return view1;
                            } else if(position == 21) {
                                if (view2.getParent() != null && view2.getParent() != parent) {
                                    ((ViewGroup) view2.getParent()).removeViewInLayout(view2);
                                }
                                return view2;
                            } else {
                                // Step back over the ad slots already passed: position 15 becomes
                                // row 14, and position 22 becomes 21 and then row 20.
                                if(position > 10) {
                                    position--;
                                }
                                if(position >= 20) {
                                    position--;
                                }
                                // Each call inflates a new row and ignores convertView, so an ad
                                // container handed back for recycling is never used as a row.
                                v = layoutInflater.inflate(R.layout.access_list, null);
                                TextView rank = v.findViewById(R.id.col1);
                                rank.setText(l.get(position).get("rank"));
                                TextView cnt = v.findViewById(R.id.col2);
                                // col2 holds the surname from myojiDaily, which the click listener
                                // reads back as the search key.
                                cnt.setText(l.get(position).get("myojiDaily"));
                            }

                            return v;
                        }

                        @Override
                        public Object getItem(int position) {
                            return position;
                        }

                        @Override
                        public int getCount() {
                            // With 10 rows or fewer no ad slot is added; 11 to 19 rows get only
                            // view1 at position 10; 20 or more get both, so 20 rows give 22 items
                            // with view2 last at position 21.
                            if(l.size() <= 10) {
                                return l.size();
                            } else if(l.size() < 20) {
                                return l.size()+1;
                            } else {
                                return l.size()+2;
                            }
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }
                    });

                    // Click positions count the header as 0, so they are one higher than adapter
                    // positions: the ad slots at adapter positions 10 and 21 arrive here as 11 and
                    // 22.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // ヘッダーと、ヘッダー分ずれた広告枠のクリックは無視する
                            if(position == 0 || position == 11 || position == 22) {
                                return;
                            }
                            // The tapped row's col2 text is passed under myojiKanji to a new
                            // SearchResultFragment that replaces R.id.fragment; the back stack
                            // entry lets the back key return to this ranking.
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
                } else if (getActivity() != null) {
                    // Reached when the fetch returned null or empty or str is "fail"; the toast is
                    // skipped if no activity is attached.
                    Toast.makeText(getActivity(), "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", Toast.LENGTH_SHORT).show();
                }

                // Dismissed on success and failure alike, unless the user has already cancelled it
                // with the back key.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // interstitial is still null if the user is premium, if loading has not finished
                // or failed, or if a previous showing was dismissed, and then nothing appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //インタースティシャル広告表示
                        if (interstitial != null) {
                            showInterstitial();
                        }
                    }
                }, 1000); // 1000ms待って広告を表示する
            } catch (Exception e) {
                // Any exception thrown above, for example from getActivity() after the fragment
                // was detached, is printed and otherwise ignored.
                e.printStackTrace();
            }

        }
    };

    /**
     * Kept so that each ad can be destroyed when a newer one replaces it or in onDetach.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    /**
     * Created in onCreate and always returned for adapter positions 10 and 21. A loaded ad view is
     * added into them whenever it arrives, so a slot stays blank until then, and for premium users
     * it never fills.
     */
    FrameLayout view1;
    FrameLayout view2;

    // --- OnFragmentInteractionListener は常時nullです。
    private OnFragmentInteractionListener mListener;
    ListView listView;
    private ProgressDialog progressDialog;
    /**
     * Response body written by the worker thread in run and read by the handler after the message
     * arrives; null when doGet failed.
     */
    String str;
    private SimpleAdapter adapter;
    private final static String[] FROM = {"rank", "myojiDaily"};
    private final static int[] TO = {R.id.col1, R.id.col2};

    /**
     * Set by the load callback and cleared on dismissal, so each loaded interstitial is shown at
     * most once.
     */
    private InterstitialAd interstitial;

    public MyojiAccessDailyFragment() {
        // Required empty public constructor
    }

    /**
     * Needs an attached activity, because it reads the application's isPremium flag and builds the
     * ad containers from it. Both native ad requests and the interstitial request start here,
     * before any view exists, and complete asynchronously into fields that the adapter and handler
     * read later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view1 = new FrameLayout(getActivity());
        view2 = new FrameLayout(getActivity());

        if (!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")) {
            // 広告読み込み
            AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // OnNativeAdLoadedListenerを設定して、ネイティブ広告が読み込まれたときの処理を実装します。
                        @Override
                        public void onNativeAdLoaded(NativeAd nativead) {
                            try {
                                // 以前のネイティブ広告があれば、事前にその広告を破棄しておく。
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                //ネイティブ広告オブジェクトを保存しておく。
                                nativeAd1 = nativead;
                                // getContext() is null once the fragment is detached, which ends
                                // in the catch below. The ad view is inflated without a parent so
                                // it can be added to the view1 container.
                                final LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView1 = (NativeAdView) inflater2.inflate(R.layout.native_ad_list, null);

                                //広告を広告コンテナに表示する。
                                displayNativeAd(nativead, adView1);

                                if (view1 != null) {
                                    view1.addView(adView1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        // A failed load leaves view1 empty, so adapter position 10 shows a blank
                        // slot.
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();

            // 初回のネイティブ広告を読み込みます。
            adLoader1.loadAd(new AdRequest.Builder().build());

            // 広告読み込み
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000002")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // OnNativeAdLoadedListenerを設定して、ネイティブ広告が読み込まれたときの処理を実装します。
                        @Override
                        public void onNativeAdLoaded(NativeAd nativead) {
                            try {
                                // 以前のネイティブ広告があれば、事前にその広告を破棄しておく。
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                //ネイティブ広告オブジェクトを保存しておく。
                                nativeAd2 = nativead;
                                // Same handling as the first loader, but with nativeAd2 and the
                                // view2 container used at adapter position 21.
                                final LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView2 = (NativeAdView) inflater2.inflate(R.layout.native_ad_list, null);

                                //広告を広告コンテナに表示する。
                                displayNativeAd(nativead, adView2);

                                if (view2 != null) {
                                    view2.addView(adView2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();

            // 初回のネイティブ広告を読み込みます。
            adLoader2.loadAd(new AdRequest.Builder().build());
        }

        if (!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")) {
            //インタースティシャル広告読み込み
            loadInterstitial();
        }
    }

    /**
     * Inflates the list layout and attaches the SNS web page as a list header. The header shifts
     * click positions by one but leaves adapter positions unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.myoji_access_daily, container, false);
        listView = (ListView)view.findViewById(R.id.list);

        // The header page comes from the host in R.string.serverUrl, with JavaScript and
        // window.open enabled for it.
        LayoutInflater snsInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View snsView = snsInflater.inflate(R.layout.sns_list, null);
        WebView myWebView = (WebView) snsView.findViewById(R.id.snsWebView);

        //jsを使えるようにする。
        myWebView.getSettings().setJavaScriptEnabled(true);

        //window.open()メソッドを使えるようにする。
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Overview mode zooms the page out so that its width fits the view.
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.setWebChromeClient(new WebChromeClient() {
        });
        myWebView.loadUrl("https://"+getText(R.string.serverUrl)+"/mapp/rankingDailySns.htm");

        listView.addHeaderView(snsView);

        return view;
    }

    /**
     * Destroys both native ads so they release their resources when the fragment leaves its
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        if (nativeAd1 != null) {
            nativeAd1.destroy();
        }

        if (nativeAd2 != null) {
            nativeAd2.destroy();
        }
    }

    /**
     * Runs on every start, so returning to this fragment, for example from the search result
     * through the back stack, fetches the ranking again with a new dialog and a new thread.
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
            // The back key can cancel the dialog, but the fetch thread keeps running and the
            // handler still fills the list when it finishes.
            progressDialog.setCancelable(true);
            // 範囲外をタッチしても、ダイアログを消えないように
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The network call runs on this new thread because this fragment is the Runnable; run
            // hands the result back through handler.
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Any exception here, including one from a missing action bar, is printed and the
            // title is left unchanged.
            getActivity().getActionBar().setTitle("本日のアクセスランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs on the worker thread. str is assigned before the message is sent, so the handler
        // reads the new value.
        str = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Performs a blocking HTTP GET for the ranking JSON, with a ClientName header, and returns the
     * body decoded as UTF-8. It returns null on a status other than 200, a 10 s connect timeout, a
     * 20 s read timeout or any other exception. The connection manager is shut down in every case,
     * after the body has already been read into a string.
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
                // The body of a non-200 response is drained first, and the throw sends control to
                // the catch that returns null.
                EntityUtils.consume(response.getEntity());
                throw new Exception("");
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        // Expects an object whose list array holds entries with RANK, MYOJIDAILY and MYOJIMONTHLY
        // strings. Each entry becomes a map keyed rank, myojiDaily and myojiMonthly, with 位
        // appended to the rank, so RANK 3 becomes 3位. A JSONException from malformed input or a
        // missing key stops parsing and returns the rows collected so far, possibly none.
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

    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // Fills the headline, body and call-to-action views of the native_ad_list layout from the
        // ad and registers each, plus the media view, with the NativeAdView. setNativeAd comes
        // last, so the registered views are in place when the ad is attached.
        MediaView mediaView = adView.findViewById(R.id.mediaView);

        // Set the mediaView.
        adView.setMediaView(mediaView);

        // Set other ad assets.
        TextView headline = adView.findViewById(R.id.headlineTextView);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);

        TextView body = adView.findViewById(R.id.bodyTextView);
        body.setText(nativeAd.getBody());
        adView.setBodyView(body);

        Button button = adView.findViewById(R.id.button);
        button.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(button);

        adView.setNativeAd(nativeAd);
    }

    /**
     * インタースティシャル広告を読み込み
     */
    public void loadInterstitial(){

        // Requests an interstitial with getActivity() as context. On success the ad is stored in
        // interstitial with a callback that clears the field on dismissal; on failure the field
        // stays null, so nothing is shown.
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
     * Shows the stored interstitial over the current activity if one has loaded; its dismissal
     * callback then sets interstitial back to null.
     */
    public void showInterstitial(){
        if(interstitial != null){
            interstitial.show(getActivity());
        }
    }

    /**
     * フラグメントと、そのフラグメントがアタッチされているアクティビティーの間に関する契約を指定する場合に
     * オーバーライドされます。このメソッドをオーバーライドすることで、アクティビティーを介してフラグメントと
     * アクティビティーが連携する方法を制約できます。
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
