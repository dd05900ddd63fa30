/*
 * Shows the top screen of the family-crest section: a genre spinner and keyword box that open a
 * search result screen, a button to the crest origin list, and a paged list of crests with the
 * families known for them. Each time the fragment starts, and on each next or previous press, a
 * background thread fetches the current page through doGet and posts the raw text, together with
 * the page it asked for, to the handler. The handler parses it with parseJSON and rebuilds the
 * list on the UI thread. The volatile page field ties these steps together, and the handler drops
 * any reply whose page no longer matches it. Unless the application's isPremium value is "1", two
 * native ads are loaded in onCreate into containers that the handler splices into the list.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家紋トップのフラグメントです。
 *
 */
public class KamonTopFragment extends Fragment implements Runnable {

    /**
     * Current page number as a decimal string starting at "1"; the paging listeners write it on
     * the UI thread and run and doGet read it on the worker thread, hence volatile.
     */
    volatile String page = "1";

    String jsonResponse;

    /**
     * Created once in onCreate and kept across view rebuilds, so an ad that finishes loading later
     * still has a place to land; the handler moves these containers into the list on each redraw.
     */
    FrameLayout adContainer1, adContainer2;
    /**
     * The ads currently shown in the two containers; each is destroyed when a newer load replaces
     * it and again in onDetach.
     */
    NativeAd nativeAd1, nativeAd2;

    /**
     * Recreated for every fetch; the handler dismisses whichever dialog is current when a matching
     * reply arrives.
     */
    private ProgressDialog progressDialog;
    private OnFragmentInteractionListener mListener;

    /**
     * Genre choices for the spinner; the search passes on the selected index, not the label, so
     * reordering these entries changes the genre number that is sent.
     */
    private String[] strings = {
            "家紋の種類",
            "植物",
            "動物",
            "自然",
            "建物",
            "家具・道具",
            "文字",
            "文様"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        adContainer1 = new FrameLayout(getActivity());
        adContainer2 = new FrameLayout(getActivity());
        // The containers exist either way, so the handler can always insert them; for premium
        // users no ad is requested and they simply stay empty.
        if(!((MyojiAndroidApplication) getActivity().getApplication()).isPremium.equals("1")) {
            // First ad unit, shown after the third list item. Its callback can fire at any time,
            // even after the list is drawn, so it adds its view to the container rather than to
            // the list.
            AdLoader adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            try {
                                // The earlier ad is destroyed before the reference is replaced so
                                // that its resources are released.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = unifiedNativeAd;
                                NativeAdView adView = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd1, adView);
                                if (adContainer1 != null) {
                                    adContainer1.addView(adView);
                                }
                            } catch (Exception e) {
                                // Failures such as the fragment being detached, where getContext
                                // returns null, are printed and leave the container empty.
                                e.printStackTrace();
                            }
                        }

                    })
                    .withAdListener(new AdListener() {
                        // Load failures are ignored; the container stays in the list with no
                        // content.
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
            // Second ad unit, handled the same way, shown after the twentieth list item.
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000002")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = unifiedNativeAd;
                                NativeAdView adView = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd2, adView);
                                if (adContainer2 != null) {
                                    adContainer2.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader2.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.kamon_top, container, false);

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        // ArrayAdapterを使い、Spinner選択肢を生成
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, strings);
        // 生成した選択肢を選択画面にセット
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        Button searchButton = (Button) view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchListener);

        Button kamonYuraiButton = (Button) view.findViewById(R.id.kamonYuraiButton);
        kamonYuraiButton.setOnClickListener(kamonYuraiListener);

        // enterキーをフックしてキーボードを隠す
        EditText edt=(EditText)view.findViewById(R.id.keywordEditText);
        // Consumes Enter on key down only to hide the keyboard; returning true keeps the EditText
        // from acting on it, while key up and all other keys fall through with false. Enter does
        // not start a search; only the search button does.
        edt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // キーボードを隠す
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Paging buttons; the handler sets their enabled state after each successful load.
        Button nextButton = (Button) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);

        Button previousButton = (Button) view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);
        return view;

    }

    /**
     * Destroys both ads when the fragment leaves its activity; the containers keep their views,
     * but the ads behind them are released.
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
     * Runs on every start, including a return from a detail screen through the back stack, so the
     * current page is fetched again each time.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Guards against running while not attached, when getActivity would be null.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

            // ダイアログを表示する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);

            // プログレス ダイアログのスタイル：スピナ
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // プログレス ダイアログのキャンセル可能（BACKキーあり）
            progressDialog.setCancelable(true);
            // プログレス ダイアログの外側でのフォーカス処理をキャンセルする
            progressDialog.setCanceledOnTouchOutside(false);
            // The dialog is shown before the thread starts, so the handler always has one to
            // dismiss.
            progressDialog.show();
            //別スレッドで処理
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns the platform action bar, which can be null for some themes; the
            // resulting exception is caught and printed.
            getActivity().getActionBar().setTitle("家紋検索");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 別スレッドでデータ取得しハンドラに返す
     */
    public void run() {
        // The page is captured before the request so the handler can tell whether the user paged
        // again while this request was in flight.
        String requestedPage = page;
        String response = doGet();
        // The message has what 0 and obj {requestedPage, response}; response is null when doGet
        // failed.
        handler.sendMessage(handler.obtainMessage(0, new String[]{requestedPage, response}));
    }

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the fragment and runs handleMessage there, where views may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                String[] result = (String[]) msg.obj;
                // Stale reply: a later paging press has changed page, and that press's own thread
                // will deliver the right list, so this reply is dropped and the dialog is left for
                // it.
                if (!page.equals(result[0])) {
                    return;
                }
                String jsonResponse = result[1];
                // A null or empty body, the literal "fail" and any body that parseJSON rejects all
                // give null; the list and the buttons are then left as they were and only the
                // dialog is dismissed.
                final List<Map<String, Object>> famousList = jsonResponse != null && jsonResponse.length() != 0 && !jsonResponse.equals("fail") ? parseJSON(jsonResponse) : null;
                if (famousList != null) {

                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.linearLayout);
                    // Clears the previous page's rows, including the ad containers added last
                    // time.
                    layout.removeAllViews();

                    float scale;
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    scale = dm.density;
                    if (famousList != null) {
                        int familyListSize = famousList.size();
                        // The loop count adds one slot for each ad: one once there are more than 3
                        // items and one more beyond 20. For 50 items it runs 52 times; slot 3
                        // holds the first ad and slot 21 the second, so the ads sit after the 3rd
                        // and 20th items.
                        for (int i = 0; i < familyListSize + (familyListSize > 3 ? 1 : 0) + (familyListSize > 20 ? 1 : 0); i++) {
                            if (i == 3) {
                                // A view can have only one parent and addView throws otherwise, so
                                // the reused container is detached from wherever it was before it
                                // is added again.
                                ViewGroup parent = (ViewGroup) adContainer1.getParent();
                                if (parent != null) {
                                    parent.removeView(adContainer1);
                                }
                                layout.addView(adContainer1);
                            } else if (i == 21) {
                                ViewGroup parent = (ViewGroup) adContainer2.getParent();
                                if (parent != null) {
                                    parent.removeView(adContainer2);
                                }
                                layout.addView(adContainer2);
                            } else {
                                // Maps the slot back to a list index by skipping the ad slots
                                // before it: slot 4 gives 3 and slot 22 gives 22-1-1 = 20, while
                                // slot 20 gives 19 and lies before the second ad, so it takes no
                                // second shift.
                                int positionF;
                                if (i > 3) {
                                    positionF = i - 1;
                                } else {
                                    positionF = i;
                                }
                                if (positionF >= 20) {
                                    positionF--;
                                }
                                View famousView = inflater.inflate(R.layout.kamon_famous_list, null);
                                TextView famousTextView = (TextView) famousView.findViewById(R.id.famousTextView);
                                TextView nameTextView = (TextView) famousView.findViewById(R.id.nameTextView);
                                UrlImageView kamonImageView = (UrlImageView) famousView.findViewById((R.id.kamonImageView));
                                Map<String, Object> famous = famousList.get(positionF);
                                famousTextView.setText(famous.get("famous").toString() + "家");
                                nameTextView.setText(famous.get("kamonName").toString());
                                try {
                                    // The image file is named by kamonId under the server's crest
                                    // image path; a failure here only leaves the image empty.
                                    kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + famous.get("kamonId").toString() + ".png");
                                } catch (Exception e) {

                                }

                                // 変数をコピー
                                final int positionFinal = positionF;

                                // リスナー
                                famousView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opens the detail screen by crest name, not by id, and
                                        // pushes it on the back stack so that Back returns here
                                        // and onStart reloads the page.
                                        String name = famousList.get(positionFinal).get("kamonName").toString();
                                        // fragment生成
                                        FragmentManager fragmentManager = getFragmentManager();
                                        // getFragmentManager is null once the fragment is
                                        // detached, so a late click does nothing.
                                        if (fragmentManager != null) {
                                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("kamonName", name);
                                            KamonDetailFragment kamonDetailFragment = new KamonDetailFragment();
                                            kamonDetailFragment.setArguments(bundle);
                                            transaction.replace(R.id.fragment, kamonDetailFragment, "KamonDetailFragment");
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }
                                });
                                layout.addView(famousView);
                            }
                        }
                    }
                    // Scrolls back to the top so the new page starts from its first row.
                    ScrollView sv = (ScrollView) getView().findViewById(R.id.scrollView);
                    sv.scrollTo(0, 0);
                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);
                    // Previous is available on every page except "1", which keeps the page number
                    // from going below 1.
                    if (!page.equals("1")) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // Next is enabled only when exactly 50 rows came back, treating a full page as
                    // a sign that more may follow.
                    if (famousList.size() == 50) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                }
                // Dismissed even when the reply failed, so a network error just closes the dialog
                // without changing the list.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // Any exception, for example views gone because the fragment was detached before
                // the reply arrived, is printed and leaves the dialog as it is.
                e.printStackTrace();
            }
        }
    };

    /**
     * @return レスポンス文字列（失敗時はnull）
     */
    public String doGet() {
        // URL生成
        String urlStr = "https://" + getText(R.string.serverUrl) + "/mapp/kamonFamousJSON.htm?";

        // Builds a GET with the page parameter UTF-8 encoded, for example page=2, and a ClientName
        // header naming the app.
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("page", page));

            // URL生成
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            HttpGet hg = new HttpGet(urlStr + paramString);
            hg.setHeader("ClientName", "myojiAndroid");

            HttpParams httpParams = new BasicHttpParams();
            // 10 second connect timeout and 20 second read timeout; a stalled server yields null
            // after that instead of holding the worker thread indefinitely.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            // A new client is made for each call, and its connection manager is shut down in
            // finally whether the request succeeds or throws.
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            try {
                HttpResponse response = httpClient.execute(hg);

                // Any status other than 200 is turned into an exception so it takes the same null
                // path as a network error.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new Exception("");
                }

                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns {"list":[{KAMONID, KAMONNAME, FAMOUS}, ...]} into maps keyed kamonId, kamonName and
     * famous, all as strings. A missing list, or a missing field in any element, makes the whole
     * result null rather than a partial list; an empty array gives an empty list.
     */
    public List<Map<String, Object>> parseJSON(String jsonStr) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("kamonId", jsonArray.getJSONObject(i).getString("KAMONID"));
                map.put("kamonName", jsonArray.getJSONObject(i).getString("KAMONNAME"));
                map.put("famous", jsonArray.getJSONObject(i).getString("FAMOUS"));
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    /**
     * Hands the keyword, trimmed by StringUtil.trimUni, and the spinner position as a decimal
     * string ("0" for the first entry) to the search result screen, and puts that screen on the
     * back stack.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText keywordEditText = (EditText) getView().findViewById(R.id.keywordEditText);
            String keyword = keywordEditText.getText().toString();
            //　スペース除去
            keyword = StringUtil.trimUni(keyword);

            Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);
            //キーボードを隠す
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("keyword", keyword);
            bundle.putString("genre", Integer.toString(spinner.getSelectedItemPosition()));
            KamonSearchResultFragment kamonSearchResultFragment = new KamonSearchResultFragment();
            kamonSearchResultFragment.setArguments(bundle);
            transaction.replace(R.id.fragment, kamonSearchResultFragment, "KamonSearchResultFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    /**
     * Opens the crest origin list on top of this screen; Back returns here.
     */
    View.OnClickListener kamonYuraiListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            KamonYuraiListFragment kamonYuraiListFragment = new KamonYuraiListFragment();
            transaction.replace(R.id.fragment, kamonYuraiListFragment, "KamonYuraiListFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    /**
     * Advances page before the fetch so run and doGet both request the new page; a reply for the
     * old page that arrives later no longer matches and is dropped.
     */
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            page = Integer.toString(Integer.parseInt(page) + 1);
            // ダイアログを表示する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);

            // プログレス ダイアログのスタイル：スピナ
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // プログレス ダイアログのキャンセル可能（BACKキーあり）
            progressDialog.setCancelable(true);
            // プログレス ダイアログの外側でのフォーカス処理をキャンセルする
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            //別スレッドで処理
            new Thread(KamonTopFragment.this).start();
        }
    };

    /**
     * Mirror of the next listener; it relies on the handler having disabled this button on page
     * "1".
     */
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            page = Integer.toString(Integer.parseInt(page) - 1);
            // ダイアログを表示する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);

            // プログレス ダイアログのスタイル：スピナ
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // プログレス ダイアログのキャンセル可能（BACKキーあり）
            progressDialog.setCancelable(true);
            // プログレス ダイアログの外側でのフォーカス処理をキャンセルする
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            //別スレッドで処理
            new Thread(KamonTopFragment.this).start();
        }
    };

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * ネイティブ広告にデータを設定し表示します。
     */
    private void displayNativeAd(final NativeAd nativeAd, final NativeAdView adView) {
        // Each asset view is both filled and registered with the NativeAdView so the SDK can
        // attribute clicks on it; setNativeAd is called only after all of them are set.
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        // ヘッドライン
        TextView headlineView = adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        // 本文
        TextView bodyView = adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        // クリックアクション
        Button ctaView = adView.findViewById(R.id.button);
        ctaView.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(ctaView);

        adView.setNativeAd(nativeAd);
    }

}
