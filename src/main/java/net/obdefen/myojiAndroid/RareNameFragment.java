/*
 * Shows a ranked list of surnames for one rare-name kind, fetched as JSON from a server, with two
 * native ad slots placed inside the list and an interstitial ad shown once data arrives. onCreate
 * reads the kind, title and comment text from the arguments. For non-premium users it also starts
 * loading two native ads into fixed frames and one interstitial. onCreateView builds the list with
 * a web-page header. Each onStart shows a progress dialog and starts a worker thread whose run
 * calls doGet, stores the text in responseText and signals handler, which parses it with
 * parseJSON, installs an adapter that maps rows around the header and ad slots, dismisses the
 * dialog and shows the interstitial if loaded.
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
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RareNameFragment extends Fragment implements Runnable {
    /**
     * Bundle keys shared by onCreate, which reads them from the arguments, and
     * onSaveInstanceState, which writes the current values back under the same names.
     */
    private static final String ARG_PARAM1 = "rareNameKind";
    private static final String ARG_PARAM2 = "rareNameTitle";
    private static final String ARG_PARAM3 = "comments";

    String rareNameKind;
    String rareNameTitle;
    String comments;

    private OnFragmentInteractionListener mListener;

    ListView listView;
    private ProgressDialog progressDialog;

    /**
     * Written by the worker thread in run and read in handler after the message is sent; null
     * means the request failed.
     */
    String responseText;

    /**
     * Map keys in the same order as the view IDs in TO; the custom adapter in handler reads these
     * same four keys from each row map.
     */
    private static final String[] FROM = {"num", "myojiKanji", "rank", "count"};
    private static final int[] TO = { R.id.numTextView, R.id.col1, R.id.col2, R.id.col3 };
    private SimpleAdapter adapter;
    private InterstitialAd interstitial;
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    /**
     * Created in onCreate for every user, so the adapter can always return them at the ad
     * positions; for premium users they stay empty.
     */
    FrameLayout adFrame1;
    FrameLayout adFrame2;

    public RareNameFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            rareNameKind = getArguments().getString(ARG_PARAM1);
            // Missing title or comment keys fall back to empty strings, so onCreateView's length
            // check on comments sees zero rather than null.
            if(getArguments().containsKey(ARG_PARAM2)){
                rareNameTitle = getArguments().getString(ARG_PARAM2);
            }else{
                rareNameTitle = "";
            }
            if(getArguments().containsKey(ARG_PARAM3)){
                comments = getArguments().getString(ARG_PARAM3);
            }else{
                comments = "";
            }
        }

        // The frames exist before any ad loads; each load callback later adds its ad view into the
        // matching frame.
        adFrame1 = new FrameLayout(getActivity());
        adFrame2 = new FrameLayout(getActivity());

        // Ad loading is skipped when the application's isPremium flag equals the string "1".
        if(!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")){

            //nativeAd
            AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                // The Google Mobile Ads SDK notifies you via this listener every time a particular
                                // ad unit--the AdLoader object--loads another ad. If you want to change the ad from
                                // a previous callback, you should call the destroy() method on it before you
                                // replace it with the new one.

                                // You must call destroy on old ads when you are done with them, otherwise you will
                                // have a memory leak.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                // The ad view is inflated without a parent and populated by
                                // displayNativeAd before being added to the frame, so it appears
                                // even if the list already shows that frame.
                                nativeAd1 = nativeAd;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if(adFrame1!=null) {
                                    adFrame1.addView(adView);
                                }
                            }catch (Exception e){
                                // Any failure while building the ad view is printed and the frame
                                // is left as it was.
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        // Load failures are ignored, leaving adFrame1 empty while the list still
                        // reserves its slot.
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();

            adLoader1.loadAd(new AdRequest.Builder().build());

            //nativeAd
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                // The Google Mobile Ads SDK notifies you via this listener every time a particular
                                // ad unit--the AdLoader object--loads another ad. If you want to change the ad from
                                // a previous callback, you should call the destroy() method on it before you
                                // replace it with the new one.

                                // You must call destroy on old ads when you are done with them, otherwise you will
                                // have a memory leak.
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                // Same handling as the first loader, but for nativeAd2 and
                                // adFrame2, which fill the second, lower ad slot in the list.
                                nativeAd2 = nativeAd;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if(adFrame2!=null) {
                                    adFrame2.addView(adView);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();

            adLoader2.loadAd(new AdRequest.Builder().build());
        }

        // One interstitial is requested per fragment creation; handler shows it after a data load
        // only if it has arrived by then.
        if(!((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")){
            //interstitial
            loadInterstitial();
        }
    }

    /**
     * Saves the three values under the argument keys, skipping any that are null.
     */
    public void onSaveInstanceState(Bundle outState) {
        if(rareNameKind!=null) {
            outState.putString(ARG_PARAM1, rareNameKind);
        }
        if(rareNameTitle!=null) {
            outState.putString(ARG_PARAM2, rareNameTitle);
        }
        if(comments!=null) {
            outState.putString(ARG_PARAM3, comments);
        }

        super.onSaveInstanceState(outState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Declares that this fragment contributes items to the options menu.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.rarename, container, false);
        listView = (ListView) v.findViewById(R.id.list);

        // The comment text view is shown only when comments is non-empty.
        if(comments.length()!=0) {
            TextView textView = (TextView) v.findViewById(R.id.textViewComments);
            textView.setText(comments);
            textView.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes a ListView header rather than part of this
        // layout.
        final View snsView = inflater2.inflate(R.layout.sns_list, null);
        WebView snsWebView = (WebView)snsView.findViewById(R.id.snsWebView);

        // 必要に応じて設定
        snsWebView.getSettings().setJavaScriptEnabled(true);
        snsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        snsWebView.getSettings().setLoadWithOverviewMode(true);

        // A WebChromeClient is attached so the page's JavaScript browser events, such as dialogs
        // and window requests, have a client to handle them.
        snsWebView.setWebChromeClient(new WebChromeClient(){});

        // The page URL is built from the serverUrl string resource, the same host doGet uses.
        snsWebView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/rareNameSns.htm");

        // The header takes click position 0, which is why the click listener sees positions one
        // higher than getView does; it is added here, before handler sets the adapter.
        listView.addHeaderView(snsView);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both current native ads are released here; otherwise an ad is destroyed only when a
        // newer one for the same unit replaces it.
        mListener = null;
        if(nativeAd1!=null) {
            nativeAd1.destroy();
        }
        if(nativeAd2!=null) {
            nativeAd2.destroy();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        try {
            // Returns early when not attached, because the dialog and analytics calls need the
            // activity.
            if(!this.isAdded()){
                return;
            }
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can cancel the dialog but touches outside cannot; cancelling only hides it, the
            // worker thread keeps running and handler still builds the list.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // A new thread runs run on every start, so each return to this screen fetches the list
            // again.
            Thread thread = new Thread(this);
            thread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any failure setting the title, for example when there is no framework action bar, is
        // printed and ignored, leaving the title unchanged.
        try {
            //タイトルテキストを設定する
            getActivity().getActionBar().setTitle(rareNameTitle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs on the worker thread; the blocking result is stored before the empty message is
        // sent, so handler reads it only after it has been set.
        responseText = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * constructing the fragment and handleMessage runs there rather than on the worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                List<Map<String, Object>> list;
                // A null, empty or "fail" response skips building the list; the dialog is still
                // dismissed and the interstitial still shown below.
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    list = parseJSON(responseText);
                    final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listView.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            // One ad row is added once there are more than 10 entries and a second
                            // at 30 or more; for example 35 entries give 37 rows: data 0-9, ad at
                            // 10, data 10-29 at 11-30, ad at 31, data 30-34 at 32-36.
                            if (list.size() <= 10) {
                                return list.size();
                            } else if (list.size() < 30) {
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

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            // Positions 10 and 31 return the shared ad frames. A view can have
                            // only one parent, so a frame still attached to a different parent is
                            // detached from it first.
                            if (position == 10) {
                                if (adFrame1.getParent() != null && adFrame1.getParent() != parent) {
                                    ((ViewGroup) adFrame1.getParent()).removeViewInLayout(adFrame1);
                                }
                                return adFrame1;
                            } else if (position == 31) {
                                if (adFrame2.getParent() != null && adFrame2.getParent() != parent) {
                                    ((ViewGroup) adFrame2.getParent()).removeViewInLayout(adFrame2);
                                }
                                return adFrame2;
                            }

                            // Shifts back over the ad rows before indexing list; for example
                            // position 32 becomes 31 after the first ad and 30 after the second.
                            if (position > 10) {
                                position = position - 1;
                            }
                            if (position >= 30) {
                                position = position - 1;
                            }

                            // A fresh row is inflated on every call instead of reusing
                            // convertView, since with a single view type the recycled view may be
                            // one of the ad frames.
                            convertView = layoutInflater.inflate(R.layout.rarename_list, null);
                            TextView numTextView = (TextView) convertView.findViewById(R.id.numTextView);
                            numTextView.setText(list.get(position).get("num").toString());
                            TextView col1 = (TextView) convertView.findViewById(R.id.col1);
                            col1.setText(list.get(position).get("myojiKanji").toString());
                            TextView col2 = (TextView) convertView.findViewById(R.id.col2);
                            col2.setText(list.get(position).get("rank").toString());
                            TextView col3 = (TextView) convertView.findViewById(R.id.col3);
                            col3.setText(list.get(position).get("count").toString());
                            return convertView;
                        }
                    });

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            // Click positions include the header, so the header is 0 and the ad
                            // rows are 11 and 32, one higher than in getView; taps on them do
                            // nothing.
                            if (position == 0 || position == 11 || position == 32) {
                                return;
                            }
                            // After shifting back over the ad rows, the header offset is removed
                            // below: click 33 becomes 32, then 31, then list index 30, matching
                            // getView position 32.
                            if (position > 11) {
                                position = position - 1;
                            }
                            if (position >= 31) {
                                position = position - 1;
                            }
                            //-1してるのはHeaderViewよけ対応
                            Map<String, Object> map = list.get(position - 1);

                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            //遷移先のFragmentで受け取る変数をBundleにセットする
                            Bundle bundle = new Bundle();
                            // The chosen surname is passed to SearchResultFragment, which replaces
                            // whatever occupies R.id.fragment; the back stack entry lets back
                            // return to this list, whose onStart then fetches again.
                            bundle.putString("myojiKanji", map.get("myojiKanji").toString());
                            SearchResultFragment searchResultFragment = new SearchResultFragment();
                            searchResultFragment.setArguments(bundle);
                            transaction.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    });
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                //interstitial
                if(interstitial!=null) {
                    // Shown only if the ad had loaded by the time the data arrived; dismissing it
                    // clears interstitial, so each loaded ad appears at most once.
                    showInterstitial();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Blocking GET run on the worker thread; returns the UTF-8 body text on status 200 and null on
     * any other status, timeout or exception.
     */
    public String doGet() {
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/rareNameJSON.htm?";

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // rareNameKind is the only query parameter; it is URL-encoded as UTF-8 and appended
            // after the question mark already ending url.
            params.add(new BasicNameValuePair("rareNameKind", rareNameKind));
            // URLパラメータを生成
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            // URLとパラメータを連結
            HttpGet httpGet = new HttpGet(url + paramString);
            httpGet.setHeader("ClientName", "myojiAndroid");

            HttpParams httpParams = new BasicHttpParams();
            // Allows 10 seconds to connect and 20 seconds of socket inactivity before the request
            // fails and null is returned.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            HttpClient client = new DefaultHttpClient(httpParams);
            try {
                HttpResponse res = client.execute(httpGet);
                int status = res.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    // Any status other than 200 is turned into an exception so the outer catch
                    // returns null.
                    throw new Exception("");
                }

                return EntityUtils.toString(res.getEntity(), "UTF-8");
            } finally {
                // The connection manager is shut down after each request, whether it succeeded or
                // threw, because a new client is built per call.
                client.getConnectionManager().shutdown();
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects an object whose list array holds objects with myojiKanji, rank and count string
     * fields; each becomes a row map with a num field added.
     */
    public List<Map<String, Object>> parseJSON(String json){

        JSONObject jsonObj;
        JSONArray jsonArray;
        List<Map<String, Object>> list = new ArrayList<>();

        try {
            jsonObj = new JSONObject(json);
            jsonArray = jsonObj.getJSONArray("list");

            String myojiKanji = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> map = new HashMap<>();
                myojiKanji = jsonArray.getJSONObject(i).getString("myojiKanji");
                map.put("myojiKanji", myojiKanji);
                map.put("rank", jsonArray.getJSONObject(i).getString("rank"));
                map.put("count", jsonArray.getJSONObject(i).getString("count"));
                // num is the entry's index plus one, so rows are numbered from 1 in the server's
                // order.
                map.put("num", ""+Integer.toString(i+1));
                list.add(map);
            }

        } catch (JSONException e) {
            // On malformed JSON the rows parsed so far are returned; if the third entry lacks
            // rank, the result holds only the first two.
            return list;
        }

        return list;
    }

    /**
     * Copies headline, body and call-to-action text into the inflated views and registers each
     * view with the NativeAdView as the matching asset before attaching the ad.
     */
    private void displayNativeAd(NativeAd nativeAd,
                                 NativeAdView adView) {

        // Set the media view.
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        // Set other ad assets.
        TextView headlineView = adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);
        TextView bodyView = adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);
        Button btn = adView.findViewById(R.id.button);
        btn.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(btn);

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);

    }

    /**
     * Stores the loaded ad and attaches fullScreenContentCallback; a failed load leaves
     * interstitial null, so handler shows nothing.
     */
    private InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback(){
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            RareNameFragment.this.interstitial = interstitialAd;
            RareNameFragment.this.interstitial.setFullScreenContentCallback(fullScreenContentCallback);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    };

    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback(){
        @Override
        public void onAdDismissedFullScreenContent() {
            // Clearing the reference after dismissal keeps the same ad from being shown again on a
            // later data load.
            RareNameFragment.this.interstitial = null;
        }
    };

    public void loadInterstitial(){
        AdRequest adRequest = null;
        AdRequest.Builder builder = new AdRequest.Builder();
        adRequest = builder.build();
        // Loading is asynchronous; the result arrives in interstitialAdLoadCallback.
        InterstitialAd.load(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, interstitialAdLoadCallback);
    }

    public void showInterstitial(){
        if(interstitial!=null){
            // Displays the ad over the fragment's current activity.
            interstitial.show(getActivity());
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
