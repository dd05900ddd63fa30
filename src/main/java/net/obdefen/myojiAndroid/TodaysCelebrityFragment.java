/*
 * Shows a list of famous people born on a given month and day, fetched as JSON from the app's
 * server, and offers actions for each person through a pick-list dialog. On start, a worker thread
 * runs run(), which loads the list through doGet. When an email is saved in preferences it also
 * loads the membership record through getPremiumData, then signals handler, which parses the rows
 * with parseJSON, fills the ListView and closes the progress dialog. The search button repeats the
 * load in an AsyncTask for the month and day chosen in the two spinners, through doSearch. Tapping
 * a row copies that person's surname, given name, id, genre label and profile URLs into shared
 * fields, and ListDialogListener reads those fields, so a row tap must come before every dialog
 * choice.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that onStart can hand the fragment itself to a new Thread. The fields
 * below are shared by that thread, the handler, the AsyncTasks and the dialog listeners.
 */
public class TodaysCelebrityFragment extends Fragment implements Runnable {

    private OnFragmentInteractionListener mListener;
    /** 定数(データの紐付け) */
    private final static String[] FROM = {"name", "year", "genre", "celebrityId", "comment"};
    /** 定数(レイアウトの紐付け) */
    private final static int[] TO = { R.id.col1, R.id.col2, R.id.col3, R.id.col4, R.id.col5 };
    /** 結果格納用 */
    String jsonResult;
    /** プレミアム情報 */
    String premiumJson;
    /** 名字漢字 */
    String myojiKanji = "";
    /** 姓名 */
    String name = "";
    /** 分野 */
    String genre = "";
    /** 選択月 */
    String month = "";
    /** 選択日 */
    String day = "";
    /** X(Twitter)URL */
    String twitterUrl = "";
    /** FacebookURL */
    String facebookUrl = "";
    /** 有名人公式サイト */
    String siteUrl = "";
    /** 有名人ID */
    String celebrityId = "";
    /** プレミアム会員 */
    String isPremium = "0";
    /** ログインユーザID */
    int loginUserId = 0;

    /** リストビュー */
    ListView listView;
    /** アダプタ */
    private SimpleAdapter adapter;

    /** 進捗ダイアログ */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.todays_celebrity, container, false);

        // 月Spinner
        Spinner monthSpinner = (Spinner) view.findViewById(R.id.monthSpinner);
        // Both spinners list plain numbers as strings, so a spinner's selected item is exactly the
        // text later sent as the month or day query parameter.
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, monthStrings);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthAdapter);

        // 日Spinner
        Spinner daySpinner = (Spinner) view.findViewById(R.id.daySpinner);
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, dayStrings);
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(dayAdapter);

        // 本日の月日
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1 for the text value and the raw value as
        // the spinner position. For 15 March, MONTH is 2, so month becomes "3" and position 2
        // holds "3"; day becomes "15" and position 14 holds "15".
        month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
        day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        monthSpinner.setSelection(calendar.get(Calendar.MONTH));
        daySpinner.setSelection(calendar.get(Calendar.DAY_OF_MONTH) - 1);

        // Kept in a field because both the handler and the search task replace its adapter after
        // each load.
        listView = (ListView) view.findViewById(R.id.list);

        // 検索ボタン
        Button searchBtn = (Button) view.findViewById(R.id.searchButton);
        searchBtn.setOnClickListener(searchListener);

        // マイ削除
        Button celebrityListBtn = view.findViewById(R.id.celebrityListButton);;
        // Opens the user's own celebrity list only for members; the rules are in
        // celebrityListListener.
        celebrityListBtn.setOnClickListener(celebrityListListener);

        // 芸能人ニュース
        Button todaysNewsBtn = view.findViewById(R.id.mnkButton);
        // Opens a fixed news page in whichever app handles ACTION_VIEW for web links; it does not
        // depend on the loaded list.
        todaysNewsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://mnk-news.net/genre.htm?genreId=1");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * 開始
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // isAdded guards the getActivity calls below, which need an attached activity.
            if( ! isAdded() )   // まだこのフラグメントがアクティビティーに加えられていない場合
            {
                return;
            }
            // Reports the class's simple name to Firebase Analytics as both the screen name and
            // the screen class.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
            // 進捗ダイアログ作成
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancel可能にする
            progressDialog.setCancelable(true);
            // Back can dismiss the dialog but a touch outside cannot. Cancelling does not stop the
            // worker thread, whose result still reaches the handler.
            progressDialog.setCanceledOnTouchOutside(false);
            // 進捗ダイアログ表示
            progressDialog.show();

            // Runs run() off the main thread. Each onStart starts a fresh fetch and overwrites
            // progressDialog with a new dialog, which handleMessage later dismisses.
            new Thread(this).start();
        }
        catch( Exception e ) {
            // Any exception before the thread starts is only logged, and no fetch runs for this
            // start.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns the framework action bar and can be null; the resulting
            // exception is caught and logged, and the title stays unchanged.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("本日誕生日の有名人");
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

    }


    /**
     * 本日誕生日の情報取得
     */
    public void run() {
        // Runs on the worker thread. doGet sends no month or day parameters, so the server decides
        // which day comes back, while the month and day fields keep today's date from onCreateView
        // for the share texts.
        jsonResult = doGet();
        // サインイン情報を取得
        SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // Membership is looked up only when an email is saved. Otherwise premiumJson keeps what it
        // held, which is null on the first run.
        String email = pref.getString(getText(R.string.email).toString(), "");
        if (email.length() > 0) {
            premiumJson = getPremiumData();
        }

        // The message code is ignored; the handler reads jsonResult and premiumJson directly, so
        // both must be written before this send.
        handler.sendEmptyMessage(0);

    }

    private final String RESULT_FAIL = "0";
    private final String RESULT_SUCCESS = "1";

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment. That is what lets handleMessage touch the ListView and dialogs
     * after the worker thread ends.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        // A response counts as data unless it is null, empty or the literal text "fail". Anything
        // else goes to parseJSON, which yields an empty list for text it cannot parse.
        try {
            // null, 文字数が0、fail の場合以外
            if (jsonResult != null && jsonResult.length() != 0 && !jsonResult.equals("fail")){
                // JSONからListへ変換
                List<Map<String, String>> celebrities = parseJSON(jsonResult);
                // アダプタ設定
                adapter = new SimpleAdapter(TodaysCelebrityFragment.this.getActivity(), celebrities, R.layout.todays_celebrity_list, FROM, TO);
                // SimpleAdapter binds the keys in FROM to the views in TO by position: name to
                // col1, year to col2, genre to col3, celebrityId to col4 and comment to col5. The
                // three profile URLs are not bound to views, so the click handler reads them from
                // the row map by position.
                listView.setAdapter(adapter);
                // The anonymous listener captures this load's celebrities list, so position
                // indexes the same data the adapter shows.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TextView base = (TextView) view.findViewById(R.id.col1);
                        // The name column holds surname and given name joined by one space, as
                        // built in parseJSON, so the text before the first space is the surname.
                        // For example, "山田 太郎" gives myojiKanji "山田", and removing "山田 " leaves
                        // name "太郎".
                        name = base.getText().toString();
                        myojiKanji = name.substring(0, name.indexOf(" "));
                        name = name.replace(myojiKanji + " ", "");
                        // 有名人ID
                        celebrityId = ((TextView) view.findViewById(R.id.col4)).getText().toString();
                        // genre is read back from the row, so it holds the display label rather
                        // than the numeric code; the X post text uses it.
                        genre = ((TextView) view.findViewById(R.id.col3)).getText().toString();
                        // X(Twitter)URL
                        twitterUrl = celebrities.get(position).get("twitterUrl");
                        // FacebookURL
                        facebookUrl = celebrities.get(position).get("facebookUrl");
                        // サイトURL
                        siteUrl = celebrities.get(position).get("siteUrl");

                        // The order of these items must match the case numbers in
                        // ListDialogListener.onClick, which dispatches on the chosen index.
                        final CharSequence[] listItems = {"名字の由来", "編集", "X(twitter)でつぶやく",
                                "Facebookでいいね!", "LINEで送る", "有名人の詳細情報",
                                "有名人公式X(twitter)", "有名人公式Facebook", "有名人公式サイト"};
                        ListDialogListener listDialogListener = new ListDialogListener();
                        AlertDialog.Builder builder = new AlertDialog.Builder(TodaysCelebrityFragment.this.getActivity());
                        // Cancelable, so Back closes the list without a choice, and then no
                        // listener runs.
                        builder.setTitle("").setItems(listItems, listDialogListener).setCancelable(true);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });

                // サインイン情報を取得
                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String email = pref.getString(getText(R.string.email).toString(), "");
                // The membership JSON is read only for a signed-in user and only after a
                // successful list load; a failed list load leaves isPremium and loginUserId as
                // they were.
                if (email.length() > 0) {
                    if (premiumJson != null) {
                        try {
                            JSONObject object = new JSONObject(premiumJson);
                            // getString throws JSONException for a missing key. The catch below
                            // then skips the user id and the in-app purchase check, keeping the
                            // earlier values.
                            isPremium = object.getString("isPremium");
                            loginUserId = Integer.parseInt(object.getString("userId"));
                            // 課金情報
                            boolean isPremiumIAB = pref.getBoolean(getText(R.string.isPremiumIAB).toString(), false);
                            // A purchase flag saved in preferences overrides the server's answer:
                            // a user the server reports as "0" is treated as a member when the
                            // flag is true.
                            if(isPremiumIAB == true){
                                isPremium = "1";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                        .setPositiveButton("OK", null)
                        .show();
            }

            // 進捗ダイアログを終了
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismisses the dialog from the latest onStart only, because each start overwrites
                // progressDialog.
                progressDialog.dismiss();
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        }
    };

    /**
     * GET通信を利用し、JSONデータを取得
     * @return JSON文字列
     */
    public String doGet() {
        // Blocking call, made from the worker thread. It returns the body as UTF-8 text for an
        // HTTP 200 answer and null for any other status, a timeout or any exception. The
        // connection timeout is 10 seconds and the read timeout 20 seconds, shorter than the 60
        // seconds used by doSearch.
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/todaysCelebrityJSON.htm";
        HttpClient httpClient = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            // All three HttpGet requests in this class send the same ClientName header.
            httpGet.setHeader("ClientName", "myojiAndroid");
            // リクエストのタイムアウト設定(接続タイムアウト、通信タイムアウトの設定)
            HttpParams httpParameters = new BasicHttpParams();
            // 接続タイムアウトの設定
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            // 通信タイムアウトの設定
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);

            httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                // A non-200 status is turned into an exception so that it leaves through the same
                // catch as network errors and yields null.
                throw new Exception("");
            }

            // 受信データを取得
            HttpEntity entity = response.getEntity();
            String jsonResult = EntityUtils.toString(entity, "UTF-8");

            return jsonResult;

        } catch (Exception e) {
            return null;
        } finally {
            if (httpClient != null) {
                // Runs on success and on failure. It releases the client's connections only after
                // the body has already been read into a string.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * サインイン情報からプレミアム情報を取得する
     * @return JSON文字列
     */
    public String getPremiumData() {
        // The URL already ends in "?", so the encoded pairs become the query string, as in
        // "isPremiumJSON.htm?email=...&hashedPassword=...". URLEncodedUtils.format percent-encodes
        // each value as UTF-8 and joins the pairs with "&".
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/isPremiumJSON.htm?";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // サインイン情報
            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // Both values come from preferences with an empty-string default. run only calls this
            // method when the email is non-empty, but the stored hash is sent as it is.
            params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "")));
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpGet httpGet = new HttpGet(url + paramString);
            httpGet.setHeader("ClientName", "myojiAndroid");
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new Exception("");
            }

            // 受信データを取得
            HttpEntity entity = response.getEntity();
            String jsonResult = EntityUtils.toString(entity, "UTF-8");

            return jsonResult;

        } catch (Exception e) {
            // Any failure, including a non-200 status, returns null. The handler treats null as no
            // membership data and leaves isPremium unchanged.
            return null;
        }
    }

    /**
     * JSON文字列を、List<Map<String, String>>へ変換
     * @return List<Map<String, String>>
     */
    public List<Map<String, String>> parseJSON(String jsonString) {
        // Expects an object whose "list" array holds one object per person; each becomes a map
        // with the five adapter keys plus the three profile URLs. Any exception, from unparsable
        // text to a missing key, is swallowed and the rows built so far are returned, so the
        // result may be empty or partial but is never null.
        List<Map<String,String>> resultArrayList = new ArrayList<Map<String,String>>();

        try {
            JSONObject personal = new JSONObject(jsonString);
            JSONArray jsonArray = personal.getJSONArray("list");

            // 有名人分野マップ
            Map<String, String> celebrityGenreMap = new HashMap<String, String>();
            // Maps two-digit genre codes to the labels shown in col3. A code outside "01" to "11"
            // maps to null, and SimpleAdapter then shows an empty genre for that row.
            celebrityGenreMap.put("01", "スポーツ選手");
            celebrityGenreMap.put("02", "芸能人");
            celebrityGenreMap.put("03", "政治家");
            celebrityGenreMap.put("04", "経営者");
            celebrityGenreMap.put("05", "音楽家");
            celebrityGenreMap.put("06", "芸術家");
            celebrityGenreMap.put("07", "文学者");
            celebrityGenreMap.put("08", "研究者");
            celebrityGenreMap.put("09", "医学");
            celebrityGenreMap.put("10", "歴史");
            celebrityGenreMap.put("11", "その他");

            //JSON格納
            for(int i=0; i<jsonArray.length() ;i++) {
                Map<String, String> map = new HashMap<String, String>();
                // Surname and given name are joined with exactly one space, which the row click
                // handlers rely on to split them again.
                map.put("name", jsonArray.getJSONObject(i).getString("myojiKanji") + " " + jsonArray.getJSONObject(i).getString("name"));
                // A birth year of "0" is shown as empty; any other year gets the 年 suffix, so
                // "1980" becomes "1980年".
                if (jsonArray.getJSONObject(i).getString("birthYear").equals("0")) {
                    map.put("year", "");
                }
                else {
                    map.put("year", jsonArray.getJSONObject(i).getString("birthYear") + "年");
                }
                map.put("genre", celebrityGenreMap.get(jsonArray.getJSONObject(i).getString("genre")));
                // The 【備考】 prefix is added even when the server's comment is empty.
                map.put("comment", "【備考】" + jsonArray.getJSONObject(i).getString("comment"));
                map.put("celebrityId", jsonArray.getJSONObject(i).getString("celebrityId"));
                // getString throws for a missing key, so every row must carry all three URL keys.
                // An empty string means no link, which dialog cases 6 to 8 test with length() ==
                // 0.
                map.put("twitterUrl", jsonArray.getJSONObject(i).getString("twitterUrl"));
                map.put("facebookUrl", jsonArray.getJSONObject(i).getString("facebookUrl"));
                map.put("siteUrl", jsonArray.getJSONObject(i).getString("siteUrl"));
                resultArrayList.add(map);
            }
        }
        catch (Exception e) {}

        return resultArrayList;
    }


    /**
     * 有名人名字アクセスカウント
     */
    public void doMyojiCelebrityAccessCount(String celebrityId) {
        // Built from the http and serverUrl string resources rather than a fixed https prefix; the
        // only query parameter is the celebrity id.
        String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/mapp/myojiCelebrityAccessCount.htm?";
        try {
            // リクエストパラメータ
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // 有名人ID
            nameValuePairs.add(new BasicNameValuePair("celebrityId", celebrityId));
            // HTTP通信
            NetworkUtil netUtil = new NetworkUtil();
            // The value returned by getData is not used, and every exception is swallowed, so a
            // failed count never reaches the user.
            netUtil.doGetHttp(url, nameValuePairs);
            netUtil.getData();

        }
        catch (Exception e) {}
    }

    /**
     * 有名人名字ListDialogリスナ
     */
    public class ListDialogListener implements DialogInterface.OnClickListener {
        /**
         * Runs on the UI thread when a dialog item is chosen; which is that item's index in
         * listItems. It first fires the access count for the current celebrityId on the thread
         * pool, for every choice, including choices that only show a sign-in prompt.
         */
        public void onClick(DialogInterface dialog, int which) {
            // サインイン情報を取得
            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String email = pref.getString(getText(R.string.email).toString(), "");
            String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");

            // 有名人名字アクセスカウントAsyncTask
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }
                @Override
                protected Void doInBackground(Void... value) {
                    try {
                        // 有名人名字アクセスカウント
                        doMyojiCelebrityAccessCount(celebrityId);
                    }
                    catch( Exception e ) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                }
            }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

            // fragment取得
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // fragmentのパラメータ
            Bundle bundle = new Bundle();

            switch (which) {
                // 名字由来表示
                case 0:
                    // fragment表示
                    bundle.putString("myojiKanji", myojiKanji);
                    // Opens the surname-origin screen, passing only the surname; addToBackStack
                    // lets Back return to this list.
                    SearchResultFragment resultFragment = new SearchResultFragment();
                    resultFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment, resultFragment, "SearchResultFragment");
                    // スタックに積む
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                // 編集
                case 1:
                    // Editing needs both a saved email and a saved password hash; if either is
                    // empty, the user is offered sign-in or registration instead.
                    if (email.length() == 0 || hashedPassword.length() == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("編集")
                                .setMessage("「有名人情報の編集」機能を使用するには、基本情報設定が必要です。\n設定済みの方は「ログイン画面へ」からログインをお願いします。はじめての方は「基本情報設定」からお願いします。")
                                .setPositiveButton("ログイン画面へ", new NoLoginListener())
                                .setNeutralButton("基本情報設定", new NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                    }
                    else {
                        // fragment表示
                        bundle.putString("celebrityId", celebrityId);
                        // EditListener opens the same editor fragment with the same two arguments,
                        // so the two paths stay consistent.
                        bundle.putString("flgNewData", "0");
                        MyojiCelebrityEditFragment editFragment = new MyojiCelebrityEditFragment();
                        editFragment.setArguments(bundle);
                        transaction.replace(R.id.fragment, editFragment, "MyojiCelebrityEditFragment");
                        // スタックに積む
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
                // X(twitter)でつぶやく
                case 2:
                    // The post uses the month and day fields, which hold today's date until a
                    // search replaces them with the spinner values.
                    try {
                        // 2次URLエンコード
                        String contents = "【名字由来net】誕生日" + month + "月" + day + "日 " + genre + " " + myojiKanji + name + "さんの名字情報はこちら https://myoji-yurai.net/searchResult.htm?myojiKanji=" + URLEncoder.encode(myojiKanji) + " #名字由来 #ニュース #芸能";
                        // The surname was percent-encoded once inside the link, and now the whole
                        // text is encoded again as the text parameter. After the share page
                        // decodes the parameter once, the link still carries an encoded surname.
                        contents = URLEncoder.encode(contents, "UTF-8");
                        Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + contents);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                // Facebookでいいね!
                case 3:
                    try {
                        // The failure to start the view intent is only logged, so no message
                        // reaches the user.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/share.php?u=https://myoji-yurai.net/searchResult.htm?myojiKanji=" + myojiKanji));
                        startActivity(intent);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // LINEで送る
                case 4:
                    // パッケージマネージャーを取得
                    PackageManager pm = getActivity().getPackageManager();
                    try {
                        // LINEはインストールされている？
                        ApplicationInfo info = pm.getApplicationInfo("jp.naver.line.android", 0);
                        // URLエンコード
                        String contents = URLEncoder.encode(myojiKanji + name + "さんの名字の由来はこちら" + "https://myoji-yurai.net/searchResult.htm?myojiKanji=" + myojiKanji, "UTF-8");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The whole message, link included, is percent-encoded as UTF-8 and placed
                        // after the msg/text/ path of the line scheme.
                        intent.setData(Uri.parse("line://msg/text/" + contents));
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        // インストールされていない場合、その旨ダイアログ表示
                        new AlertDialog.Builder(getActivity())
                                .setTitle("")
                                .setMessage("LINEがインストールされていません")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    break;
                // 有名人の詳細情報
                case 5:
                    // Looks the person up on Japanese Wikipedia by surname and given name run
                    // together without the space, as in "山田太郎", encoded as UTF-8.
                    try {
                        // URLエンコード
                        String contents = URLEncoder.encode(myojiKanji + name, "UTF-8");
                        //「ウェブページを開く」Actionで起動するIntent
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ja.wikipedia.org/wiki/" + contents));
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                // 有名人公式X(twitter)
                case 6:
                    // ログイン情報なし、かつURLが存在しない場合
                    if ((email.length() == 0 || hashedPassword.length() == 0) && twitterUrl.length() == 0) {
                        // Each of the three profile-link cases has three outcomes. Without a saved
                        // sign-in and with no link, the user gets a sign-in or registration
                        // prompt. With a sign-in but no link, editing is offered through
                        // EditListener. Any stored link opens directly, signed in or not.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("有名人公式X(twitter)")
                                .setMessage("まだ有名人公式X(twitter)アカウントが登録されていません。名字由来netに無料会員すると、公式X(twitter)情報を編集できるようになります。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new NoLoginListener())
                                .setNeutralButton("新規登録", new NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                    } else {
                        // URLが存在しない場合
                        if (twitterUrl.length() == 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("有名人公式X(twitter)")
                                    .setMessage("まだ有名人公式X(twitter)アカウントが登録されていません。公式X(twitter)情報を編集しますか？")
                                    .setPositiveButton("編集する", new EditListener())
                                    .setNegativeButton("キャンセル", null)
                                    .show();
                        } else {
                            // twitterUrl is appended to the site root as it is, so the stored
                            // value is expected to be just the account part.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterUrl));
                            startActivity(intent);
                        }
                    }
                    break;
                // 有名人公式Facebook
                case 7:
                    // ログイン情報なし、かつURLが存在しない場合
                    if ((email.length() == 0 || hashedPassword.length() == 0) && facebookUrl.length() == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("有名人公式Facebook")
                                .setMessage("まだ有名人公式Facebookアカウントが登録されていません。名字由来netに無料会員すると、公式Facebook情報を編集できるようになります。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new NoLoginListener())
                                .setNeutralButton("新規登録", new NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                    } else {
                        // URLが存在しない場合
                        if (facebookUrl.length() == 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("有名人公式Facebook")
                                    .setMessage("まだ有名人公式Facebookアカウントが登録されていません。公式Facebook情報を編集しますか？")
                                    .setPositiveButton("編集する", new EditListener())
                                    .setNegativeButton("キャンセル", null)
                                    .show();
                        } else {
                            // facebookUrl is appended to the site root in the same way as the X
                            // account.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookUrl));
                            startActivity(intent);
                        }
                    }
                    break;
                // 有名人公式サイト
                case 8:
                    // ログイン情報なし、かつURLが存在しない場合
                    if ((email.length() == 0 || hashedPassword.length() == 0) && siteUrl.length() == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("有名人公式サイト")
                                .setMessage("まだ有名人公式サイトが登録されていません。名字由来netに無料会員すると、公式サイト情報を編集できるようになります。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new NoLoginListener())
                                .setNeutralButton("新規登録", new NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                    } else {
                        // URLが存在しない場合
                        if (siteUrl.length() == 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("有名人公式サイト")
                                    .setMessage("まだ有名人公式サイトが登録されていません。公式サイト情報を編集しますか？")
                                    .setPositiveButton("編集する", new EditListener())
                                    .setNegativeButton("キャンセル", null)
                                    .show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + siteUrl));
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }
    }

    /** ログインリスナ */
    public class NoLoginListener implements DialogInterface.OnClickListener{
        /**
         * Serves the sign-in prompts: the positive button opens the settings fragment and the
         * neutral button opens the registration-choice fragment. The negative buttons in those
         * dialogs have a null listener and only close the dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ボタン押下時のfragment
            switch (which) {
                // ログイン画面へ
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                // 新規登録
                case DialogInterface.BUTTON_NEUTRAL:
                    FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                    transaction2.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                    transaction2.addToBackStack(null);
                    transaction2.commit();
                    break;
            }
        }
    }

    /** 基本情報設定リスナ */
    public class GoToPreferenceListener implements DialogInterface.OnClickListener{
        /**
         * Only the positive button is handled; any other button just closes the dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ボタン押下時のfragment
            switch (which) {
                // 基本情報設定ボタン
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                    transaction2.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    transaction2.addToBackStack(null);
                    transaction2.commit();
                    break;
            }
        }
    }

    /** 編集リスナ */
    public class EditListener implements DialogInterface.OnClickListener{

        /**
         * Opens the editor for the celebrityId of the last tapped row, with the same arguments as
         * the edit choice in ListDialogListener.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ボタン押下時のfragment
            switch (which) {
                // 編集する
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // fragmentのパラメータ
                    Bundle bundle = new Bundle();
                    bundle.putString("celebrityId", celebrityId);
                    bundle.putString("flgNewData", "0");
                    // fragment表示
                    MyojiCelebrityEditFragment editFragment = new MyojiCelebrityEditFragment();
                    editFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment, editFragment, "MyojiCelebrityEditFragment");
                    // スタックに積む
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }

    /** プレミアムリスナ */
    public class PremiumListener implements DialogInterface.OnClickListener{

        /**
         * The positive button opens the membership sign-up fragment; any other button only closes
         * the dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ボタン押下時のfragment
            switch (which) {
                // プレミアム会員登録ボタン
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment, new JoinPremiumFragment(), "JoinPremiumFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }


    /** 有名人一覧取得リスナ */
    View.OnClickListener celebrityListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // isPremium becomes "1" only in the initial load's handler, from the membership JSON
            // or the saved purchase flag. A search does not refresh it, and it stays "0" until
            // that handler has run.
            if (isPremium.equals("1")) {
                // fragment表示
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                // loginUserId comes from the membership JSON and stays 0 if none was read.
                bundle.putInt("loginUserId", loginUserId);
                CelebrityListFragment celebrityListFragment = new CelebrityListFragment();
                celebrityListFragment.setArguments(bundle);
                transaction.replace(R.id.fragment, celebrityListFragment, "CelebrityListFragment");
                // スタックに積む
                transaction.addToBackStack(null);
                transaction.commit();
            }
            // プレミアム会員でない場合
            else {
                // サインイン情報を取得
                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String email = pref.getString(getText(R.string.email).toString(), "");
                // Non-members with no saved email are offered sign-in or registration; signed-in
                // non-members are offered membership instead.
                if (email.length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("マイ削除")
                            .setMessage(
                                    "「マイ削除」機能では、ご自身で追加した有名人を一覧で見ることができ、削除ができるようになります。ご利用には名字由来netプレミアム・Pro会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。"
                            )
                            .setPositiveButton("ログイン画面へ", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
                // ログイン済みの場合、プレミアムへ誘導
                else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("マイ削除")
                            .setMessage(
                                "「マイ削除」機能では、ご自身で追加した有名人を一覧で見ることができ、削除ができるようになります。ご利用には名字由来netプレミアム・Pro会員登録が必要です。こちらよりプレミアム・Pro会員登録をお願いいたします。"
                            )
                            .setPositiveButton("プレミアム・Pro会員登録", new PremiumListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
            }
        }
    };

    /** 誕生日検索リスナ */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onPreExecute runs on the UI thread before doInBackground, so month and day hold the
            // spinner values before doSearch reads them on a pool thread.
            new AsyncTask<Void, Void, Void>() {

                String result = "";

                @Override
                protected void onPreExecute() {
                    // 画面にある月を取得
                    Spinner monthSpinner = (Spinner) getView().findViewById(R.id.monthSpinner);
                    // The spinner items are plain number strings such as "3" and "15", the same
                    // form doSearch sends.
                    String selectedMonth = monthSpinner.getSelectedItem().toString();
                    TodaysCelebrityFragment.this.month = selectedMonth;

                    // 画面にある日を取得
                    Spinner daySpinner = (Spinner) getView().findViewById(R.id.daySpinner);
                    String selectedDay = daySpinner.getSelectedItem().toString();
                    TodaysCelebrityFragment.this.day = selectedDay;

                }

                @Override
                protected Void doInBackground(Void... params) {
                    result = doSearch();
                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    // Stops if the fragment was detached while the request ran, because the steps
                    // below need its activity and views.
                    if (!isAdded()) {
                        return;
                    }
                    // The method goes on after the notice: parseJSON's catch turns the null result
                    // into an empty list, so the old rows are replaced by an empty list.
                    if (result == null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    // JSONからListへ変換
                    List<Map<String, String>> celebrities = parseJSON(result);
                    // アダプタ設定
                    adapter = new SimpleAdapter(TodaysCelebrityFragment.this.getActivity(), celebrities, R.layout.todays_celebrity_list, FROM, TO);
                    listView.setAdapter(adapter);
                    // Same row handling as the initial load, bound to this search's celebrities
                    // list.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            TextView base = (TextView) view.findViewById(R.id.col1);
                            name = base.getText().toString();
                            myojiKanji = name.substring(0, name.indexOf(" "));
                            name = name.replace(myojiKanji + " ", "");
                            // 有名人ID
                            celebrityId = ((TextView) view.findViewById(R.id.col4)).getText().toString();
                            genre = ((TextView) view.findViewById(R.id.col3)).getText().toString();
                            // X(Twitter)URL
                            twitterUrl = celebrities.get(position).get("twitterUrl");
                            // FacebookURL
                            facebookUrl = celebrities.get(position).get("facebookUrl");
                            // サイトURL
                            siteUrl = celebrities.get(position).get("siteUrl");

                            final CharSequence[] listItems = {"名字の由来", "編集", "X(twitter)でつぶやく",
                                    "Facebookでいいね!", "LINEで送る", "有名人の詳細情報",
                                    "有名人公式X(twitter)", "有名人公式Facebook", "有名人公式サイト"};
                            ListDialogListener listDialogListener = new ListDialogListener();
                            AlertDialog.Builder builder = new AlertDialog.Builder(TodaysCelebrityFragment.this.getActivity());
                            builder.setTitle("").setItems(listItems, listDialogListener).setCancelable(true);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });

                    // The title names the searched date; for 15 March it reads "3月15日誕生日の有名人".
                    ActionBar actionBar = getActivity().getActionBar();
                    actionBar.setTitle(month + "月" + day + "日誕生日の有名人");
                }
            }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
    };

    // 月リスト
    private String[] monthStrings = {"1", "2", "3", "4", "5", "6",
            "7", "8", "9", "10", "11", "12"};
    // 日リスト
    private String[] dayStrings = {"1", "2", "3", "4", "5", "6",
            "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
            "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};

    String prefecture = "";


    /**
     * GET通信を利用し、指定月日のJSONデータを取得
     * @return JSON文字列
     */
    public String doSearch() {
        HttpClient httpClient = null;
        try {
            // Sends month and day as query parameters, as in
            // "todaysCelebrityJSON.htm?month=3&day=15", with 60-second connection and read
            // timeouts. Like doGet, it returns the UTF-8 body for HTTP 200 and null for any other
            // status or exception, and shuts the client down in finally.
            String url = "https://" + getText(R.string.serverUrl) + "/mapp/todaysCelebrityJSON.htm?";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("month", month));
            params.add(new BasicNameValuePair("day", day));
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpGet httpGet = new HttpGet(url + paramString);
            httpGet.setHeader("ClientName", "myojiAndroid");

            // リクエストのタイムアウト設定(接続タイムアウト、通信タイムアウトの設定)
            HttpParams httpParameters = new BasicHttpParams();
            // 接続タイムアウトの設定
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
            // 通信タイムアウトの設定
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);

            httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new Exception("");
            }

            // 受信データを取得
            HttpEntity entity = response.getEntity();
            String jsonResult = EntityUtils.toString(entity, "UTF-8");

            return jsonResult;

        } catch (Exception e) {
            return null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
