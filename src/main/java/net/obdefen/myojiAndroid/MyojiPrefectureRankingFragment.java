/*
 * Fetches one surname's per-prefecture ranking as JSON on a background thread and lists it as one
 * row per prefecture, below a header that holds a map button. onCreate reads the surname from the
 * arguments, and onCreateView wires up the list and header. onStart shows a spinner dialog and
 * starts a thread that runs doGet. The thread stores the body in the shared field str and then
 * posts to the handler, which parses it, fills the adapter and dismisses the dialog. Tapping a row
 * opens PrefectureRankingFragment for that prefecture, and the header button opens
 * MyojiPrefectureRankingMapFragment for the same surname.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyojiPrefectureRankingFragment extends Fragment implements Runnable {
	/**
	 * Response body written by run() just before it posts to the handler; it is null when doGet
	 * failed.
	 */
	String str;
	/**
	 * Surname sent as the query parameter and shown in the title; it stays empty unless the
	 * arguments supply one.
	 */
	String myojiKanji = "";
	
	private static final String ARG_PARAM1 = "myojiKanji";
	private ProgressDialog progressDialog;
	ListView listView;
	private SimpleAdapter adapter;
	/**
	 * Map keys produced by parseJSON, bound by position to the three columns in TO.
	 */
	private static final String[] FROM =
    	{ "prefecture", "rank", "count" };
    private static final int[] TO =
        { R.id.col1, R.id.col2, R.id.col3};

    private OnFragmentInteractionListener mListener;

	/** ハンドラ   */
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that built the fragment, after run() has set str; a
		// null, empty or "fail" body leaves the list without an adapter and only closes the
		// dialog.
		public void handleMessage(Message msg){
			try {
				if(str != null && str.length() != 0 && !str.equals("fail")) {
					final List<Map<String, String>> l = parseJSON(str);
			        adapter = new SimpleAdapter(getActivity(), l, R.layout.myoji_prefecture_ranking_list, FROM, TO);
				    listView.setAdapter(adapter);
				    
				    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				        @Override
				        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				        	final Map<String, String> map;
				        	// A header is counted as position 0, so data row i sits at position
				        	// i+1; for example, tapping position 1 reads l.get(0), the first
				        	// prefecture.
				        	if(listView.getHeaderViewsCount() == 0){
				        		map = l.get(position);
				        	}else{
				        		// ヘッダー行のタップは無視
				        		if(position < 1){
				        			return;
				        		}
				            	map = l.get(position - 1);
				        	}
				        	
							// フラグメントを移行
				        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
				        	Bundle bundle = new Bundle();
				        	// The value is the prefecture name that parseJSON took from its name
				        	// table, not the uppercase key.
				        	bundle.putString("prefectureName", map.get("prefecture").toString());
				        	PrefectureRankingFragment fragment = new PrefectureRankingFragment();
				
				        	fragment.setArguments(bundle);
				        	// Replacing the shared container and adding to the back stack lets
				        	// Back return to this list.
				        	transaction.replace(R.id.fragment, fragment, "PrefectureRankingFragment");
				        	transaction.addToBackStack(null);
				        	transaction.commit();        	
				        }
				       });
				}
				
				// Closes the spinner whether or not rows were shown.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}catch(Exception e){
				e.printStackTrace();
				// Exceptions from parsing or the adapter still close the dialog so the spinner
				// does not stay up.
				try{
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}catch(Exception ignored){}
			}
		}
	};

	public MyojiPrefectureRankingFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Same key that onSaveInstanceState writes; a missing key makes getString return null.
			myojiKanji = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(myojiKanji != null){
			outState.putString("myojiKanji", myojiKanji);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		final View view = inflater.inflate(R.layout.myoji_prefecture_ranking, parent, false);

		// Must be set before the handler fires, which holds because onStart, where the fetch
		// begins, follows onCreateView.
		listView = (ListView) view.findViewById(R.id.list);
		
		// GETパラメータ
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
		URLEncodedUtils.format(params, "UTF-8");

		View header = inflater.inflate(R.layout.myoji_prefecture_ranking_list_header, null);
	    
	    Button mapButton = (Button) header.findViewById(R.id.mapButton);
	    mapButton.setOnClickListener(mapListener);
	    // Added before the adapter is set, so the header takes position 0 and shifts row positions
	    // in the click handler.
	    listView.addHeaderView(header);

		return view;
	}

	/**
	 * Opens the map view of the same surname, keeping this fragment on the back stack.
	 */
	View.OnClickListener mapListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// フラグメントを移行
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("myojiKanji", myojiKanji);
			MyojiPrefectureRankingMapFragment fragment = new MyojiPrefectureRankingMapFragment();
	
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragment, fragment, "MyojiPrefectureRankingMapFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};
	
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

	@Override
	public void onStart() {
		super.onStart();

		try{
			// getActivity is needed for the analytics instance and the dialog, so nothing runs
			// when the fragment is not attached.
			if(!this.isAdded()){
				return;
			}
			// Obtain the FirebaseAnalytics instance.
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			mFirebaseAnalytics.setCurrentScreen(getActivity(), //アクティビティ
												getClass().getSimpleName(), //スクリーン名
												getClass().getSimpleName()); //アクティビティ名
			// プログレスダイアログを表示
			progressDialog = new ProgressDialog(MyojiPrefectureRankingFragment.this.getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back can dismiss the dialog, but the fetch thread keeps running and the handler
			// still updates the list.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// スレッドを起動
			new Thread(this).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try{
			// getActionBar can return null, which lands in the catch; the title is the surname
			// followed by a fixed suffix.
			this.getActivity().getActionBar().setTitle(myojiKanji + "さん都道府県ランキング");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** スレッド   */
    @Override
    public void run() {
		// Runs on the worker thread, so the blocking network call stays off the main thread; a new
		// thread and request start on every onStart.
		String result = null;
		result = doGet();
		
		str = result;
		// The message code is unused; the handler reads only str.
		handler.sendEmptyMessage(0);
    }
    
	/** JsonGet   */
    public String doGet() { 
		// The host comes from a string resource, and the query string is appended directly after
		// the trailing '?'.
		String serverUrl = "https://" + getText(R.string.serverUrl) + "/mapp/myojiPrefectureRankingJSON.htm?";	//サーバーURL

		// (1)レスポンス格納用
		String response = null;  

        // (3)GETパラメータの構築
        try {
		    // GETパラメータ
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("myojiKanji", myojiKanji));

			// Produces the form myojiKanji=<percent-encoded UTF-8>, so non-ASCII surnames survive
			// in the URL.
			String query = URLEncodedUtils.format(params, "UTF-8");
	         
	         // (4)GET送信のURLを作る
	         serverUrl = serverUrl + query;
			 // (5)HTTP通信オブジェクト
	         final HttpGet get = new HttpGet(serverUrl);
			 get.setHeader("ClientName","myojiAndroid");

	         //タイムアウトを設定
	         final HttpParams httpParams = new BasicHttpParams();
	         // Allows 10 seconds to connect and 20 seconds of inactivity while reading.
	         HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
	         HttpConnectionParams.setSoTimeout(httpParams, 20000);
	         
	         //クライアントを作る
	         final HttpClient client = new DefaultHttpClient(httpParams);
	         try {
	         
	         // (6)実際に送信
	         final HttpResponse objResponse = client.execute(get);
	         
	         //ステータスコードが　200　OK　の場合
	         if (objResponse.getStatusLine().getStatusCode() == 200) {

	             // (8)レスポンスを取得
	             response = EntityUtils.toString(objResponse.getEntity(), "UTF-8");
				 return response;
	         }else{
	        	 // Any status other than 200 is turned into an exception so that it shares the
	        	 // null return below.
	        	 throw new Exception("");
	         }
	         } finally {
	        	 // Runs on both the return and the throw, releasing the client's connections.
	        	 client.getConnectionManager().shutdown();
	         }
	     } catch (Exception e) {
	         // Every failure, including timeouts and bad status, yields null, which the handler
	         // treats as no data.
	         return null;
	     }
     }
    
    /**
     * Walks two parallel 47-entry arrays of English keys and display names, reading <KEY>RANK and
     * <KEY>COUNT for each. A rank of 0 gives a blank rank and a placeholder count; otherwise both
     * numbers get locale grouping and suffixes, e.g. rank 12 and count 34567 in an English locale
     * become "12位" and "およそ34,567人".
     */
    public List<Map<String, String>> parseJSON(String myoji){
    	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    	try {
    		JSONObject json = new JSONObject(myoji);
    		
    		NumberFormat format = NumberFormat.getNumberInstance();
    		String arrayEnglish[] = {"HOKKAIDO", "AOMORI", "IWATE", "MIYAGI", "AKITA", "YAMAGATA", "FUKUSHIMA", "IBARAKI", "TOCHIGI", "GUNMA", "SAITAMA", "CHIBA", "TOKYO", "KANAGAWA", "NIIGATA", "TOYAMA", "ISHIKAWA", "FUKUI", "YAMANASHI", "NAGANO", "GIFU", "SHIZUOKA", "AICHI", "MIE", "SHIGA", "KYOTO", "OSAKA", "HYOGO", "NARA", "WAKAYAMA", "TOTTORI", "SHIMANE", "OKAYAMA", "HIROSHIMA", "YAMAGUCHI", "TOKUSHIMA", "KAGAWA", "EHIME", "KOCHI", "FUKUOKA", "SAGA", "NAGASAKI", "KUMAMOTO", "OITA", "MIYAZAKI", "KAGOSHIMA", "OKINAWA"};
    		String arrayPrefecture[] = {"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"};
    		List<String> l1EnglishPrefecture = Arrays.asList(arrayEnglish);
    		List<String> l2Prefecture = Arrays.asList(arrayPrefecture);
    		ListIterator<String> it = l1EnglishPrefecture.listIterator();

    		while(it.hasNext()){
    			String keyEnglishPrefecture = it.next();
    			Map<String, String> map = new HashMap<String, String>(); 
    			// After next(), nextIndex() is one past the returned element, so subtracting 1
    			// gives its index; the first key gives index 0.
    			map.put("prefecture", l2Prefecture.get(it.nextIndex() - 1));				//都道府県

				// Going through toString lets the rank arrive as either a JSON number or a numeric
				// string.
				if(Integer.parseInt(json.get(keyEnglishPrefecture + "RANK").toString()) != 0){
					map.put("rank", format.format(json.get(keyEnglishPrefecture + "RANK")) + "位");
					map.put("count", "およそ" + format.format(json.get(keyEnglishPrefecture + "COUNT")) + "人");
				}else{
					map.put("rank", "");
					map.put("count", "調査中");
				}
    			list.add(map);
    		}
    	}catch(JSONException e){}
    	return list;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
