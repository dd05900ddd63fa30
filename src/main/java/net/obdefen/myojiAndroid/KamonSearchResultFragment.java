/*
 * Shows a paged list of family-crest search results fetched as JSON from a server, and optionally
 * a second list of crest-origin entries. The fields keyword, genre and page are shared between the
 * UI listeners and a background thread. onStart and the search, next and previous buttons each
 * show a progress dialog and start a new Thread running this fragment's run(); the three buttons
 * update those fields first. run() calls doGet() off the main thread and posts the body to
 * handler, which drops any reply that is not the newest, then either shows an alert or rebuilds
 * both lists. Tapping a row replaces this fragment with a detail or origin-list fragment on the
 * back stack.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KamonSearchResultFragment extends Fragment implements Runnable{
    
    /**
     * Key for the search keyword, used both for the fragment arguments and for the saved instance
     * state.
     */
    private static final String ARG_PARAM1 = "keyword";
    
    /**
     * Key for the genre, which is stored as the decimal string of a spinner position, not as a
     * label.
     */
    private static final String ARG_PARAM2 = "genre";

    private OnFragmentInteractionListener mListener;
    
    /**
     * The page is kept as a decimal string: next and previous parse it, add or subtract one and
     * format it again, and the value "1" disables the previous button.
     */
    String page = "1";
    String keyword = "";
    /**
     * Must stay a digit string from "0" to "7", because onCreateView passes
     * Integer.parseInt(genre) to spinner.setSelection as an index into strings.
     */
    String genre = "0";
    /**
     * Raw body of the latest accepted reply, or null after a failed fetch; it is written only by
     * handler.
     */
    String resultJson;
    
    private ProgressDialog progressDialog;
    
    /**
     * Spinner labels. Position i is sent to the server as genre string i, so this order must match
     * the server's genre codes and the labels in the condition text. Position 0 is the header
     * entry, and the condition text shows it as すべて.
     */
    private String[] strings =
        {"家紋の種類", "植物", "動物", "自然", "建物", "家具・道具", "文字", "文様"};
    
    public KamonSearchResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments set the starting values. Genre is replaced only when its key is present, so
        // without it the search covers the default "0".
        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_PARAM1);
            if(getArguments().containsKey(ARG_PARAM2))genre = getArguments().getString(ARG_PARAM2);
        }
        // Saved state is read after the arguments, so after recreation the values the user last
        // searched win over the original arguments.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(ARG_PARAM1))keyword = savedInstanceState.getString(ARG_PARAM1);
            if(savedInstanceState.containsKey(ARG_PARAM2))genre = savedInstanceState.getString(ARG_PARAM2);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null values are skipped, so onCreate's containsKey checks fall back to the argument
        // values.
        if(keyword != null)outState.putString(ARG_PARAM1, keyword);
        if(genre != null)outState.putString(ARG_PARAM2, genre);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        setHasOptionsMenu(true);

        View layout = inflater.inflate(R.layout.kamon_search_result, container, false);
        
        //データの種類プルダウンメニュー取得
        Spinner spinner = (Spinner) layout.findViewById(R.id.spinner);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strings);
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        // Restores the spinner to the current genre; a genre that is not a number throws
        // NumberFormatException here.
        spinner.setSelection(Integer.parseInt(genre));
        
        //検索条件表示
        String searchCondition = "";
        // Builds the HTML line that Html.fromHtml renders, with values shown in red. For keyword
        // "桜" and genre "1" it yields 【条件】キーワード：桜 種類：植物. An empty keyword shows なし, and a genre
        // outside "0" to "7" appends no kind label.
        if(keyword.length() == 0){
            searchCondition = searchCondition + "【条件】キーワード：<font color=#ff0000>なし</font> ";
        }else{
            searchCondition = searchCondition + "【条件】キーワード：<font color=#ff0000>" + keyword + "</font> ";
        }
        if(genre.equals("0"))searchCondition = searchCondition + "種類：<font color=#ff0000>すべて</font>";
        if(genre.equals("1"))searchCondition = searchCondition + "種類：<font color=#ff0000>植物</font>";
        if(genre.equals("2"))searchCondition = searchCondition + "種類：<font color=#ff0000>動物</font>";
        if(genre.equals("3"))searchCondition = searchCondition + "種類：<font color=#ff0000>自然</font>";
        if(genre.equals("4"))searchCondition = searchCondition + "種類：<font color=#ff0000>建物</font>";
        if(genre.equals("5"))searchCondition = searchCondition + "種類：<font color=#ff0000>家具・道具</font>";
        if(genre.equals("6"))searchCondition = searchCondition + "種類：<font color=#ff0000>文字</font>";
        if(genre.equals("7"))searchCondition = searchCondition + "種類：<font color=#ff0000>文様</font>";
        TextView searchConditionTextView = (TextView) layout.findViewById(R.id.searchConditionTextView);
        searchConditionTextView.setText(Html.fromHtml(searchCondition));
        
        //検索ボタン
        Button searchButton = (Button) layout.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchListener);
        
        //家紋由来画像投稿ボタン
        Button yuraiPostButton = (Button) layout.findViewById(R.id.yuraiPostButton);
        yuraiPostButton.setOnClickListener(postKamonYuraiImageListener);
        
        //キーワード
        EditText keywordEditText = (EditText) layout.findViewById(R.id.keywordEditText);
        if(keyword != null) keywordEditText.setText(keyword);
        // On key down, Enter only hides the soft keyboard and returns true, which consumes the
        // key. No newline is inserted and no search starts; only the search button starts a
        // search.
        keywordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });
        
        //次へボタン
        Button nextButton = (Button) layout.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        
        //前へボタン
        Button previousButton = (Button) layout.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);
        
        //家紋お守りボタン
        ImageButton kamonOmamoriImageButton = (ImageButton) layout.findViewById(R.id.kamonOmamoriImageButton);
        kamonOmamoriImageButton.setOnClickListener(kamonOmamoriListener);
        
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        // onStart runs on every start, including a return from the back stack, so each start
        // fetches the current page again using the kept keyword, genre and page.
        super.onStart();
        try{
            // Returns early, before the dialog or the thread, when the fragment is not attached to
            // an activity.
            if(!isAdded()){return;}
            
            //FirebaseAnalytics
            FirebaseAnalytics.getInstance(this.getActivity()).setCurrentScreen(this.getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            
            //ProgressDialog起動
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can dismiss the dialog, but the request thread keeps running and handler still
            // processes its reply.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            
            //Http通信
            Thread thread = new Thread(this);
            thread.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        try{
            // Any exception here, including a null action bar, is printed and ignored, so a
            // missing title never stops the screen from loading.
            getActivity().getActionBar().setTitle("家紋検索結果");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sequence number of the most recent request. It is read on the main thread by handler and
     * incremented on worker threads, hence volatile.
     */
    private volatile int requestSeq = 0;

    @Override
    public void run() {
        final int requestId;
        // The increment is done under the lock so that concurrent threads each get a distinct,
        // increasing id. The id is taken when the thread starts running, not when the button is
        // pressed.
        synchronized (this) {
            requestId = ++requestSeq;
        }
        String result = doGet();
        // The message carries the id in what and the body, or null, in obj, so handler can match
        // the reply to a request.
        handler.sendMessage(handler.obtainMessage(requestId, result));
    }
    
    /**
     * Blocking GET that reads page, keyword and genre at call time and returns the response body.
     * It returns null on any exception or non-200 status, so it must run off the main thread.
     */
    public String doGet(){
        String res = null;
        // The host comes from the serverUrl string resource. The trailing '?' lets the encoded
        // query be appended directly.
        final String url = "https://" + getText(R.string.serverUrl) + "/mapp/kamonSearchResultJSON.htm?";

        try {
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("keyword", keyword));
            params.add(new BasicNameValuePair("genre", genre));
            params.add(new BasicNameValuePair("kamonYuraiImageContain", "true"));
            // Produces name=value pairs joined by '&' and percent-encoded as UTF-8, for example
            // page=1&keyword=&genre=0&kamonYuraiImageContain=true.
            String paramStr = URLEncodedUtils.format(params, "UTF-8");

            final HttpGet method = new HttpGet(url + paramStr);
            method.setHeader("ClientName","myojiAndroid");

            //タイムアウトの設定
            HttpParams httpParams = new BasicHttpParams();
            // Allows 10 seconds to connect and 20 seconds of socket inactivity. Exceeding either
            // throws, and the method returns null.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            final HttpClient httpClient = new DefaultHttpClient(httpParams);
            final HttpResponse httpResponse = httpClient.execute(method);

            int status = httpResponse.getStatusLine().getStatusCode();
            // A non-200 status is thrown into the same catch, so the caller cannot tell it apart
            // from a network failure: both give null.
            if (status == HttpStatus.SC_OK) {
                // 通信に成功した
                res = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } else {
                // 通信に失敗した
                throw new Exception("");
            }
        } catch (Exception e) {
            res = null;
        }
        return res;
    }
    
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the fragment.
     * handleMessage touches views, so that must be the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops a stale reply before anything else, including closing the dialog. If searches
            // overlap, only the newest id renders.
            if (msg.what != requestSeq) return;
            resultJson = (String) msg.obj;
            // The body is kept even when the view is already gone, but nothing is drawn then.
            if (getActivity() == null || getView() == null) return;
            try{
                // Three outcomes: null means the fetch failed, an empty body or "fail" means no
                // matches, and anything else is parsed and rendered.
                if(resultJson == null){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("家紋検索");
                    alertDialog.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。");
                    alertDialog.setNeutralButton("OK", null);
                    alertDialog.show();
                }else if(resultJson.length() == 0 || resultJson.equals("fail")){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("家紋検索");
                    alertDialog.setMessage("この条件では見つかりませんでした。");
                    alertDialog.setNeutralButton("OK", null);
                    alertDialog.show();
                }else{
                    // Both parsers read the same body independently. Each returns an empty or
                    // partial list instead of throwing when the JSON does not match.
                    List<Map<String, Object>> list = parseJSON(resultJson);
                    List<Map<String, Object>> kamonYuraiList = parseKamonYuraiJSON(resultJson);
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Clears the previous page's rows so a new page replaces the old one instead
                    // of being appended to it.
                    linearLayout.removeAllViews();
                    
                    for(int i=0; i<list.size(); i++){
                        View listLayout = inflater.inflate(R.layout.kamon_search_result_list, null);
                        TextView nameTextView = (TextView) listLayout.findViewById(R.id.nameTextView);
                        UrlImageView kamonImageView = (UrlImageView) listLayout.findViewById(R.id.kamonImageView);
                        Map map = (Map)list.get(i);
                        nameTextView.setText(map.get("kamonName").toString());
                        try{
                            kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + map.get("kamonId").toString() + ".png");
                        }catch(Exception e){
                            //参照画像なし
                        }
                        // Copies the loop index into a final variable for the listener, which
                        // looks the name up in list when the row is tapped.
                        final int position = i;
                        listLayout.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                //家紋名取得
                                String kamonName = ((Map)list.get(position)).get("kamonName").toString();
                                
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putString( "kamonName" , kamonName);
                                KamonDetailFragment kf = new KamonDetailFragment();
                                kf.setArguments(bundle);
                                // Replaces this fragment with the detail view and adds it to the
                                // back stack. Pressing Back returns here, and onStart fetches the
                                // page again.
                                fragmentTransaction.replace(R.id.fragment, kf, "KamonDetailFragment");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        });
                        linearLayout.addView(listLayout);
                    }
                    final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
                    // Jumps back to the top so a new page does not open at the old scroll offset.
                    scrollView.scrollTo(0, 0);
                    
                    //ページ送り
                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);
                    // Previous is enabled on any page other than "1", which keeps the page number
                    // from going below 1.
                    if(!page.equals("1")){
                        previousButton.setEnabled(true);
                    }else{
                        previousButton.setEnabled(false);
                    }
                    // A count of exactly 50 is treated as a full page, meaning more may follow;
                    // any other count disables Next.
                    if(list.size() == 50){
                        nextButton.setEnabled(true);
                    }else{
                        nextButton.setEnabled(false);
                    }
                    
                    LinearLayout linearLayout1 = (LinearLayout) getView().findViewById(R.id.kamonYuraiLinearLayout);
                    linearLayout1.removeAllViews();
                    // The origin section is hidden when there are no origin entries or when the
                    // main list is a full page of 50. For example, 12 crests with 3 origin entries
                    // shows the heading and 3 gray rows.
                    if(kamonYuraiList == null || kamonYuraiList.size() == 0 || list.size() == 50){
                        TextView textView = (TextView) getView().findViewById(R.id.kamonYuraiTextView);
                        textView.setVisibility(View.GONE);
                    }else{
                        TextView textView = (TextView) getView().findViewById(R.id.kamonYuraiTextView);
                        textView.setVisibility(View.VISIBLE);
                        for(int i=0; i<kamonYuraiList.size(); i++){
                            View listLayout = inflater.inflate(R.layout.kamon_search_result_list, null);
                            // A light gray background sets origin rows apart from the crest rows
                            // above them.
                            listLayout.setBackgroundColor(Color.rgb(242, 242, 242));                            
                            TextView nameTextView = (TextView) listLayout.findViewById(R.id.nameTextView);
                            UrlImageView kamonImageView = (UrlImageView) listLayout.findViewById(R.id.kamonImageView);
                            Map map = (Map)kamonYuraiList.get(i);
                            nameTextView.setText(map.get("kamonName").toString());
                            try{
                                // The origin image is built from the entry's id as a .jpg on a
                                // fixed host, not on serverUrl.
                                kamonImageView.setImageUrl("https://" + "images.family-crest.example" + "/images/kamonYurai/" + map.get("id").toString() + ".jpg");
                            }catch(Exception e){
                                //参照画像なし
                            }
                            final int position = i;
                            listLayout.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    //家紋名取得
                                    String keyword = ((Map)kamonYuraiList.get(position)).get("kamonName").toString();
                                    
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    Bundle bundle = new Bundle();
                                    bundle.putString( "keyword" , keyword);
                                    KamonYuraiListFragment kf = new KamonYuraiListFragment();
                                    kf.setArguments(bundle);
                                    fragmentTransaction.replace(R.id.fragment, kf, "KamonYuraiListFragment");
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                }
                            });
                            linearLayout1.addView(listLayout);
                        }
                    }
                }
                // The dialog is closed only after the alert or the lists are in place.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }catch(Exception e){
                e.printStackTrace();
                // Any error while rendering closes the dialog and shows the same alert as a failed
                // fetch.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("家紋検索");
                alertDialog.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。");
                alertDialog.setNeutralButton("OK", null);
                alertDialog.show();
            }
        }
    };
    
    OnClickListener searchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            //キーワード取得
            EditText keywordEditText = (EditText) getView().findViewById(R.id.keywordEditText);
            // The text from the box is passed through StringUtil.trimUni before it is used as the
            // keyword.
            String keywordString = StringUtil.trimUni(keywordEditText.getText().toString());

            //データの種類取得
            Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);
            
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // The fields are updated before the thread starts so that doGet reads the new values.
            // A new search always restarts at page 1.
            keyword = keywordString;
            // The spinner position becomes the genre code, for example the fourth entry gives "3".
            genre = Integer.toString(spinner.getSelectedItemPosition());
            page = "1";
            
            //progress
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            
          //Http通信
            Thread thread = new Thread(KamonSearchResultFragment.this);
            thread.start();
            
            //検索条件取得
            String searchCondition = "";
            if(keywordString.length() == 0){
                searchCondition = searchCondition + "【条件】キーワード：<font color=#ff0000>なし</font> ";
            }else{
                searchCondition = searchCondition + "【条件】キーワード：<font color=#ff0000>" + keywordString + "</font> ";
            }
            if(genre.equals("0"))searchCondition = searchCondition + "種類：<font color=#ff0000>すべて</font>";
            if(genre.equals("1"))searchCondition = searchCondition + "種類：<font color=#ff0000>植物</font>";
            if(genre.equals("2"))searchCondition = searchCondition + "種類：<font color=#ff0000>動物</font>";
            if(genre.equals("3"))searchCondition = searchCondition + "種類：<font color=#ff0000>自然</font>";
            if(genre.equals("4"))searchCondition = searchCondition + "種類：<font color=#ff0000>建物</font>";
            if(genre.equals("5"))searchCondition = searchCondition + "種類：<font color=#ff0000>家具・道具</font>";
            if(genre.equals("6"))searchCondition = searchCondition + "種類：<font color=#ff0000>文字</font>";
            if(genre.equals("7"))searchCondition = searchCondition + "種類：<font color=#ff0000>文様</font>";
            TextView searchConditionTextView = (TextView) getView().findViewById(R.id.searchConditionTextView);
            searchConditionTextView.setText(Html.fromHtml(searchCondition));
            
        }
    };
    
  //画像投稿
    OnClickListener postKamonYuraiImageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the image-posting screen on the back stack; Back returns here and the results
            // load again.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            PostKamonYuraiImageFragment fragment = new PostKamonYuraiImageFragment();
            fragmentTransaction.replace(R.id.fragment, fragment, "PostKamonYuraiImageFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };
    
  //次検索
    OnClickListener nextSearchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            
            // Moves one page forward, for example "3" becomes "4". No upper limit is checked here;
            // the button's enabled state from handler limits it.
            page = Integer.toString(Integer.parseInt(page) +1);
            
            //progress
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            
            //Http通信
            Thread thread = new Thread(KamonSearchResultFragment.this);
            thread.start();
        }
    };
    
  //前検索
    OnClickListener previousSearchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            
            // Moves one page back. Only the button being disabled on page 1 keeps this from
            // reaching "0".
            page = Integer.toString(Integer.parseInt(page) - 1);
            
            //progress
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            
            //Http通信
            Thread thread = new Thread(KamonSearchResultFragment.this);
            thread.start();
        }
    };
    
    /**
     * Expects an object whose "list" array holds objects with string fields KAMONID, KAMONNAME and
     * FAMOUS, stored as kamonId, kamonName and famous. A missing field or array ends parsing
     * silently and returns the rows read so far; famous is not read in this fragment.
     */
    public List<Map<String, Object>> parseJSON(String jsonStr){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONObject object = new JSONObject(jsonStr);
            JSONArray jsonList = object.getJSONArray("list");
            for (int i = 0; i < jsonList.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("kamonId", jsonList.getJSONObject(i).getString("KAMONID"));
                map.put("kamonName", jsonList.getJSONObject(i).getString("KAMONNAME"));
                map.put("famous", jsonList.getJSONObject(i).getString("FAMOUS"));
                list.add(map);
            }
        } catch (JSONException e) {
        }
        return list;
    }
    
    /**
     * Reads the "kamonYuraiList" array, where each object must have string fields id, kamonName
     * and myoji. If the array is absent, the result is empty and handler hides the origin section.
     */
    public List<Map<String, Object>> parseKamonYuraiJSON(String jsonStr){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONObject object = new JSONObject(jsonStr);
            JSONArray jsonList = object.getJSONArray("kamonYuraiList");
            for (int i = 0; i < jsonList.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", jsonList.getJSONObject(i).getString("id"));
                map.put("kamonName", jsonList.getJSONObject(i).getString("kamonName"));
                map.put("myoji", jsonList.getJSONObject(i).getString("myoji"));
                list.add(map);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    //家紋お守りリスナー
    OnClickListener kamonOmamoriListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("家紋御守");
            alertDialog.setMessage("検索結果から、御守にしたい家紋を選んでください。");
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
        }
    };
    /**
     * Callback contract for a host that wants to receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
