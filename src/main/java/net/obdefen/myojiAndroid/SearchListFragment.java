/*
 * Fetches one page of surname search results from the server on a worker thread and shows them as
 * a clickable list, with a search bar to start a new search. onStart shows a progress dialog and
 * starts a thread on run(), which calls doGet with keyword, kind and the current page. It stores
 * the body in str and posts a message to handler. Handler, created on the main thread, dismisses
 * the dialog, turns str into rows via parseJSON, binds them through FROM/TO and sets the paging
 * buttons. The previous and next listeners change page and restart the same thread path, so page,
 * str and progressDialog are shared between the UI thread and the worker.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass that lists search results page by page.
 */
public class SearchListFragment extends Fragment implements Runnable {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "keyword";
    /**
     * Argument key for the search mode; its value is the selected spinner position (0 to 3), also
     * sent to the server as kind.
     */
    private static final String ARG_PARAM2 = "kind";


    /**
     * Row map keys that parseJSON fills; each key is bound to the TextView at the same index in
     * TO, so both arrays must stay the same length and order.
     */
    private static final String[] FROM = {
            "myojiKanji", "myojiKana", "info"
    };
    private static final int[] TO = {
            R.id.myojiKanjiTextView, R.id.myojiKanaTextView, R.id.infoTextView
    };
    private String keyword;
    /**
     * Defaults to 1 when no kind argument is given; onStart then uses the reading heading.
     */
    private int kind = 1;
    private SimpleAdapter adapter;
    ListView listView;

    /**
     * Spinner labels whose indices are the kind values; index 0 opens the detail screen instead of
     * a list.
     */
    private String[] strings = {"名字で", "読み方で", "一部文字で", "読み方(完全一致)"};

    private ProgressDialog progressDialog;
    SqliteData sqliteData;
    String str;
    /**
     * Page number kept as a string because it goes straight into the query and the "1" check; the
     * paging listeners parse it, change it by one and write it back.
     */
    String page = "1";
    String selectId = "0";

    private OnFragmentInteractionListener mListener;

    /**
     * Runs on the looper of the thread that builds the fragment, so it can touch views after the
     * worker thread posts its message.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // The dialog is dismissed before any checks, so it closes on both success and
                // failure.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // An empty body or the literal "fail" leaves the current list as it is without a
                // message; only null, which doGet returns on any error, shows the toast.
                if (str == null || str.length() == 0 || str.equals("fail") == true) {
                    if (str == null && getActivity() != null) {
                        Toast.makeText(getActivity(), "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any exception below, including a failed number parse inside parseJSON, falls
                    // into the empty catch, leaving the list as it was.
                    List<Map<String, Object>> list = parseJSON(str);
                    adapter = new SimpleAdapter(
                            getActivity().getApplicationContext(),
                            list,
                            R.layout.result_list_list,
                            FROM,
                            TO
                    );
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                            // pos indexes the same list the adapter was built from, so a row maps
                            // to its parsed item.
                            Map<String, Object> item = list.get(pos);

                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putString("myojiKanji", item.get("myojiKanji").toString());
                            SearchResultFragment searchResultFragment = new SearchResultFragment();
                            searchResultFragment.setArguments(bundle);
                            fragmentTransaction.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    });

                    Button prevButton = (Button) getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);
                    // Previous is disabled only on page "1"; for example, on page "3" it is
                    // enabled.
                    if (page.equals("1") != true) {
                        prevButton.setEnabled(true);
                    } else {
                        prevButton.setEnabled(false);
                    }
                    // a full page of 100 items means there may be more
                    if (list.size() == 100) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }

                }

            } catch (Exception e) {
            }
        }

    };

    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        public void onClick(View view) {

            // Page must change before the thread starts, because doGet reads the field when it
            // builds the query; for example, "2" becomes "3".
            page = Integer.toString(Integer.parseInt(page) + 1);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The worker runs this fragment's run(), which fetches the new page and posts to
            // handler.
            Thread thread = new Thread(SearchListFragment.this);
            thread.start();

        }
    };

    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        public void onClick(View view) {

            // Mirrors the next listener, stepping back one page, for example "3" to "2".
            page = Integer.toString(Integer.parseInt(page) - 1);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            Thread thread = new Thread(SearchListFragment.this);
            thread.start();

        }
    };

    View.OnClickListener searchListener = new View.OnClickListener(){
        public void onClick(View view){

            EditText myojiKanjiEditText = (EditText) getActivity().findViewById(R.id.myojiKanjiEditText);
            String myojiKanji = myojiKanjiEditText.getText().toString();
            // Only the trimmed text is checked, so input that trims to empty reaches the alert
            // below.
            myojiKanji = StringUtil.trimUni(myojiKanji);
            if(myojiKanji.length() != 0) {

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the fragment swap.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                Spinner spinner = (Spinner) getActivity().findViewById(R.id.spinner);

                // Position 0 opens the detail screen for the typed name. Any other position opens
                // a fresh list with kind set to that position; for example, position 2 gives kind
                // 2.
                if (spinner.getSelectedItemPosition() == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("myojiKanji", myojiKanji);
                    SearchResultFragment searchResultFragment = new SearchResultFragment();
                    searchResultFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(ARG_PARAM1, myojiKanji);
                    bundle.putInt(ARG_PARAM2, spinner.getSelectedItemPosition());
                    SearchListFragment searchListFragment = new SearchListFragment();
                    searchListFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, searchListFragment, "SearchListFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }

            } else {
                // Shown when the trimmed input is empty; nothing is searched.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("お知らせ");
                alertDialogBuilder.setMessage("検索条件を入力してください");
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.show();
            }

        }
    };

    public SearchListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, keyword stays null and kind keeps its default.
        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_PARAM1);
            if (getArguments().containsKey(ARG_PARAM2)) {
                kind = getArguments().getInt(ARG_PARAM2);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes keyword and kind under the same keys the arguments use.
        if (keyword != null) {
            outState.putString(ARG_PARAM1, keyword);
        }
        outState.putInt(ARG_PARAM2, kind);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View v = inflater.inflate(R.layout.result_list, container, false);

        Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Works because kind values equal spinner positions, so the spinner shows the current
        // mode.
        spinner.setSelection(kind);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the input hint changes here. A search starts only from the button, which
                // reads the spinner position again.
                EditText myojiKanjiEditText = (EditText) v.findViewById(R.id.myojiKanjiEditText);

                if (position == 0) {
                    myojiKanjiEditText.setHint("名字を入力");
                } else if (position == 1) {
                    myojiKanjiEditText.setHint("ひらがなで入力");
                } else if (position == 2) {
                    myojiKanjiEditText.setHint("含む文字を入力");
                } else if (position == 3) {
                    myojiKanjiEditText.setHint("ひらがなで入力");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button searchButton =  (Button) v.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchListener);

        ((EditText) v.findViewById(R.id.myojiKanjiEditText)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down only hides the keyboard and consumes the event, so it does not
                // trigger a search. Every other key or action returns false and is handled as
                // usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });


        listView = (ListView)v.findViewById(R.id.list);

        Button nextButton =  (Button) v.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);

        Button prevButton =  (Button) v.findViewById(R.id.previousButton);
        prevButton.setOnClickListener(previousSearchListener);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart(){
        super.onStart();
        try {
            // Returns without fetching when the fragment is not attached, since the dialog and
            // analytics need the activity.
            if(isAdded()) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(),this.getClass().getSimpleName());
            } else {
                return;
            }

            // An old dialog still showing is closed before the field is replaced, so it is not
            // left open with no reference.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Each start fetches the current page again, including when the fragment returns from
            // the back stack.
            Thread thread = new Thread(SearchListFragment.this);
            thread.start();

            // Kind 1 gets the reading heading. Every other kind, including 3, gets the "contains"
            // heading.
            if(kind == 1) {
                ((TextView) getView().findViewById(R.id.searchListTextView)).setText("読み方「" +  keyword + "」の検索結果");
            } else {
                ((TextView) getView().findViewById(R.id.searchListTextView)).setText("「" +  keyword + "」を含む名字の検索結果");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The action bar can be null; that failure is caught and printed.
            getActivity().getActionBar().setTitle("検索結果");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Runs on the worker thread. The str write here happens before the message, and handler
        // reads it after that.
        str = doGet(keyword, kind);
        handler.sendEmptyMessage(0);
    }

    public String doGet(String keyword, int kind){
        StringBuilder uri = new StringBuilder("https://");
        uri.append(getText(R.string.serverUrl));
        uri.append("/mapp/searchListJSON.htm?");
        HttpClient httpClient = null;
        try{
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            qparams.add(new BasicNameValuePair("keyword", keyword));
            qparams.add(new BasicNameValuePair("kind", Integer.toString(kind)));
            qparams.add(new BasicNameValuePair("page", page));

            // UTF-8 form encoding percent-encodes kana and kanji keywords, and each pair is joined
            // with an ampersand.
            String query = URLEncodedUtils.format(qparams,"UTF-8");
            uri.append(query);

            HttpGet httpGet = new HttpGet(uri.toString());
            httpGet.setHeader("ClientName", "myojiAndroid");

            //タイムアウトの設定
            HttpParams httpParams = new BasicHttpParams();
            //接続のタイムアウト
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            //データ取得のタイムアウト
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            httpClient = new DefaultHttpClient(httpParams);

            HttpResponse response = httpClient.execute(httpGet);
            // A non-200 status is thrown into the catch, so the caller sees null just as for a
            // network error.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("");
            }
            return EntityUtils.toString(response.getEntity(),"UTF-8");

        }catch(Exception e){
            return null;
        } finally {
            if (httpClient != null) {
                // The connection manager is shut down on every path, including after the return
                // value is computed.
                httpClient.getConnectionManager().shutdown();
            }
        }

    }

    //json配列をlist配列に変換
    public List<Map<String, Object>> parseJSON(String jsonStr) {
        // Expects {"list":[{myojiKanji, myojiKana, count, rank}, ...]} and returns one map per
        // entry in array order.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("myojiKanji", jsonArray.getJSONObject(i).getString("myojiKanji"));
                // The reading is stored wrapped in parentheses for display.
                item.put("myojiKana", "(" + jsonArray.getJSONObject(i).getString("myojiKana") + ")");
                // A count of "0" shows the placeholder text and does not read rank.
                if(jsonArray.getJSONObject(i).getString("count").equals("0") == true) {
                    item.put("info", "全国人数：調査中　全国順位：調査中");
                } else {
                    // Count and rank are parsed as int and formatted with the default locale's
                    // grouping; for example, count "12345" shows as 12,345 where commas are used.
                    // A non-numeric value throws NumberFormatException, which this catch does not
                    // handle.
                    item.put("info", "全国人数：" + NumberFormat.getNumberInstance().format(Integer.parseInt(jsonArray.getJSONObject(i).getString("count"))) + "人　全国順位：" + NumberFormat.getNumberInstance().format(Integer.parseInt(jsonArray.getJSONObject(i).getString("rank"))) + "位");
                }

                list.add(item);
            }
        } catch (JSONException e){

        }

        // After a JSONException, the items added before the bad entry are still returned; a bad
        // root gives an empty list.
        return list;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
