/*
 * Fetches a surname ranking for the region picked in a spinner, lists its rows with two native ad
 * slots mixed in, and opens SearchResultFragment for a tapped surname. onStart and the search
 * button each start a Thread on run(), which stores doGet's body in responseText and then signals
 * handler. handleMessage, on the handler's thread, parses that text with parseJSON, installs an
 * adapter and click listener over the rows, dismisses the progress dialog and schedules the
 * interstitial. The native ads and the interstitial are loaded in onCreate only for non-premium
 * users. The ads fill the shared containers adContainer1 and adContainer2, which the adapter
 * returns as the ad rows.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 都道府県別ランキング画面.
 */
public class PrefectureRankingFragment extends Fragment implements Runnable{
    /**
     * Bundle key for the region name. Used both for the fragment arguments and for the saved
     * instance state.
     */
    private static final String ARG_PARAM1 = "prefectureName";

    private OnFragmentInteractionListener mListener;

    NativeAd nativeAd1;
    NativeAd nativeAd2;
    FrameLayout adContainer1;
    FrameLayout adContainer2;

    ListView listView;
    private InterstitialAd interstitial;

    /**
     * Spinner labels. Index i must line up with index i of the code array in doGet, because doGet
     * maps the selected position straight into that array.
     */
    private String[] prefectureStrings = {
            "全国",
            "北海道",
            "青森県",
            "岩手県",
            "宮城県",
            "秋田県",
            "山形県",
            "福島県",
            "茨城県",
            "栃木県",
            "群馬県",
            "埼玉県",
            "千葉県",
            "東京都",
            "神奈川県",
            "新潟県",
            "富山県",
            "石川県",
            "福井県",
            "山梨県",
            "長野県",
            "岐阜県",
            "静岡県",
            "愛知県",
            "三重県",
            "滋賀県",
            "京都府",
            "大阪府",
            "兵庫県",
            "奈良県",
            "和歌山県",
            "鳥取県",
            "島根県",
            "岡山県",
            "広島県",
            "山口県",
            "徳島県",
            "香川県",
            "愛媛県",
            "高知県",
            "福岡県",
            "佐賀県",
            "長崎県",
            "熊本県",
            "大分県",
            "宮崎県",
            "鹿児島県",
            "沖縄県",
    };
    /**
     * Region code last sent by doGet. Written on the worker thread.
     */
    String prefecture = "";
    /**
     * Region label to preselect in the spinner. It comes from the arguments and may be null or
     * empty.
     */
    String prefectureName = "";

    SimpleAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Starts the ad loads before any view exists, so the containers are ready to be filled
     * whenever a load finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            prefectureName = getArguments().getString(ARG_PARAM1);
        }

        // The ad containers are created once per fragment instance and outlive view recreation.
        // getView reparents them when needed.
        adContainer1 = new FrameLayout(getActivity());
        adContainer2 = new FrameLayout(getActivity());

        // Ads are skipped when the application's isPremium flag equals "1". In that case both
        // containers stay empty and interstitial stays null.
        if(!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")) {
            AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            // Exceptions are printed and swallowed, so a failed inflate or bind
                            // leaves the slot empty without crashing. getContext() can be null if
                            // the ad arrives after detach.
                            try {
                                // Show the ad.
                                if (nativeAd1 != null) {
                                    // Each new load result replaces the earlier ad, so the old one
                                    // is destroyed first.
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = unifiedNativeAd;
                                // The ad is inflated with no parent because it is attached to the
                                // container on the next lines.
                                NativeAdView adView = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
                                displayNativeAd(unifiedNativeAd, adView);

                                if (adContainer1 != null) {
                                    adContainer1.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        // A failed load is ignored, and the container stays an empty row in the
                        // list.
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {

                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            adLoader1.loadAd(new AdRequest.Builder().build());

            // The second loader mirrors the first but fills nativeAd2 and adContainer2, which
            // shows after the 20th ranking row.
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            try {
                                // Show the ad.
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = unifiedNativeAd;
                                NativeAdView adView = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
                                displayNativeAd(unifiedNativeAd, adView);

                                if (adContainer2 != null) {
                                    adContainer2.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {

                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            adLoader2.loadAd(new AdRequest.Builder().build());
        }

        if(!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")) {
            loadInterstitial();
        }


    }

    /**
     * Saves the label under the same key as the arguments. onCreate itself reads only
     * getArguments().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (prefectureName != null) {
            outState.putString(ARG_PARAM1, prefectureName);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets this fragment contribute to the options menu.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.prefecture_ranking, container, false);

        listView = (ListView) view.findViewById(R.id.list);

        // The spinner position is read later by doGet on the worker thread to choose the region
        // code.
        Spinner spinner = (Spinner)view.findViewById(R.id.prefectureSpinner);
        // Arrayアダプタの生成.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, prefectureStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // 都道府県名が渡されたらそっちの都道府県を選択。
        if(prefectureName != null && prefectureName.length() != 0) {
            // Uses an exact string match against the labels. With no match the spinner keeps its
            // default, index 0.
            for (int i = 0; i < prefectureStrings.length; i++) {
                if(prefectureName.equals(prefectureStrings[i])) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }


        // The link text is parsed as HTML. LinkMovementMethod makes the anchor tappable.
        TextView textView = (TextView)view.findViewById(R.id.webTextView);
        textView.setText(Html.fromHtml("<a href='https://surname-site.example/prefectureRanking.htm'>21位以下はこちらをご覧ください</a>"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Button searchButton = (Button)view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchListener);

        // SNS表示用のヘッダーを生成
        LayoutInflater snsListInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header holds a WebView and becomes ListView position 0. The click listener therefore
        // subtracts one, while adapter positions in getView exclude it.
        View snsListItem = snsListInflater.inflate(R.layout.sns_list, null);

        WebView webView = (WebView)snsListItem.findViewById(R.id.snsWebView);
        // JavaScript and opening windows are enabled for the page loaded into the header.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A WebChromeClient is set so the page's window and dialog requests go through Chrome
        // client handling.
        webView.setWebChromeClient(new WebChromeClient(){ });
        webView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/prefectureRankingSns.htm");
        // The header is added here, before handleMessage ever calls setAdapter.
        listView.addHeaderView(snsListItem);

        return view;
    }

    /**
     * Releases both native ads when the fragment leaves its activity. The containers still hold
     * the ad views.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if(nativeAd1 != null) {
            nativeAd1.destroy();
        }
        if(nativeAd2 != null) {
            nativeAd2.destroy();
        }
    }

    /**
     * Runs on every start, including a return from the back stack, so each start shows the dialog
     * and fetches again.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            // Guards against starting after the fragment has been removed, since the dialog needs
            // an activity.
            if (!isAdded()) return;

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can dismiss the dialog, but the worker thread keeps running and handleMessage
            // still fills the list.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The network call runs off the main thread. run() reports back through handler.
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ActionBarのタイトルを割り当てる.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActionBar() can return null. The resulting exception is caught and printed.
        try {
            getActivity().getActionBar().setTitle("都道府県別ランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one interstitial into the interstitial field. A failed load leaves the field
     * unchanged.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Clearing the field on dismissal means each loaded ad is shown at most once. Later
        // fetches find it null and skip it.
        final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitial = null;
            }
        };

        InterstitialAd.load(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                new InterstitialAdLoadCallback() {
                    // The callback is attached as soon as the ad arrives, so its dismissal is
                    // caught whenever it is shown.
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitial = ad;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });
    }

    /**
     * Shows the ad only if one is loaded. It needs a current activity.
     */
    public void showInterstitial() {
        if (interstitial != null) {
            interstitial
                    .show(getActivity());
        }
    }

    /**
     * 通信処理を実行する.
     */
    @Override
    public void run() {
        // Runs on the worker thread. doGet returns null on any failure, and the handler treats
        // that as an error.
        responseText = doGet();
        // Sending the message after the assignment means handleMessage sees this run's
        // responseText.
        handler.sendEmptyMessage(0);
    }

    /**
     * Hand-off from the worker thread to handleMessage. A later fetch overwrites it.
     */
    String responseText;
    /**
     * 結果表示
     */
    private Handler handler = new Handler() {
        // Runs on the thread whose Looper created the handler, where touching the views is
        // allowed.
        public void handleMessage(Message msg) {

            try {

                // Accepts any non-empty text except the literal "fail". Anything else shows a
                // toast instead, provided an activity is attached.
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    // 通信結果をリストに表示する
                    final List<Map<String,Object>> list = parseJSON(responseText);

                    // The inflater is captured once and reused by every getView call.
                    final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                    // Replaces the adapter on every fetch, so a new search fully resets the rows.
                    listView.setAdapter(new BaseAdapter() {
                        // Ad rows come after the 3rd and the 20th data rows. For example, 25 rows
                        // give 27 positions, 4 rows give 5 and 3 rows give 3, so a short list
                        // shows no ad.
                        @Override
                        public int getCount() {
                            // 3件目の後と20件目の後に広告枠を挟む
                            if (list.size() <= 3) {
                                return list.size();
                            } else if (list.size() < 20){
                                return list.size() + 1;
                            } else {
                                return list.size() + 2;
                            }
                        }

                        @Override
                        public Object getItem(int position) {
                            return position;
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }

                        // Adapter positions exclude the list header. Each call inflates a new row
                        // view.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Position 3 is the first ad slot, right after data rows 0 to 2.
                            if(position == 3) {
                                // A view can have only one parent. If the container is still
                                // attached to another list, for example one from an earlier view,
                                // it is detached before being returned.
                                if (adContainer1.getParent() != null && adContainer1.getParent() != parent) {
                                    ((ViewGroup) adContainer1.getParent()).removeViewInLayout(adContainer1);
                                }
                                return adContainer1;
                            }

                            // Position 21 is the second ad slot. It exists only once there are at
                            // least 20 rows, so after the first shift data rows 3 to 19 fill
                            // positions 4 to 20.
                            if(position == 21) {
                                if (adContainer2.getParent() != null && adContainer2.getParent() != parent) {
                                    ((ViewGroup) adContainer2.getParent()).removeViewInLayout(adContainer2);
                                }
                                return adContainer2;
                            }

                            // Maps a position to a row index by removing the ad slots before it.
                            // For example, position 22 becomes 21, then 20, which is the 21st row,
                            // while position 20 becomes 19.
                            if(position > 3) {
                                position -= 1;
                            }

                            // This test runs on the already shifted value, which is why it uses 20
                            // rather than 21.
                            if(position >= 20) {
                                position -= 1;
                            }

                            LayoutInflater inflater = layoutInflater;

                            // Rows come from the maps built by parseJSON, which hold preformatted
                            // strings.
                            convertView = inflater.inflate(R.layout.prefecture_ranking_list, null);
                            TextView col1TextView = (TextView)convertView.findViewById(R.id.col1);
                            col1TextView.setText(list.get(position).get("rank").toString());
                            TextView col2TextView = (TextView)convertView.findViewById(R.id.col2);
                            col2TextView.setText(list.get(position).get("myojiKanji").toString());
                            TextView col3TextView = (TextView)convertView.findViewById(R.id.col3);
                            col3TextView.setText(list.get(position).get("count").toString());

                            return convertView;
                        }
                    }) ;


                    // Click positions include the header, so each ad slot sits one higher than in
                    // getView: 4 and 22, with 0 being the header.
                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // ヘッダーと広告部分のタップは無効
                            if(position == 0 || position == 4 || position == 22){
                                // The header and ad rows have no surname, so taps on them do
                                // nothing.
                                return;
                            }
                            // 1つ目の広告分の補正処理
                            if(position > 4) {
                                // For example, position 23 becomes 22 here, then 21 below, then
                                // list index 20 after the header is removed.
                                position -= 1;
                            }
                            // 2つ目の広告分の補正処理
                            if(position >= 21) {
                                // This is tested after the first shift, matching the single 20-row
                                // boundary.
                                position -= 1;
                            }

                            // ヘッダー分を除いた位置
                            Map<String,Object> map = list.get(position - 1);

                            // Opens the search result for the tapped surname. The surname is
                            // passed under the key "myojiKanji".
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            Bundle args = new Bundle();
                            args.putString("myojiKanji", map.get("myojiKanji").toString());
                            SearchResultFragment fragment = new SearchResultFragment();
                            fragment.setArguments(args);
                            // addToBackStack lets Back return here, which runs onStart and fetches
                            // again.
                            transaction.replace(R.id.fragment, fragment, "SearchResultFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    });


                } else if (getActivity() != null) {
                    // Any failed or empty response ends up here, including a null from doGet.
                    Toast.makeText(getActivity(), "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", Toast.LENGTH_SHORT).show();
                }

                // The dialog may already be gone if the user cancelled it.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // 1秒後にプレミアム版以外に全面広告表示
                int DELAY_TIME = 1000;
                // The interstitial appears one second after every result, success or failure. It
                // does so only while one is loaded, which never happens for premium users.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if(interstitial != null) {
                                    showInterstitial();
                                }
                            }
                        },
                        DELAY_TIME
                );

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Reruns the fetch with the spinner's current selection.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same Runnable as onStart. No progress dialog is shown for a button fetch.
            Thread thread = new Thread(PrefectureRankingFragment.this);
            thread.start();
        }
    };

    /**
     * Runs on the worker thread. It returns the UTF-8 body on HTTP 200 and null on any other
     * status or exception.
     */
    public String doGet() {
        // 接続するURL。
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/prefectureRankingJSON.htm?";

        // Declared outside the try so the finally block can shut its connections down on every
        // exit path.
        DefaultHttpClient httpClient = null;
        try {

            // Region codes in the same order as prefectureStrings. The selected spinner index
            // picks the matching code.
            String[] prefectures = {
                    "",
                    "HOKKAIDO",
                    "AOMORI",
                    "IWATE",
                    "MIYAGI",
                    "AKITA",
                    "YAMAGATA",
                    "FUKUSHIMA",
                    "IBARAKI",
                    "TOCHIGI",
                    "GUNMA",
                    "SAITAMA",
                    "CHIBA",
                    "TOKYO",
                    "KANAGAWA",
                    "NIIGATA",
                    "TOYAMA",
                    "ISHIKAWA",
                    "FUKUI",
                    "YAMANASHI",
                    "NAGANO",
                    "GIFU",
                    "SHIZUOKA",
                    "AICHI",
                    "MIE",
                    "SHIGA",
                    "KYOTO",
                    "OSAKA",
                    "HYOGO",
                    "NARA",
                    "WAKAYAMA",
                    "TOTTORI",
                    "SHIMANE",
                    "OKAYAMA",
                    "HIROSHIMA",
                    "YAMAGUCHI",
                    "TOKUSHIMA",
                    "KAGAWA",
                    "EHIME",
                    "KOCHI",
                    "FUKUOKA",
                    "SAGA",
                    "NAGASAKI",
                    "KUMAMOTO",
                    "OITA",
                    "MIYAZAKI",
                    "KAGOSHIMA",
                    "OKINAWA",
            };

            // スピナーの選択位置に対応する都道府県コード
            prefecture = Arrays.asList(prefectures).get(((Spinner)getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());

            // The code is URL-encoded as the single "prefecture" query parameter after the
            // trailing "?".
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("prefecture", prefecture));

            String paramString = URLEncodedUtils.format(params, "UTF-8");

            url += paramString;

            HttpGet get = new HttpGet(url);
            // Identifies the client to the server with a fixed header value.
            get.setHeader("ClientName", "myojiAndroid");

            BasicHttpParams httpParams = new BasicHttpParams();
            // Waits 10 seconds to connect and 20 seconds between reads. A timeout throws and
            // yields null.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            httpClient = new DefaultHttpClient(httpParams);
            HttpResponse response = httpClient.execute(get);

            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                // Any non-200 status is turned into an exception so it shares the catch path and
                // returns null.
                throw new Exception("");
            }
        } catch(Exception e) {
            // Returning null makes handleMessage show the error toast.
            return null;
        } finally {
            // Runs for success, error and early return alike.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Turns the response into one map per row, with the keys read by getView and the click
     * listener.
     */
    public List<Map<String,Object>> parseJSON(String text) {

        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

        // A JSONException stops parsing and returns the rows built so far. An empty list gives an
        // adapter with no rows.
        try {
            JSONObject jsonObject = new JSONObject(text);
            // Expects a top-level object whose "list" array holds entries with RANK, MYOJIKANJI
            // and COUNT.
            JSONArray jsonArray = jsonObject.getJSONArray("list");

            Map map;

            NumberFormat numberFormat = NumberFormat.getNumberInstance();

            // Keeps the server's row order, which decides where the ad slots fall.
            for (int i = 0; i < jsonArray.length(); i++) {
                map = new HashMap();

                // The rank gets the ranking suffix, so RANK "1" becomes "1位".
                map.put("rank", jsonArray.getJSONObject(i).getString("RANK") + "位");
                map.put("myojiKanji", jsonArray.getJSONObject(i).getString("MYOJIKANJI"));
                // COUNT must parse as an int. A non-numeric value throws NumberFormatException,
                // which is not caught here but in handleMessage. Grouping follows the default
                // locale, so "12345" shows as "およそ12,345人" where commas are used.
                map.put("count", "およそ" + numberFormat.format(Integer.parseInt(jsonArray.getJSONObject(i).getString("COUNT"))) + "人");

                list.add(map);
            }
        } catch (JSONException e) {
        }

        // Never null, even when parsing fails at once.
        return list;
    }

    /**
     * Callback contract for the host activity. This fragment only clears mListener in onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static final String[] FROM = {"rank","myojiKanji", "count"};
    private static final int[] TO = {R.id.col1, R.id.col2, R.id.col3};

    /**
     * Binds the headline, body, call-to-action and media views to the ad. setNativeAd is called
     * last, after each asset view is registered with adView.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        TextView headlineView = adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        Button callToActionButton = adView.findViewById(R.id.button);
        callToActionButton.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToActionButton);

        adView.setNativeAd(nativeAd);
    }
}
