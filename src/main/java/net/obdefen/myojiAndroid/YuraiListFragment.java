/*
 * Shows a paged list of user posts about surname origins, fetched as JSON from the app server, and
 * lets the user delete their own posts or open a search for another post's surname. Each fetch
 * starts a background thread running run(), which stores the response body in str and posts an
 * empty message to handler. The handler then parses str, rebuilds the list adapter and sets the
 * paging buttons. The page and selectId fields are shared state: the paging listeners and the
 * post-delete dialog change page before starting a new fetch, and an item click sets selectId
 * before the delete confirmation reads it.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Runnable lets the fragment itself be the body of every fetch thread started in
 * onStart, by the paging listeners and after a deletion.
 */
public class YuraiListFragment extends Fragment implements Runnable {

    /**
     * Fragment にアクティビティへの通知メロッドを定義します
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;
    ListView listView;
    /**
     * Last response body from doGet, written by the fetch thread in run and read by handler; null
     * means the request threw or returned a non-200 status.
     */
    String str;
    /**
     * Page number kept as a decimal string and sent as the page query parameter; the paging
     * listeners parse it, add or subtract one and write it back, so "2" becomes "3" or "1".
     */
    String page = "1";
    /**
     * Id of the post picked for deletion; set on an item click and read later by doYuraiDelete,
     * since the delete listener takes no arguments.
     */
    String selectId = "0";
    private SimpleAdapter adapter;
    private static final int[] TO = { R.id.yuraiTextView, R.id.yuraiInfoTextView };
    private static final String[] FROM = { "yurai", "yuraiInfo" };

    SqliteData sqliteData;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment; run() uses it to move UI work off the fetch thread. The message
     * itself carries nothing, and only str is read.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try{

                // Empty text and the literal "fail" are handled like a failed request and lead to
                // the notice dialog below.
                if (str !=null && str.length() != 0 && !str.equals("fail")){
                    final List<Map<String,Object>> l;

                    l = parseJSON(str);

                    // The inflater is captured once per result and reused by every getView call of
                    // the new adapter.
                    LayoutInflater layoutInflater = (LayoutInflater)getActivity().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listView.setAdapter(new BaseAdapter() {

                        @Override
                        public View getView(int position, View convertView,
                                            ViewGroup parent) {

                            // A fresh row is inflated for every position instead of reusing
                            // convertView, so each row's image view starts from the layout's
                            // state.
                            View view = layoutInflater.inflate(
                                    R.layout.yurai_list_list, null);

                            TextView yuraiTextView = (TextView)view.findViewById(R.id.yuraiTextView);
                            TextView yuraiInfoTextView = (TextView)view.findViewById(R.id.yuraiInfoTextView);
                            UrlImageView ImageView = (UrlImageView)view.findViewById(R.id.imageView);

                            // Items come from parseJSON, which puts all six keys into every map it
                            // adds, so these get calls find a value.
                            Map<String, Object> item = l.get(position);
                            yuraiTextView.setText(item.get("yurai").toString());
                            yuraiInfoTextView.setText(item.get("yuraiInfo").toString());
                            String imageName = item.get("imageName").toString();
                            // An empty imageName leaves the image view as the layout defines it;
                            // otherwise the file name is appended to the image path and
                            // UrlImageView loads it asynchronously.
                            if (imageName.length()!=0){
                                // urlを作成する。
                                String url = "https://app-host.example/images/yurai/" + imageName;
                                // 画像を非同期で読み込む。
                                ImageView.setVisibility(View.VISIBLE);
                                ImageView.setImageUrl(url);
                            }

                            return view;

                        }

                        @Override
                        public Object getItem(int position) {
                            return l.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }

                        @Override
                        public int getCount() {
                            return l.size();
                        }
                    });

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final Map<String,Object> selectItem = l.get(position);
                            // The server sets isOwn per item, judged from the email and hashed
                            // password sent by doGet; only "1" opens the delete confirmation, and
                            // any other value opens the surname search.
                            if(selectItem.get("isOwn").toString().equals("1")){
                                AlertDialog.Builder dialog;
                                // Stored in the field because CommentDeleteListener reaches it
                                // only indirectly through doYuraiDelete.
                                selectId = selectItem.get("id").toString();
                                dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle("投稿削除")
                                        .setMessage("みんなの名字の由来に投稿した内容を削除します。よろしいですか？")
                                        .setPositiveButton("削除する", new CommentDeleteListener())
                                        .setNegativeButton("キャンセル", null);
                                dialog.show();
                            }else{
                                FragmentTransaction tran = getFragmentManager().beginTransaction();

                                Bundle bundle = new Bundle();
                                // SearchResultFragment receives the bare surname under the key
                                // myojiKanji, not the combined display text.
                                bundle.putString("myojiKanji",
                                        selectItem.get("myoji").toString());

                                Fragment fragment = new SearchResultFragment();
                                fragment.setArguments(bundle);
                                tran.replace(R.id.fragment, fragment, "SearchResultFragment");
                                // Adding to the back stack lets Back return here; onStart then
                                // runs again and refetches the current page.
                                tran.addToBackStack(null);
                                tran.commit();

                            }
                        }
                    });

                    // The buttons are looked up on every result because the fragment's view may
                    // have been recreated since the last fetch.
                    Button previousButton = (Button)getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button)getView().findViewById(R.id.nextButton);
                    // Previous is enabled on any page except "1", which keeps the page number from
                    // going below one.
                    if(!page.equals("1")){
                        previousButton.setEnabled(true);
                    }else{
                        previousButton.setEnabled(false);
                    }
                    // A full page holds 50 items, so exactly 50 means another page may follow: 50
                    // items on page 2 enables Next, while 37 disables it.
                    if (l.size() == 50){
                        nextButton.setEnabled(true);
                    }else{
                        nextButton.setEnabled(false);
                    }
                }else if(getActivity() != null){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }

                //プログレスダイアログを終了する
                if(progressDialog != null && progressDialog.isShowing()){
                    // Dismissal runs on both the success and the failure path, after the list or
                    // notice is in place.
                    progressDialog.dismiss();
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    public YuraiListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Required for onCreateOptionsMenu to be called, which adds the share menu.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.yurai_list, container, false);

        //ボタンのイベント設定
        Button button = (Button)view.findViewById(R.id.nextButton);
        // The listener fields are initialised during construction, before onCreateView, so they
        // are non-null here.
        button.setOnClickListener(nextSearchListener);
        button = (Button)view.findViewById(R.id.previousButton);
        button.setOnClickListener(previousSearchListener);

        listView = (ListView)view.findViewById(R.id.list);

        //ボタンのイベント設定
        ImageButton omamoriButton = (ImageButton)view.findViewById(R.id.omamoriButton);
        omamoriButton.setOnClickListener(omamoriButtonListener);

        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {

            // Skips the fetch when the fragment is not attached, since the dialog, analytics and
            // preferences all need the activity.
            if(!isAdded()) return;

            FirebaseAnalytics	firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class's simple name as both screen name and screen class to Firebase
            // Analytics.
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

            //プログレスダイアログを表示する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can cancel the dialog but a touch outside cannot; cancelling only hides it, and
            // the thread still finishes and updates the list.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // A fetch starts on every onStart, so coming back to this fragment reloads the page
            // held in page.
            Thread t = new Thread(this);
            t.start();

            // WebViewを非表示
            View webView = getActivity().findViewById(R.id.appsWebView);
            // Looked up in the activity's layout, not this fragment's; if no such view exists, the
            // null result throws and is caught below after the fetch has already started.
            webView.setVisibility(View.GONE);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // The platform action bar may be null, in which case the exception is printed and the
            // title stays unchanged.
            getActivity().getActionBar().setTitle("みんなの名字の由来");
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menuを指定する
        inflater.inflate(R.menu.menu_share, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // メニューがクリックされたときの処理
        if (item.getItemId() == R.id.menu_share) {
            try{
                // Opens the system chooser with a plain-text message; an exception is printed and
                // the item still counts as handled.
                ShareCompat.IntentBuilder.from(getActivity())
                        .setChooserTitle("共有")
                        .setSubject("【名字由来net】みんなの名字の由来はこちら")
                        .setText("【名字由来net】みんなの名字の由来はこちら https://app-host.example/yuraiList.htm")
                        .setType("text/plain")
                        .startChooser();
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * データ取得の処理
     */
    public void run() {
        // str is assigned before the message is sent, so the handler reads this fetch's result;
        // doGet never throws, it returns null on failure.
        this.str = doGet();
        handler.sendEmptyMessage(0);
    }


    //これでhttpsの送信しています
    public String doGet(){
        String str = null;
        // The host comes from a string resource, and the encoded query is appended directly after
        // the trailing question mark.
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/yuraiListJSON.htm?";
        DefaultHttpClient client = null;

        try {
            // クエリー・パラメータを作成
            // パラメータに値をセット
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            // Only the page number varies between fetches; the credentials are re-read from
            // preferences on every call.
            qparams.add(new BasicNameValuePair("page", page));

            SharedPreferences prefs = getActivity().getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // Missing preferences default to empty strings, so a user who is not signed in sends
            // empty email and hashedPassword values.
            String email = prefs.getString(
                    getText(R.string.email).toString(), "");
            String hashedPassword = prefs.getString(
                    getText(R.string.hashedPassword).toString(), "");

            qparams.add(new BasicNameValuePair("email", email));
            qparams.add(new BasicNameValuePair("hashedPassword", hashedPassword));


            // クエリー・ストリングを作成
            String queryString = URLEncodedUtils.format(qparams, "UTF-8");

            // With page "2" and nothing stored, the query is "page=2&email=&hashedPassword=",
            // since URLEncodedUtils form-encodes each pair and joins them with "&".
            url = url + queryString;

            // HttpGetオブジェクトを作成
            HttpGet request = new HttpGet(url);

            // Custom header sent with every list request to identify the client to the server.
            request.setHeader("ClientName", "myojiAndroid");

            //タイムアウトの設定用オブジェクト
            BasicHttpParams httpParams=new BasicHttpParams();
            //接続のタイムアウト
            HttpConnectionParams.setConnectionTimeout(httpParams,10*1000);
            //データ取得のタイムアウト
            HttpConnectionParams.setSoTimeout(httpParams,20*1000);

            // DefaultHttpClientオブジェクトを作成
            client = new DefaultHttpClient(httpParams);

            // リクエスト送信 and レスポンス受信
            HttpResponse response = client.execute(request);


            // ステータスコードをチェック
            // 取得に成功した場合
            if (response.getStatusLine().getStatusCode() == 200) {
                // エンティティからUTF-8でレスポンスボディを取り出す
                str = EntityUtils.toString(response.getEntity(), "UTF-8");

                // それ以外のステータスコードの場合は、nullを返す。
            } else {
                // Throwing moves non-200 replies into the catch block, so they and network errors
                // both end as a null result.
                throw new Exception("");
            }

        } catch (Exception e) {
            str = null;// 例外発生時
        } finally {
            if (client != null) {
                // A new client is built per call, so its connection manager is shut down here
                // whether the request succeeded or not.
                client.getConnectionManager().shutdown();
            }
        }

        return str;
    }

    /**
     * Expects an object whose "list" array holds items with id, myoji, yurai, createdDate,
     * nickname, isOwn and imageName, and turns each into a map keyed for the adapter and click
     * listener.
     */
    public List<Map<String, Object>> parseJSON(String str) {

        List<Map<String,Object>> list = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(str);
            JSONArray items = json.getJSONArray("list");

            for (int i = 0; i < items.length(); i++) {
                Map<String, Object> item = new HashMap<>();
                item.put("id", items.getJSONObject(i).getString("id"));
                // The display text is the surname, a fixed suffix and heading, two newlines, then
                // the origin text with each "<br/>" turned into a newline.
                item.put("yurai", items.getJSONObject(i).getString("myoji") + "さん" +
                        " みんなの名字の由来" + "\n\n" + items.getJSONObject(i).getString("yurai").replace("<br/>", "\n"));
                // createdDate is read as epoch milliseconds and formatted in the device's time
                // zone; "0" becomes "1970/01/01 00:00:00" in UTC. A non-numeric value throws
                // NumberFormatException, which is not caught here and reaches the handler's catch.
                Date date = new Date(Long.parseLong(items.getJSONObject(i).getString("createdDate")));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                item.put("yuraiInfo", "【投稿日】" + formatter.format(date) + "【投稿者】" + items.getJSONObject(i).getString("nickname") + "さん");
                item.put("isOwn", items.getJSONObject(i).getString("isOwn"));
                item.put("myoji", items.getJSONObject(i).getString("myoji"));
                item.put("imageName", items.getJSONObject(i).getString("imageName"));

                list.add(item);
            }

        } catch (JSONException e) {

        }

        // On a JSONException the items parsed before the bad one are still returned, and a missing
        // "list" yields an empty list, which the handler shows as an empty page with Next
        // disabled.
        return list;

    }


    /**
     * Sends the selected post id plus the stored credentials through NetworkUtil and returns its
     * data text; CommentDeleteListener treats only "success" as done. It runs on the thread that
     * calls it, here the dialog click.
     */
    public String doYuraiDelete(){
        String str = null;
        String url = "https://" + getText(R.string.serverUrl) +
                "/mapp/yuraiDelete.htm?";

        try {
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();

            qparams.add(new BasicNameValuePair("id",
                    selectId));

            SharedPreferences prefs = getActivity().getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String email = prefs.getString(
                    getText(R.string.email).toString(), "");
            String hashedPassword = prefs.getString(
                    getText(R.string.hashedPassword).toString(), "");

            qparams.add(new BasicNameValuePair("email", email));
            qparams.add(new BasicNameValuePair("hashedPassword", hashedPassword));

            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(url, qparams);
            str = networkUtil.getData();

        }catch (Exception e) {
            str = null;// 例外発生時
        }

        return str;
    }

    /**
     * Handles the delete confirmation; ignores every button but the positive one, and the negative
     * button has no listener at all.
     */
    public class CommentDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // ダイアログのボタンがクリックされた時に呼び出されます
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    String result = doYuraiDelete();
                    final AlertDialog.Builder dialog2;

                    // Any other reply, including null from an exception, shows the failure notice
                    // and leaves the list as it is.
                    if (result != null && result.equals("success")){
                        dialog2 = new AlertDialog.Builder(getActivity())
                                .setTitle("削除完了")
                                .setMessage("削除完了しました。")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Resetting to page 1 and refetching shows the list
                                        // without the deleted post, whichever page was open
                                        // before.
                                        page = "1";
                                        //プログレスダイアログを表示する
                                        progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setTitle("通信中");
                                        progressDialog.setMessage("データ取得中・・・");
                                        progressDialog.setIndeterminate(false);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setCancelable(true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();

                                        Thread t = new Thread(YuraiListFragment.this);
                                        t.start();
                                    }
                                });
                        dialog2.show();

                    }else{
                        dialog2 = new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("削除できませんでした。再度お試しください。")
                                .setNeutralButton("OK", null);
                        dialog2.show();
                    }

                    break;
                default:
                    break;
            }
        }
    }


    //次へボタンを押した時のリスナ
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Parses and increments the string page, e.g. "3" becomes "4"; the button is enabled
            // only after a full page of 50.
            page = Integer.toString(Integer.parseInt(page) + 1);

            //プログレスダイアログを表示する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Thread t = new Thread(YuraiListFragment.this);
            t.start();

        }
    };

    //前へボタンを押した時のリスナ
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only reachable while Previous is enabled, which the handler allows only when page is
            // not "1", so the result stays at least 1.
            page = Integer.toString(Integer.parseInt(page) - 1);

            //プログレスダイアログを表示する
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Thread t = new Thread(YuraiListFragment.this);
            t.start();

        }
    };

    //お守りボタンを押した時のリスナ
    View.OnClickListener omamoriButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Replaces this fragment in the same container and adds to the back stack, so Back
            // returns here and onStart refetches.
            FragmentTransaction tran = getFragmentManager().beginTransaction();

            Fragment fragment = new HowToUseMyojiOmamoriFragment();
            tran.replace(R.id.fragment, fragment, "HowToUseMyojiOmamoriFragment");
            tran.addToBackStack(null);
            tran.commit();
        }
    };
}
