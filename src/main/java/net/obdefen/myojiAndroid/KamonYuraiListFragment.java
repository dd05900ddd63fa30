/*
 * Shows a paged list of user-posted stories about family crests, fetched as JSON from the app's
 * server with a keyword and category filter. Each fetch shows a progress dialog and starts a
 * worker thread that runs run(). run() calls doGet() and parseJSON(), then posts to handler, which
 * rebuilds the rows on the main thread and enables the page buttons. The page, shownPage,
 * responseText and yuraiList fields are shared between the worker and the handler. A new search
 * replaces this fragment with a fresh instance carrying the filter in its arguments, so each
 * search starts again at page 1.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KamonYuraiListFragment extends Fragment  implements Runnable {

    private OnFragmentInteractionListener mListener;
    private ProgressDialog _progressDialog;

    /**
     * Rows parsed by the last successful fetch, one map per post. It is written by the worker
     * thread before the handler message is posted and read only from the handler and row click
     * listeners.
     */
    List<Map<String, Object>> yuraiList;
    /**
     * Page number of the request in flight, kept as a string because it is sent as a query value.
     * The next and previous listeners change it before fetching; handler rolls it back to
     * shownPage if the fetch fails.
     */
    String page = "1";
    /**
     * Last page that rendered successfully. handler restores page from it on failure: on page 2,
     * pressing Next sets page to "3", and if that fetch fails page goes back to "2".
     */
    String shownPage = "1";
    SqliteData sqliteData;
    private SimpleAdapter adapter;
    /**
     * Raw body from doGet(), or null on any failure. run() and handler both treat null, empty or
     * "fail" as a failed fetch.
     */
    String responseText;
    String keyword = "";
    /**
     * Category filter as the string form of a spinner position in strings. Position "0" is the
     * prompt entry, and the value is both sent to the server and used to restore the spinner.
     */
    String genre = "0";
    ListView listView;
    private static final String ARG_PARAM1 = "keyword";
    private static final String ARG_PARAM2 = "genre";

    /**
     * Pairs the map keys "yurai" and "yuraiInfo" with two text view ids, in order.
     */
    private static final String[] FROM = {"yurai", "yuraiInfo"};
    private static final int[] TO = { R.id.yuraiTextView, R.id.yuraiInfoTextView };
    /**
     * Spinner labels; the first is a prompt and the rest are categories. A label's index is the
     * genre value sent to the server, so choosing the entry at index 2 sends genre "2".
     */
    private String[] strings ={"家紋の種類", "植物", "動物","自然", "建物", "家具・道具", "文字", "文様"};

    /**
     * Story id sent by doYuraiDelete(); it starts at "0".
     */
    String selectId = "0";
    /**
     * Indexed directly by the server's prefectureId: index 0 is a prompt and indices 1 to 47 are
     * the prefectures in the listed order. For example, prefectureId "13" selects 東京都.
     */
    private String[] prefectureStrings ={"都道府県を選択してください", "北海道", "青森県", "岩手県",
            "宮城県", "秋田県", "山形県", "福島県",
            "茨城県", "栃木県", "群馬県", "埼玉県",
            "千葉県", "東京都", "神奈川県", "新潟県",
            "富山県", "石川県", "福井県", "山梨県",
            "長野県", "岐阜県", "静岡県", "愛知県",
            "三重県", "滋賀県", "京都府", "大阪府",
            "兵庫県", "奈良県", "和歌山県", "鳥取県",
            "島根県", "岡山県", "広島県", "山口県",
            "徳島県", "香川県", "愛媛県", "高知県",
            "福岡県", "佐賀県", "長崎県", "熊本県",
            "大分県", "宮崎県", "鹿児島県", "沖縄県"};

    public KamonYuraiListFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the filter from the arguments a search listener built. genre keeps its default "0"
     * when the arguments carry no genre key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_PARAM1);
            if(getArguments().containsKey(ARG_PARAM2)) genre = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Stores keyword and genre under the same keys the arguments use, skipping either one when
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the values you need into "outState"
        if (keyword != null) {
            outState.putString(ARG_PARAM1, keyword);
        }
        if (genre != null) {
            outState.putString(ARG_PARAM2, genre);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.kamon_yurai_list, container, false);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Restores the selected category. genre must hold a decimal index within strings, or
        // parseInt and setSelection will not accept it.
        spinner.setSelection(Integer.parseInt(genre));

        // ボタンにリスナーを登録
        Button button = (Button)view.findViewById(R.id.searchButton);
        button.setOnClickListener(searchListener);
        EditText keywordEditText = (EditText)view.findViewById(R.id.keywordEditText);
        if(keyword != null) {
            keywordEditText.setText(keyword);
        }
        // On an Enter key-down, only hides the soft keyboard and consumes the event, so Enter
        // neither inserts a line break nor starts a search.
        keywordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        Button kamonSearchButton = (Button)view.findViewById(R.id.kamonSearchButton);
        kamonSearchButton.setOnClickListener(kamonSearchListener);

        Button nextSearchButton = (Button)view.findViewById(R.id.nextButton);
        nextSearchButton.setOnClickListener(nextSearchListener);

        Button previousSearchButton = (Button)view.findViewById(R.id.previousButton);
        previousSearchButton.setOnClickListener(previousSearchListener);
        // Kept in a field, but handler builds rows into yuraiListLinearLayout instead of this list
        // view.
        listView = (ListView)view.findViewById(R.id.list);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sets the screen title on the platform action bar. Any failure, such as getActionBar()
     * returning null, is only printed, so the screen still opens.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar;
        try {
            actionBar = getActivity().getActionBar();
            actionBar.setTitle("みんなの家紋のはなし");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            // 共有メニュー
            try {
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setChooserTitle("共有");
                builder.setSubject("【家紋ドットネット】みんなの家紋のはなしはこちら");
                builder.setText("【家紋ドットネット】みんなの家紋のはなしはこちら https://kamon.example/kamonYuraiList.htm");
                builder.setType("text/plain");
                builder.startChooser();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Stops when the fragment is not attached, because getActivity() is needed for the
            // analytics instance and the dialog.
            if(!isAdded()) return;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setTitle("通信中");
            _progressDialog.setMessage("データ取得中・・・");
            _progressDialog.setIndeterminate(false);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The back key can dismiss the dialog, but touching outside cannot. Dismissing only
            // hides the dialog; the worker thread still finishes and handler still renders its
            // result.
            _progressDialog.setCancelable(true);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.show();
            // Runs run() on a new thread so the network call stays off the main thread; handler
            // later dismisses the dialog.
            new Thread(this).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ボタンをクリックした場合の処理
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String keyword2 = ((EditText)(getView().findViewById(R.id.keywordEditText))).getText().toString();
            // Trims the keyword with StringUtil.trimUni before it goes into the arguments and the
            // request.
            keyword2 = StringUtil.trimUni(keyword2);
            Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);
            int selectNum = spinner.getSelectedItemPosition();//スピナの現在の選択位置を取得

            InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(view.getWindowToken(), 0);
            FragmentManager fragmentManager  = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_PARAM1, keyword2);
            bundle.putString(ARG_PARAM2, Integer.toString(selectNum));

            KamonYuraiListFragment fragment = new KamonYuraiListFragment();
            fragment.setArguments(bundle);
            transaction.replace(R.id.fragment, fragment, "KamonYuraiListFragment");
//          addToBackStack戻るボタンが使えるようになる
            transaction.addToBackStack(null);
//          コミットでトランザクション開始
            transaction.commit();
        }
    };

    // 家紋検索クリック
    View.OnClickListener kamonSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String keyword2 = ((EditText)(getView().findViewById(R.id.keywordEditText))).getText().toString();
            keyword2 = StringUtil.trimUni(keyword2);
            Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);
            int selectNum = spinner.getSelectedItemPosition();//スピナの現在の選択位置を取得

            InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(view.getWindowToken(), 0);
            FragmentManager fragmentManager  = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_PARAM1, keyword2);
            bundle.putString(ARG_PARAM2, Integer.toString(selectNum));
            KamonSearchResultFragment fragment = new KamonSearchResultFragment();
            fragment.setArguments(bundle);
            transaction.replace(R.id.fragment, fragment, "KamonSearchResultFragment");
//          addToBackStack戻るボタンが使えるようになる
            transaction.addToBackStack(null);
//          コミットでトランザクション開始
            transaction.commit();
        }
    };

    // 次ページ
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The new page number is set before the fetch, so if the fetch fails handler resets it
            // from shownPage.
            page = Integer.toString(Integer.parseInt(page)+1);
            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setTitle("通信中");
            _progressDialog.setMessage("データ取得中・・・");
            _progressDialog.setIndeterminate(false);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setCancelable(true);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.show();
            new Thread(KamonYuraiListFragment.this).start();
        }
    };
    // 前ページ
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            page = Integer.toString(Integer.parseInt(page)-1);
            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setTitle("通信中");
            _progressDialog.setMessage("データ取得中・・・");
            _progressDialog.setIndeterminate(false);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setCancelable(true);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.show();
            new Thread(KamonYuraiListFragment.this).start();
        }
    };

    /**
     * Worker body: fetches, parses on success, then always posts message 0 so handler can render
     * the result or show an error. It is synchronized on the fragment, so fetches started by
     * overlapping taps run one after another, and each posts its own message.
     */
    public synchronized void run() {

        responseText = doGet();
        if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")){
            // Parsing happens before the message is posted, so handler sees the new yuraiList
            // together with the new responseText.
            yuraiList = this.parseJSON(responseText);
        }

        // Sent on failure too, so the progress dialog is always dismissed by handler.
        handler.sendEmptyMessage(0);
    }

    /**
     * Sends a GET with page, keyword, genre and the stored login values as a UTF-8 encoded query
     * string. Returns the UTF-8 body, or null for any non-200 status, timeout or other exception.
     */
    public String doGet() {
        String url = "https://"+getText(R.string.serverUrl)+"/mapp/kamonYuraiListJSON.htm?";
        String data = null;
        HttpClient httpClient;
        HttpParams httpParams;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("keyword", keyword));
            params.add(new BasicNameValuePair("genre", genre));
            // Asks the server only for stories that have an image, matching the image URLs that
            // handler builds for each row.
            params.add(new BasicNameValuePair("kamonYuraiImageContain", "true")); // 家紋由来で画像がある物だけ取得
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            // The email and hashedPassword values come from the app's private preferences and fall
            // back to an empty string when no value is stored.
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            List<NameValuePair> paramList = params;
            // URLEncodedUtils joins the pairs as name=value with '&' and percent-encodes them, so
            // a keyword with spaces or Japanese text is sent safely after the trailing '?' of url.
            String param = URLEncodedUtils.format(paramList, "UTF-8");
            HttpGet httpGet = new HttpGet(url + param);
            // クライアント名ヘッダの設定.
            httpGet.setHeader("ClientName", "myojiAndroid");

            httpParams = new BasicHttpParams();

            // 接続タイムアウト
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            // HttpClientの生成.
            httpClient = new DefaultHttpClient(httpParams);
            // リクエスト
            HttpResponse response = httpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 is turned into an exception so that it takes the same
            // null-result path as network errors.
            if (status != 200) {
                throw new Exception("");
            }
            HttpEntity entity = response.getEntity();
            data = EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /**
     * Turns the response object's "list" array into row maps. Every field is read as a string;
     * comments get "<br/>" replaced by line breaks, and createdDate, in epoch milliseconds, is
     * formatted with the device's default time zone into the yuraiInfo line together with the
     * nickname. A JSONException, such as a missing field, stops the loop and returns the rows
     * already added, which can give a shorter page.
     */
    public List<Map<String, Object>> parseJSON(String data) {
        List<Map<String, Object>> yuraiList = new ArrayList<Map<String, Object>>();

        try {
            JSONObject rootObject = new JSONObject(data);
            JSONArray jsonArray = rootObject.getJSONArray("list");
            for(int i=0; i<jsonArray.length(); i++){
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", jsonArray.getJSONObject(i).getString("id"));
                map.put("myoji", jsonArray.getJSONObject(i).getString("myoji"));
                map.put("kamonId", jsonArray.getJSONObject(i).getString("kamonId"));
                map.put("kamonName", jsonArray.getJSONObject(i).getString("kamonName"));
                map.put("prefectureId", jsonArray.getJSONObject(i).getString("prefectureId"));
                map.put("comment", jsonArray.getJSONObject(i).getString("comment").replace("<br/>", "\n"));
                Date createdDate = new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("createdDate")));
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                map.put("yuraiInfo","【投稿日】"+sdf1.format(createdDate) + "【投稿者】" + jsonArray.getJSONObject(i).getString("nickname")+"さん");
                yuraiList.add(map);
            }
        } catch (JSONException e) {
        }
        return yuraiList;

    }

    /**
     * Dialog listener for deleting a story. Yes calls doYuraiDelete(), and only an exact "success"
     * body counts as deleted; any other result shows a retry notice. No does nothing.
     */
    public class CommentDeleteListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog.Builder alertDialog;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Yesボタンクリック(but1)
                    String data = doYuraiDelete();
                    if (data != null && data.equals("success")) {
                        alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("削除完了");
                        alertDialog.setMessage("削除完了しました。");
                        alertDialog.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
                            @Override //OKクリック時
                            public void onClick(DialogInterface dialog, int which) {
                                // After a deletion the list reloads from page 1, because the
                                // removed row shifts every later page.
                                page = "1";
                                _progressDialog = new ProgressDialog(getActivity());
                                _progressDialog.setTitle("通信中");
                                _progressDialog.setMessage("データ取得中・・・");
                                _progressDialog.setIndeterminate(false);
                                _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                _progressDialog.setCancelable(true);
                                _progressDialog.setCanceledOnTouchOutside(false);
                                _progressDialog.show();
                                new Thread(KamonYuraiListFragment.this).start();
                            }
                        }).show();
                    } else {
                        alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("お知らせ");
                        alertDialog.setMessage("削除できませんでした。再度お試しください。");
                        alertDialog.setNeutralButton("OK",  null).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Noボタンクリック：何もしない
                    break;

            }
        }
    }
    /**
     * Created at field initialization with no explicit Looper, so it runs on the thread that
     * constructs the fragment, normally the main thread, and can touch views. It receives the
     * worker's message and renders or reports the result.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            try {
                // JSONのパースがOKなら表示する
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")){
                    LayoutInflater inflater2 = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout linearLayout = (LinearLayout)getActivity().findViewById(R.id.yuraiListLinearLayout);
                    // Clears the previous page's rows before adding the new ones.
                    linearLayout.removeAllViews();
                    ListIterator<Map<String, Object>> it = yuraiList.listIterator();
                    // loop insertion
                    while (it.hasNext()) {
                        View inflate = inflater2.inflate(R.layout.kamon_yurai_list_list, null);
                        // Captures the row's index before next() advances the iterator; the click
                        // listener uses it to look up the same row in yuraiList.
                        final int j = it.nextIndex();
                        final TextView yuraiTextView = (TextView)inflate.findViewById(R.id.yuraiTextView);
                        final TextView yuraiInfoTextView = (TextView)inflate.findViewById(R.id.yuraiInfoTextView);
                        final UrlImageView kamonImageView = (UrlImageView)inflate.findViewById(R.id.kamonImageView);
                        Map map = it.next();
                        String prefectureId = map.get("prefectureId").toString();
                        yuraiTextView.setText(
                                map.get("myoji").toString()+"さん" + " みんなの家紋のはなし\n"
                                        +"【家紋名】"+map.get("kamonName").toString()
                                        +"\n【都道府県】"+prefectureStrings[Integer.parseInt(prefectureId) ]
                                        +"\n\n"+map.get("comment").toString());
                        yuraiInfoTextView.setText(map.get("yuraiInfo").toString());

                        try {
                            // A nonzero kamonId means the row refers to a crest, so its crest
                            // image comes from the server's crest folder. Zero means the post has
                            // its own photo, found by the post id. Any error here, such as a
                            // non-numeric kamonId, is ignored and leaves the row without an image.
                            if(Integer.parseInt(map.get("kamonId").toString()) != 0) {
                                String url = "https://"+getText(R.string.serverUrl)+"/images/kamon/"+map.get("kamonId").toString()+".png";
                                kamonImageView.setImageUrl(url);
                            } else {
                                String url = "https://kamon.example/images/kamonYurai/"+map.get("id").toString()+".jpg";
                                kamonImageView.setImageUrl(url);
                            }
                        } catch (Exception e) {
                        }


                        inflate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Map<String, Object> m = yuraiList.get(j);
                                String[] selectArray;
                                //　うち、画像あり(kamonIdが「0」・・画像あり（DBのID）で変える)
                                if(Integer.parseInt(m.get("kamonId").toString()) != 0) {
                                    selectArray = new String[]{m.get("kamonName").toString()+"家紋詳細", m.get("myoji").toString()+"さん名字詳細"};
                                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                                    ad.setTitle("みんなの家紋のはなし")
                                            .setItems(selectArray, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    FragmentManager fragmentManager  = getFragmentManager();
                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                    if (which == 0) {
                                                        // Crest detail is opened by crest name, not by
                                                        // kamonId.
                                                        String kamonName = m.get("kamonName").toString();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("kamonName", kamonName);
                                                        KamonDetailFragment fragment = new KamonDetailFragment();
                                                        fragment.setArguments(bundle);
                                                        transaction.replace(R.id.fragment, fragment, "KamonDetailFragment");
//                            addToBackStack戻るボタンが使えるようになる
                                                        transaction.addToBackStack(null);
//                            コミットでトランザクション開始
                                                        transaction.commit();
                                                    } else if (which == 1) {
                                                        String myoji = m.get("myoji").toString();
                                                        Bundle bundle = new Bundle();
                                                        // The surname is passed under the key "myojiKanji"
                                                        // to open the surname search result.
                                                        bundle.putString("myojiKanji", myoji);
                                                        SearchResultFragment fragment = new SearchResultFragment();
                                                        fragment.setArguments(bundle);
                                                        transaction.replace(R.id.fragment, fragment, "SearchResultFragment");
//                          addToBackStack戻るボタンが使えるようになる
                                                        transaction.addToBackStack(null);
//                          コミットでトランザクション開始
                                                        transaction.commit();
                                                    }
                                                }
                                            }).setCancelable(true);
                                    ad.create();
                                    ad.show();
                                } else {
                                    selectArray = new String[]{"画像を表示", m.get("myoji").toString()+"さん名字詳細"};
                                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                                    ad.setTitle("みんなの家紋のはなし")
                                            .setItems(selectArray, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    FragmentManager fragmentManager  = getFragmentManager();
                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                    if (which == 0) {
                                                        // 画像を生成
                                                        ImageView imageView = new ImageView(getActivity());
                                                        // Stops when the photo has not loaded into a bitmap
                                                        // yet, because there is nothing to enlarge.
                                                        if (!(kamonImageView.getDrawable() instanceof BitmapDrawable)) return;
                                                        Bitmap bitmap = ((BitmapDrawable) kamonImageView.getDrawable()).getBitmap();
                                                        imageView.setImageBitmap(bitmap);

                                                        // 画像の拡大倍率を取得
                                                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                        Point size = new Point();
                                                        display.getSize(size);
                                                        // The scale factor fits the bitmap to the screen
                                                        // width. For example, a 1080 px wide screen and a
                                                        // 270 px wide bitmap give a zoom of 4, so the dialog
                                                        // is 1080 px wide and four times the bitmap's
                                                        // height.
                                                        float zoom = ((float)size.x / (float)bitmap.getWidth());

                                                        // 画像を中央寄せ
                                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                                        // ダイアログを表示
                                                        Dialog dialog2 = new Dialog(getActivity());
                                                        // requestFeature must come before setContentView, or
                                                        // the window rejects it.
                                                        dialog2.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                                        dialog2.setContentView(imageView);
                                                        dialog2.getWindow().setLayout((int)(bitmap.getWidth() * zoom), (int)(bitmap.getHeight() * zoom));
                                                        dialog2.show();
                                                    } else if (which == 1) {
                                                        String myoji = m.get("myoji").toString();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("myojiKanji", myoji);
                                                        SearchResultFragment fragment = new SearchResultFragment();
                                                        fragment.setArguments(bundle);
                                                        transaction.replace(R.id.fragment, fragment, "SearchResultFragment");
//                          addToBackStack戻るボタンが使えるようになる
                                                        transaction.addToBackStack(null);
//                          コミットでトランザクション開始
                                                        transaction.commit();
                                                    }
                                                }
                                            }).setCancelable(true);
                                    ad.create();
                                    ad.show();
                                }
                            }
                        });
                        // Each row spans the container's width and is only as tall as its content.
                        linearLayout.addView(inflate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);
                    // Scrolls back to the top so a new page starts at its first row.
                    scrollView.scrollTo(0, 0);
                    // An empty result shows one message row instead of a blank list.
                    if(yuraiList.size() == 0) {
                        View inflate = inflater2.inflate(R.layout.yurai_list_list, null);
                        final TextView yuraiTextView = (TextView)inflate.findViewById(R.id.yuraiTextView);
                        yuraiTextView.setText("まだみんなの家紋のはなしが登録されていません。");
                        linearLayout.addView(inflate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    Button previousButton = (Button)getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button)getView().findViewById(R.id.nextButton);
                    if(!page.equals("1")) previousButton.setEnabled(true); else previousButton.setEnabled(false);
                    // Next is enabled only when exactly 50 rows arrived; any other count is
                    // treated as the last page.
                    if(yuraiList.size() == 50) nextButton.setEnabled(true); else nextButton.setEnabled(false);
                    // Records the page that rendered, which the failure branch restores.
                    shownPage = page;
                } else if (getActivity() != null) {
                    page = shownPage;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("お知らせ");
                    alertDialog.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。");
                    alertDialog.setNeutralButton("OK",  null).show();
                }
                // Dismisses the progress dialog after both success and failure, when it is still
                // showing.
                if (_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Sends selectId plus the stored email and hashedPassword to the delete endpoint through
     * NetworkUtil. Returns whatever getData() reports, or null if building or sending the request
     * throws; CommentDeleteListener compares that result with "success".
     */
    public String doYuraiDelete() {
        String url = "https://"+getText(R.string.serverUrl)+"/mapp/kamonYuraiDelete.htm?";
        String data = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", selectId));
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(url, params);
            data = networkUtil.getData();//レスポンス読み込み
        } catch (Exception e) {
            data = null;
        }

        return data;
    }
}
