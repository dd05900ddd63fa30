/*
 * Shows the celebrities registered by the logged-in user, fetched as JSON from the app's server,
 * and offers actions for each row: surname search, edit, delete, share on X or Facebook, or a
 * Wikipedia lookup. On each start a progress dialog is shown and run() is started on a new thread;
 * it calls doGet() and then signals the handler. handleMessage() parses the body with parseJSON(),
 * binds it to the ListView and dismisses the dialog. Tapping a row copies its myojiKanji, name,
 * genre and id out of the row's views into fields that the dialog listeners and doDelete() read.
 * Deletion runs doDelete() in an AsyncTask, and after the user confirms success, run() is started
 * again so the list is fetched anew.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the fragment itself is the body of the worker thread. onStart() and
 * DeleteOkListener start it in the same way, so a reload after a delete is just another fetch.
 */
public class CelebrityListFragment extends Fragment implements Runnable {

    private OnFragmentInteractionListener mListener;
    /**
     * Bundle key for the logged-in user's id. onSaveInstanceState writes under the same literal
     * key.
     */
    private static final String ARG_PARAM1 = "loginUserId";

    /**
     * These four fields hold the most recently tapped row, set by the item click handler and read
     * by ListDialogListener, the share intents and doDelete(). They stay empty until a row is
     * tapped.
     */
    String myojiKanji = "";
    String name = "";
    String genre = "";
    String celebrityId = "";
    /**
     * Written by the worker thread in run() and read afterwards by handleMessage(). Null means the
     * request failed.
     */
    String responseText;
    /**
     * Sent to the server as createdUserId by doGet(). It stays 0 when the fragment has no
     * arguments.
     */
    int loginUserId;

    /**
     * Shared by onStart() and DeleteOkListener, each of which replaces it with a new dialog.
     * handleMessage() dismisses whichever dialog it refers to at that time.
     */
    private ProgressDialog progressDialog;
    private final String RESULT_FAIL = "0";
    private final String RESULT_SUCCESS = "1";

    /**
     * Parallel to TO: the value under FROM[i] is shown in view TO[i]. So the id lands in col4 and
     * the genre label in col3, which is where the item click handler reads them back.
     */
    private static final String[] FROM = {"name", "birth", "genre", "celebrityId", "comment"};
    private static final int[] TO = {R.id.col1, R.id.col2, R.id.col3, R.id.col4, R.id.col5};

    /**
     * Set in onCreateView() and filled later by handleMessage() once data arrives.
     */
    ListView listView;
    private SimpleAdapter adapter;

    public CelebrityListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, loginUserId keeps its default of 0.
        if (getArguments() != null) {
            loginUserId = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("loginUserId", loginUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.celebrity_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        // Runs on every start, so coming back to this fragment from the back stack fetches the
        // list again.
        super.onStart();
        try {
            // Stops before the dialog and the fetch when the fragment is not attached, since both
            // need getActivity().
            if (!isAdded()){return;}

            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics;
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            String fragmentName = this.getClass().getSimpleName();
            // Reports the class's simple name as both the screen name and the screen class.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), fragmentName, fragmentName);

            //通信中ダイアログ表示
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can cancel the dialog, but a touch outside cannot. Cancelling only hides the
            // dialog; the fetch thread keeps running and handleMessage() still fills the list.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //通信処理をマルチスレッドで実行する
            new Thread(this).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // アクションバー変更
            android.app.ActionBar actionBar;
            // getActionBar() returns the framework action bar, which can be null. The resulting
            // exception is caught below and the title is left unchanged.
            actionBar = getActivity().getActionBar();
            actionBar.setTitle("マイ削除");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs off the UI thread and only stores the body, so all view work happens in
     * handleMessage(). Message 0 carries no data; the handler reads responseText instead.
     */
    @Override
    public void run() {
        //通信処理
        responseText = doGet();
        //呼び出し終わったら、ハンドラーにメッセージを送る
        handler.sendEmptyMessage(0);
    }

    // 通信処理
    public String doGet() {
        //GetでWebAPIに接続してURLでデータ取得する
        String url = "";
        // Declared outside the try so the finally block can shut it down on every path.
        cz.msebera.android.httpclient.client.HttpClient httpClient = null;

        try {
            // The parameter string is appended right after the trailing '?'. Example: loginUserId
            // 42 gives ...celebrityListJSON.htm?createdUserId=42.
            url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/mapp/celebrityListJSON.htm?";
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("createdUserId", Integer.toString(loginUserId)));
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            HttpGet httpGet = new HttpGet(url + paramString);
            httpGet.setHeader("ClientName", "myojiAndroid");

            //タイムアウトの設定
            BasicHttpParams httpParameters = new BasicHttpParams();
            // The connection must open within 10 s, and each read waits at most 20 s. A timeout
            // throws and becomes null below.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);

            httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(httpGet);

            // Any status other than 200 is thrown so it joins the catch path and yields null, the
            // same as a network error.
            if (response.getStatusLine().getStatusCode() != 200) throw new Exception("");

            //取得データをStringに変換して返す
            return EntityUtils.toString(response.getEntity(), "UTF-8");

        } catch (Exception e) {
            // Callers treat null as failure: handleMessage() then shows the could-not-fetch
            // notice.
            return null;
        } finally {
            if (httpClient != null) {
                // Runs on every exit, including after the body has been read into a String. This
                // releases the connections of the client created for this one call.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    // 通信処理(削除)
    public String doDelete() {
        //GetでWebAPIに接続して削除を依頼する
        String url = "";
        cz.msebera.android.httpclient.client.HttpClient httpClient = null;

        try {
            // Sends the stored email and hashed password together with the celebrityId of the last
            // tapped row.
            url = "https://" + getText(R.string.serverUrl).toString() + "/mapp/celebrityDelete.htm?";
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // Mode 0 is Context.MODE_PRIVATE. This runs on the AsyncTask's background thread. If
            // the fragment has been detached, getActivity() is null, the exception is caught and
            // null is returned.
            SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
            // A missing setting becomes an empty string, which is still sent.
            params.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", settings.getString(getText(R.string.hashedPassword).toString(), "")));
            params.add(new BasicNameValuePair("celebrityId", celebrityId));
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpGet httpGet = new HttpGet(url + paramString);
            httpGet.setHeader("ClientName", "myojiAndroid");

            //タイムアウトの設定
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);

            httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(httpGet);

            // Non-200 responses give null. Otherwise the raw body is returned, and DeleteListener
            // counts the delete as done only when that body is exactly "success".
            if (response.getStatusLine().getStatusCode() != 200) throw new Exception("");

            //取得データをStringに変換して返す
            return EntityUtils.toString(response.getEntity(), "UTF-8");

        } catch (Exception e) {
            return null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    //JSON文字列→リスト型の配列に変換
    public List<Map<String, String>> parseJSON(String str) {

        // Returned even on a parse error, so callers never get null. It may be empty or hold only
        // the rows parsed before the failure.
        List<Map<String, String>> dataList = new ArrayList<>();
        Map<String, String> data;

        try {
            //JSON文字列からJSONObjectを作成
            JSONObject root = new JSONObject(str);
            // Expects a top-level object whose "list" array holds one object per celebrity. A
            // missing key throws JSONException and yields an empty list.
            JSONArray objArray = root.getJSONArray("list");


            // Maps the two-digit genre code from the server to a display label. This map is
            // rebuilt on every call, and an unknown code puts null in that row's genre.
            Map<String, String> genreMap = new HashMap<String, String>() {
                {
                    put("01", "スポーツ選手");
                    put("02", "芸能人");
                    put("03", "政治家");
                    put("04", "経営者");
                    put("05", "音楽家");
                    put("06", "芸術家");
                    put("07", "文学者");
                    put("08", "研究者");
                    put("09", "医学");
                    put("10", "歴史");
                    put("11", "その他");
                }

            };

            String birth;
            for (int i = 0; i < objArray.length(); i++) {
                data = new HashMap<>();

                // Joins myojiKanji and name with one space. The item click handler relies on the
                // first space to split them back apart.
                data.put("name",
                        objArray.getJSONObject(i).getString("myojiKanji")
                                + " "
                                + objArray.getJSONObject(i).getString("name"));

                // Each part is appended only when it is not "0", so unknown parts drop out.
                // Example: birthYear "0", birthMonth "4", birthDay "0" gives "4月"; all three "0"
                // give an empty string.
                birth = "";
                if (!objArray.getJSONObject(i).getString("birthYear").equals("0")) {
                    birth += objArray.getJSONObject(i).getString("birthYear") + "年";
                }
                if (!objArray.getJSONObject(i).getString("birthMonth").equals("0")) {
                    birth += objArray.getJSONObject(i).getString("birthMonth") + "月";
                }
                if (!objArray.getJSONObject(i).getString("birthDay").equals("0")) {
                    birth += objArray.getJSONObject(i).getString("birthDay") + "日";
                }
                data.put("birth", birth);

                data.put("genre", genreMap.get(objArray.getJSONObject(i).getString("genre")));
                // The comment is prefixed with the "【備考】" (remarks) label.
                data.put("comment", "【備考】" + objArray.getJSONObject(i).getString("comment"));
                // Stored so SimpleAdapter places it in col4, where the click handler reads it
                // back.
                data.put("celebrityId", objArray.getJSONObject(i).getString("celebrityId"));

                // A row is added only after every field has been read. An item missing any key is
                // therefore dropped, along with every item after it.
                dataList.add(data);
            }
        } catch (JSONException e) {
        }
        // Reached after a swallowed JSONException too, with whatever rows were added before it.
        return dataList;
    }

    //ハンドラー
    private Handler handler = new Handler() {
        // The handler is made with the no-argument constructor, so it uses the looper of the
        // thread that constructs the fragment. handleMessage() touches views and dialogs, so that
        // must be the UI thread.
        @Override
        //呼び出し元のスレッドから戻ってきた際の処理
        public void handleMessage(Message msg) {

            try {
                // A body equal to the literal "fail" is treated as a failure, just like null or
                // empty.
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    // JSON形式のデータをパースする
                    List<Map<String, String>> dataList = parseJSON(responseText);

                    // A new adapter is built on every fetch, so a reload after a delete replaces
                    // the whole list.
                    adapter = new SimpleAdapter(
                            getActivity().getApplicationContext(),
                            dataList,
                            R.layout.myoji_celebrity_list,
                            FROM,
                            TO);

                    listView.setAdapter(adapter);
                    // Set again on each fetch, replacing the previous listener.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            //クリックしたアイテムの変数を取得
                            TextView textView = (TextView) view.findViewById(R.id.col1);
                            name = textView.getText().toString();
                            // Example: col1 shows "A B", so myojiKanji becomes "A", and removing
                            // "A " leaves name "B".
                            myojiKanji = name.substring(0, name.indexOf(" "));
                            name = name.replace(myojiKanji + " ", "");

                            // Relies on the FROM/TO mapping. col3 holds the genre label, not its
                            // code.
                            celebrityId = ((TextView) view.findViewById(R.id.col4)).getText().toString();
                            genre = ((TextView) view.findViewById(R.id.col3)).getText().toString();

                            // The position of each entry is the which index handled by
                            // ListDialogListener: 0 origin search, 1 edit, 2 delete, 3 X, 4
                            // Facebook, 5 Wikipedia.
                            String[] listStrings = {"名字の由来", "編集", "削除", "X(twitter)でつぶやく", "Facebookでいいね!", "有名人の詳細情報"};
                            ListDialogListener listener = new ListDialogListener();

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("")
                                    .setItems(listStrings, listener)
                                    .setCancelable(true);
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    });

                    // Checked after the adapter is set, so an empty result still clears the list
                    // before the notice that nothing is registered yet.
                    if (dataList == null || dataList.size() == 0) {
                        //有名人が登録されていない場合
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("まだ有名人情報が登録されていません。")
                                .setPositiveButton("OK", null)
                                .show();

                    }
                } else if (getActivity() != null) {
                    // Reached only with an attached activity, since the builder needs it as
                    // context.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setPositiveButton("OK", null)
                            .show();
                }

                //通信中ダイアログを閉じる
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Runs in both branches and closes whichever dialog progressDialog currently
                    // refers to.
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the row action menu, where which is the index into listStrings. A transaction is
     * begun on every click, but only cases 0 and 1 commit one.
     */
    public class ListDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            FragmentTransaction ft;
            ft = getFragmentManager().beginTransaction();
            Bundle args = new Bundle();

            switch (which) {
                case 0:
                    //検索結果表示
                    args.putString("myojiKanji", myojiKanji);
                    // Passes only myojiKanji and replaces the content of R.id.fragment with the
                    // search result.
                    SearchResultFragment searchResultFragment = new SearchResultFragment();
                    searchResultFragment.setArguments(args);
                    ft.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
                    // Back returns to this list, and its onStart() then fetches the list again.
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                case 1:
                    //編集
                    SharedPreferences settings = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                    String email = settings.getString(getText(R.string.email).toString(), "");
                    String hashedPassword = settings.getString(getText(R.string.hashedPassword).toString(), "");

                    // Both stored credentials must be non-empty. Otherwise NoLoginListener offers
                    // login (positive button) or registration (neutral button).
                    if (email.length() == 0 || hashedPassword.length() == 0){

                        new AlertDialog.Builder(getActivity())
                                .setTitle("編集")
                                .setMessage("「有名人情報の編集」機能を使用するには、名字由来netへの基本情報設定が必要です。" + "\n"
                                        + "設定済みの方は「ログイン画面へ」からログインをお願いします。"
                                        + "はじめての方は「基本情報設定」から登録をお願いします。")
                                .setPositiveButton("ログイン画面へ", new NoLoginListener())
                                .setNeutralButton("基本情報設定", new NoLoginListener())
                                .setNegativeButton("キャンセル", null)
                                .show();

                    }else{
                        args.putString("celebrityId", celebrityId);
                        // "0" marks editing the existing entry named by celebrityId.
                        // celebrityEditButtonListener passes "1" with only myojiKanji.
                        args.putString("flgNewData", "0");
                        MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
                        myojiCelebrityEditFragment.setArguments(args);
                        ft.replace(R.id.fragment, myojiCelebrityEditFragment, "MyojiCelebrityEditFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                    break;
                case 2:
                    // Only the neutral button is wired to delete, and cancel has no listener.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("有名人を削除")
                            .setMessage(myojiKanji + name + "さんの情報を削除してもよろしいですか？")
                            .setNeutralButton("削除", new DeleteListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    break;
                case 3:
                    //twitterでつぶやく
                    try {

                        // The link's myojiKanji is encoded once by itself, and the whole text is
                        // then encoded again for the intent URL. After the tweet page decodes the
                        // text, the link still carries an encoded query value.
                        String tweetText = URLEncoder.encode("【名字由来net】"
                                + genre + " "
                                + myojiKanji + name + "さんの名字情報はこちら "
                                + "https://name-info.example/searchResult.htm?myojiKanji="
                                + URLEncoder.encode(myojiKanji)
                                + " #名字由来 #ニュース #芸能", "UTF-8");
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/intent/tweet?text=" + tweetText));
                        startActivity(intent);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    //facebook
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/share.php?u=https://name-info.example/searchResult.htm?myojiKanji=" + myojiKanji));
                        startActivity(intent);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    //wikipedia
                    try {
                        // myojiKanji and name are joined without a space to form the article title
                        // and percent-encoded as UTF-8. Example: "A" and "B" give the path segment
                        // "AB".
                        String encodedParam = URLEncoder.encode(myojiKanji + name, "UTF-8");

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://ja.wikipedia.org/wiki/" + encodedParam));
                        startActivity(intent);


                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the positive button navigates, to PreferenceFragment. Any other button just closes the
     * dialog.
     */
    public class GoToPreferenceListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which) {
            FragmentTransaction ft;
            ft = getFragmentManager().beginTransaction();

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ft.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The positive button opens PreferenceFragment and the neutral button opens
     * UserRegistSelectFragment. Both are added to the back stack.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            FragmentTransaction ft;
            ft = getFragmentManager().beginTransaction();

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ft.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    ft.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Attached to the neutral OK button of the deletion-success dialog. It shows a new progress
     * dialog and reruns run() on a fresh thread, so the list is fetched without the deleted entry.
     */
    public class DeleteOkListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                // Must match BUTTON_NEUTRAL because the success dialog sets its OK with
                // setNeutralButton.
                case DialogInterface.BUTTON_NEUTRAL: //ok button

                    //通信中ダイアログ表示
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("データ取得中・・・");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    //通信処理をマルチスレッドで実行する
                    new Thread(CelebrityListFragment.this).start();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Attached to the neutral "削除" button of the confirmation dialog. It runs doDelete() in the
     * background and reports the outcome.
     */
    public class DeleteListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_NEUTRAL: //ok button

                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        // Starts as "" and stays so until doDelete() returns. A null result also
                        // fails the "success" check, so failures take the error branch.
                        String result = "";
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... param) {
                            result = doDelete();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {

                            // Skips the dialogs if the fragment was detached while the request
                            // ran, since they need getActivity().
                            if (!isAdded()) {
                                return;
                            }
                            // Comparing from the literal's side lets a null result simply fall to
                            // the else branch.
                            if ("success".equals(result)) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("削除完了")
                                        .setMessage("有名人情報を削除しました。")
                                        .setNeutralButton("OK", new DeleteOkListener())
                                        .show();
                            } else {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("お知らせ")
                                        .setMessage("削除できませんでした。")
                                        .setNeutralButton("OK", null)
                                        .show();

                            }

                        }
                    };

                    // THREAD_POOL_EXECUTOR runs the delete in parallel with other AsyncTasks
                    // instead of queueing it on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                default:
                    break;
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Opens MyojiCelebrityEditFragment for a new entry. It passes flgNewData "1" and the current
     * myojiKanji, with no celebrityId, and the change is added to the back stack.
     */
    View.OnClickListener celebrityEditButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction ft;
            ft = getFragmentManager().beginTransaction();

            Bundle args = new Bundle();
            args.putString("myojiKanji", myojiKanji);
            args.putString("flgNewData", "1");
            MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
            myojiCelebrityEditFragment.setArguments(args);
            ft.replace(R.id.fragment, myojiCelebrityEditFragment, "MyojiCelebrityEditFragment");
            ft.addToBackStack(null);
            ft.commit();

        }
    };

}
