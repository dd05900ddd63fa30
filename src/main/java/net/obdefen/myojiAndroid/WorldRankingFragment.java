/*
 * Shows a per-country surname ranking fetched as JSON from the server. onStart opens a progress
 * dialog and starts a worker thread that runs run(). The first time, run() downloads the country
 * master list and fills the country spinner through the handler. It then fetches a ranking and
 * signals the handler, which parses it into rows for the list and dismisses the dialog. The search
 * button repeats the ranking fetch for the selected country in an AsyncTask. countryList,
 * countryStrings, country and jsonResponse are shared between the worker threads and the
 * main-thread callbacks.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so onStart can hand the fragment itself to a new Thread.
 */
public class WorldRankingFragment extends Fragment implements Runnable {
  private OnFragmentInteractionListener mListener;
  private ProgressDialog progressDialog;
  ListView listView;
  /**
   * Written by the worker thread and read by the handler on the looper thread, hence volatile.
   */
  volatile String jsonResponse;
  /**
   * Keys must match the map keys written by parseJSON; each is bound by position to the view ID at
   * the same index in TO, so "rank" goes to col1 and "note" to col4.
   */
  private static final String[] FROM = {"rank","surname", "count", "note"};
  // 表示先ビューの定義
  private static final int[] TO = {R.id.col1, R.id.col2, R.id.col3, R.id.col4};
  private SimpleAdapter adapter;
  /**
   * Stays null until the first master fetch. parseCountryJSON returns an empty list on failure,
   * which is still non-null, so run() does not fetch the master again in that case.
   */
  volatile List<Map<String,String>> countryList = null;
  /**
   * Country code chosen by the search button and read by doSearch; it stays empty until the first
   * search.
   */
  volatile String country = "";

  public WorldRankingFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    setHasOptionsMenu(true);

    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.world_ranking, container, false);
    listView =(ListView)v.findViewById(R.id.list);

    // 検索ボタン
    Button btn = (Button)v.findViewById(R.id.searchButton);
    btn.setOnClickListener(searchListener);

    return v;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  public interface OnFragmentInteractionListener {
    public void onFragmentInteraction(Uri uri);
  }

 @Override
  public void onStart() {
    super.onStart();
    try {

      // Skips analytics, the dialog and the fetch if the fragment is no longer attached, since
      // getActivity() would be unusable.
      if(!this.isAdded()) { return; }

      FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
      mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(),getClass().getSimpleName());

      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setTitle("通信中");
      progressDialog.setMessage("データ取得中・・・");
      progressDialog.setIndeterminate(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      // Back can cancel the dialog, but touches outside it cannot.
      progressDialog.setCancelable(true);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();

      // api実行
      Thread thread = new Thread(this);
      // Each onStart starts a new thread; because run() is synchronized, a second thread waits for
      // the first to finish instead of fetching at the same time.
      thread.start();

    } catch( Exception e ){
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    try {

      getActivity().getActionBar().setTitle("世界の名字ランキング");

    } catch( Exception e ){
      e.printStackTrace();
    }
  }

  /**
   * The no-argument Handler binds to the looper of the thread that creates the fragment; both
   * post() and sendEmptyMessage() from run() are delivered there, which is where the views are
   * touched.
   */
  private Handler handler = new Handler(){
    public void handleMessage( Message msg ){

      try {

        // JSONを解析してMapのリスト型の変数に格納
        if(jsonResponse != null && jsonResponse.length() != 0 && !jsonResponse.equals("fail"))
        {
          List<Map<String,String>> _list = parseJSON(jsonResponse);
          adapter =new SimpleAdapter(getActivity(), _list, R.layout.world_ranking_list, FROM, TO);
          // アダプタを設定
          listView.setAdapter(adapter);
        }
          // プログレス解放
          if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
          }

      } catch( Exception e ){
          e.printStackTrace();
      }
    }
  };

  // スレッド処理(API実行)
  public synchronized void run(){
    // Only the first run downloads the country master; later runs reuse countryList and only
    // rebuild the spinner adapter.
    if (countryList == null) {
      countryList = parseCountryJSON(doGetRanking());

      final List<String> countryString = new ArrayList<String>();

      for (final Map<String, String> maps : countryList) {
        countryString.add(maps.get("countryName"));
      }
      // countryStrings is kept index-aligned with countryList, so spinner position i maps to
      // countryList.get(i).
      countryStrings = countryString.toArray(new String[0]);

      // 国スピナーを決める
      final View view = getView();
      // If the view is already gone, run() returns before fetching a ranking or sending the
      // message, so this thread leaves the dialog open.
      if (view == null) { return; }
      final Spinner spinner = (Spinner)view.findViewById(R.id.countrySpinner);
      final ArrayAdapter adapter =
              new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryStrings);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      // The adapter is built on the worker thread, but it is attached through the handler so the
      // spinner is changed on the looper thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          spinner.setAdapter(adapter);
        }
      });
    } else {
      final Spinner spinner = (Spinner)getView().findViewById(R.id.countrySpinner);
      // A spinner with no items, for example one in a freshly created view, gets the cached
      // country names again; a filled spinner is left alone.
      if (spinner != null && spinner.getCount() == 0) {
        final ArrayAdapter adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        handler.post(new Runnable() {
          @Override
          public void run() {
            spinner.setAdapter(adapter);
          }
        });
      }
    }

    // API実行
    jsonResponse = doGet();

    // UIの更新はハンドラで実行する
    handler.sendEmptyMessage(0);
  }

  private String[] countryStrings;

  /**
   * Fetches the ranking used on screen start and returns the body text, or null on any error or
   * non-200 status.
   */
  public String doGet(){
    String url = "https://" + getText(R.string.serverUrl) + "/mapp/worldRankingJSON.htm?";

    try {
      HttpGet httpGet = null;

      final Spinner spinner = (Spinner)getView().findViewById(R.id.countrySpinner);

      List<NameValuePair> params = new ArrayList<>();
      // Because && binds tighter than ||, "US" is sent when country is still empty or the spinner
      // has no selection. Otherwise the code comes from the spinner position, not from the country
      // field: position 3 sends countryList.get(3).get("countryCd").
      if (country != null && country.length() == 0 || spinner.getSelectedItemPosition() == -1) {
        params.add(new BasicNameValuePair("country", "US"));
      } else {
        params.add(new BasicNameValuePair("country", countryList.get(spinner.getSelectedItemPosition()).get("countryCd")));
      }
      String paramStr = URLEncodedUtils.format(params, "UTF-8");

      httpGet = new HttpGet(url + paramStr);
      httpGet.setHeader("ClientName", "myojiAndroid");

      // Time out設定
      int timeoutConnection = 10000; // 接続タイムアウト
      // Timeouts are in milliseconds: 10 seconds to connect and 20 seconds of socket inactivity.
      int timeoutSocket = 20000; // 通信タイムアウト

      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
      HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
      HttpClient httpClient = new DefaultHttpClient(httpParams);

      HttpResponse response = httpClient.execute(httpGet);
      int statusCode = response.getStatusLine().getStatusCode();

      if(statusCode == HttpStatus.SC_OK) {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
      }
      else
      {
        // A non-200 status is turned into an exception so it takes the same null-returning path as
        // a network failure.
        throw new Exception("");
      }

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Expects an object whose "list" array holds RANK, SURNAME, COUNT, KANA and PERCENT strings. Any
   * exception, such as null input or a non-numeric COUNT, ends the loop and returns the rows built
   * so far.
   */
  public List<Map<String,String>> parseJSON(String jsonResponse){
    List<Map<String,String>> ret = new ArrayList<Map<String,String>>();
    try{
      JSONObject jsonObj = new JSONObject(jsonResponse);
      JSONArray jsonArray = jsonObj.getJSONArray("list");
      // Uses the default-locale number format, so with comma grouping a COUNT of "1234567" is
      // shown as 1,234,567 inside the "count" text.
      NumberFormat format = NumberFormat.getNumberInstance();

      for(int i=0;i<jsonArray.length();i++) {
        Map<String,String> map = new HashMap<String,String>();
        map.put("rank",jsonArray.getJSONObject(i).getString("RANK") + "位");
        map.put("surname",jsonArray.getJSONObject(i).getString("SURNAME"));
        map.put("count","およそ" + format.format(Integer.parseInt(jsonArray.getJSONObject(i).getString("COUNT"))) + "人");
        String kana = "";
        // The reading prefix and its trailing full-width space appear only when KANA is non-empty;
        // PERCENT is always appended.
        if (jsonArray.getJSONObject(i).getString("KANA").length() != 0) {
          kana = "【読み】" + jsonArray.getJSONObject(i).getString("KANA") + "　";
        }
        map.put("note", kana + "【人口比】" + jsonArray.getJSONObject(i).getString("PERCENT") + "%");
        ret.add(map);
      }
    }catch(Exception e){
    }
    return ret;
  }

  /**
   * Fetches the country master list with the client's default timeouts and returns null on any
   * error or non-200 status.
   */
  public String doGetRanking(){
    String url = "https://" + getText(R.string.serverUrl) + "/mapp/worldRankingMasterJSON.htm";

    try {
      HttpGet httpGet = null;

      httpGet = new HttpGet(url);
      httpGet.setHeader("ClientName", "myojiAndroid");

      HttpClient httpClient = new DefaultHttpClient();

      HttpResponse response = httpClient.execute(httpGet);
      int statusCode = response.getStatusLine().getStatusCode();

      if(statusCode == HttpStatus.SC_OK) {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
      }
      else
      {
        throw new Exception("");
      }

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Null input returns an empty list at once. Only JSONException is caught, so a malformed entry
   * stops the loop with the countries parsed so far.
   */
  public List<Map<String,String>> parseCountryJSON(String jsonResponse){
    List<Map<String,String>> ret = new ArrayList<Map<String,String>>();
    if (jsonResponse == null) { return ret; }
    try{
      JSONObject jsonObj = new JSONObject(jsonResponse);
      JSONArray jsonArray = jsonObj.getJSONArray("list");

      for(int i=0;i<jsonArray.length();i++) {
        Map<String,String> map = new HashMap<String,String>();
        map.put("countryCd",jsonArray.getJSONObject(i).getString("COUNTRYCD"));
        map.put("countryName",jsonArray.getJSONObject(i).getString("COUNTRYNAME"));
        map.put("comment",jsonArray.getJSONObject(i).getString("COMMENT"));
        map.put("area",jsonArray.getJSONObject(i).getString("AREA"));
        ret.add(map);
      }
    }catch(JSONException ex){
    }
    return ret;
  }

  // 選択した国のランキングを読み込む
  View.OnClickListener searchListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Spinner countrySpinner = (Spinner)getView().findViewById(R.id.countrySpinner);
      // Clicks are ignored until the master list has loaded and a country is selected.
      if (countryList == null || countrySpinner.getSelectedItemPosition() < 0) { return; }

      new AsyncTask<Void, Void, Void>() {

        String result = "";

        @Override
        protected void onPreExecute() {
          // Any open dialog is dismissed before a new one replaces it, so the progressDialog field
          // refers to only one live dialog.
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          progressDialog= new ProgressDialog(getActivity());
          progressDialog.setTitle("通信中");
          progressDialog.setMessage("データ取得中・・・");
          progressDialog.setIndeterminate(false);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.show();

          final Spinner spinner = (Spinner)getView().findViewById(R.id.countrySpinner);

          int selectItem = spinner.getSelectedItemPosition();

          // country is set here, on the main thread before doInBackground starts, so doSearch
          // sends the code for the current selection.
          country =  countryList.get(selectItem).get("countryCd");
        }

        @Override
        protected Void doInBackground(Void... params) {
          // The network request runs off the main thread; result is set to null on failure.
          result = doSearch();
          return null;
        }

        @Override
        protected void onPostExecute(Void results) {
          // On failure a toast is shown, and parseJSON(null) then returns an empty list, which
          // clears the ranking.
          if (result == null && getActivity() != null) {
            Toast.makeText(getActivity(), "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", Toast.LENGTH_SHORT).show();
          }
          // JSONを解析してMapのリスト型の変数に格納
          List<Map<String,String>> _list = parseJSON(result);
          adapter =new SimpleAdapter(getActivity(), _list, R.layout.world_ranking_list, FROM, TO);
          // アダプタを設定
          listView.setAdapter(adapter);

          try {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
          } catch (Exception ee) {
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  };

  /**
   * Same request as doGet, but it sends the stored country field and waits up to 60 seconds both
   * to connect and on the socket.
   */
  public String doSearch(){
    String url = "https://" + getText(R.string.serverUrl) + "/mapp/worldRankingJSON.htm?";

    try {
      HttpGet httpGet = null;

      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("country", country));

      String paramStr = URLEncodedUtils.format(params, "UTF-8");

      httpGet = new HttpGet(url + paramStr);
      httpGet.setHeader("ClientName", "myojiAndroid");

      // Time out設定
      int timeoutSocket = 60000; // 通信タイムアウト
      int timeoutConnection = 60000; // 接続タイムアウト

      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
      HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
      HttpClient httpClient = new DefaultHttpClient(httpParams);

      HttpResponse response = httpClient.execute(httpGet);
      int statusCode = response.getStatusLine().getStatusCode();

      if(statusCode == HttpStatus.SC_OK) {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
      }
      else
      {
        throw new Exception("");
      }

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
