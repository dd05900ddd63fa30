/*
 * Shows the full-name access ranking as two lists, daily and monthly, both built from the same
 * JSON reply. onStart shows a progress dialog and starts a thread on this Runnable. run calls
 * doGet, stores the body in str and signals the handler. On the handler's thread, handleMessage
 * parses str into row maps, binds one SimpleAdapter per list, wires item clicks to open
 * FullNameSearchResultFragment, and dismisses the dialog. Each row map holds rank, daily name and
 * monthly name, and the FROM arrays choose which name each list shows. A new fetch starts every
 * time onStart runs.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyojiNamaeAccessRankingFragment extends Fragment implements Runnable {

	/**
	 * FROM_DAILY and FROM_MONTHLY pair with TO by position: "rank" goes to col1 and the full name
	 * goes to col2. Only the name key differs between the two lists.
	 */
	private static final String[] FROM_DAILY = {"rank", "myojiNamaeDaily"};
	private static final String[] FROM_MONTHLY = { "rank", "myojiNamaeMonthly"};
	private static final int[] TO = {R.id.col1, R.id.col2};

	private OnFragmentInteractionListener mListener;

	private ProgressDialog progressDialog;
	private SimpleAdapter adapterDaily;
	private SimpleAdapter adapterMonthly;
	
	ListView listViewDaily;
	ListView listViewMonthly;
	
	String myojiKanji = "";
	String namae = "";
	/**
	 * Written by the worker thread in run and read by the handler. null means the request failed.
	 */
	String str;
	
	public MyojiNamaeAccessRankingFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No arguments are read. myojiKanji and namae are filled in by list clicks.
		if (getArguments() != null) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.myoji_namae_access_ranking, container, false);
		
		listViewDaily = (ListView)view.findViewById(R.id.list_daily);
		
		listViewMonthly = (ListView)view.findViewById(R.id.list_monthly);
		
		TextView webTextView = (TextView)view.findViewById(R.id.webTextView);
		
		// LinkMovementMethod makes the anchor in the HTML tappable, so the link opens outside the
		// app.
		webTextView.setText(Html.fromHtml("<a href='https://www.namesite.example/todaysMyojiNamaeRanking.htm'>11位以下と過去のランキングはこちらをご覧ください</a>"));
		
		webTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		return view;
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
		try{

			// A detached fragment gets no dialog and no fetch.
			if(!isAdded()) {return;}
			
			FirebaseAnalytics.getInstance(getActivity())
					.setCurrentScreen(getActivity(), getClass().getSimpleName(),
							getClass().getSimpleName());

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back can dismiss the dialog, but the worker thread keeps running and the handler
			// still binds its results.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// The fragment itself is the Runnable, so run() executes on this new thread.
			Thread thread = new Thread(this);
			thread.start();

		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		try {
			getActivity().getActionBar().setTitle("同姓同名アクセスランキング");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment.
	 * handleMessage therefore runs there and can touch views.
	 */
	private Handler handler = new Handler() {  
		@Override  
		public void handleMessage(Message msg) {
			try{
				
				// The three outcomes differ: null shows a toast, while "" or "fail" leaves the
				// lists as they are without a message. In all cases the dialog is dismissed below.
				if(str == null && getActivity() != null) {
					Toast.makeText(getActivity(), "データが取得できませんでした。しばらくお待ちいただき、再度お試しください。", Toast.LENGTH_SHORT).show();
				}
				if(str != null && str.length() != 0) {
					if(str.equals("fail") == false) {
						// parseJSON returns an empty list on malformed JSON, which gives empty
						// adapters.
						List<Map<String, String>> items = parseJSON(str);
						
						adapterDaily = new SimpleAdapter(getActivity().getApplicationContext(),
								(List)items,
								R.layout.myoji_namae_access_ranking_list,
								FROM_DAILY,
								TO);
						
						listViewDaily.setAdapter(adapterDaily);
	
						listViewDaily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
							
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								
								TextView col2TextView = (TextView) view.findViewById(R.id.col2);
								
								String text = col2TextView.getText().toString();
								
								// The split relies on parseJSON joining surname and given name
								// with one space. For example, "AA BB" gives myojiKanji "AA" and
								// namae "BB".
								myojiKanji = text.substring(0, text.indexOf(" "));
								namae = text.replace(myojiKanji + " ", "");
								
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
									
								Bundle args = new Bundle();
								args.putString("myojiKanji", myojiKanji);
								args.putString("namae", namae);
								FullNameSearchResultFragment fullNameSearchResultFragment = new FullNameSearchResultFragment();
								fullNameSearchResultFragment.setArguments(args);
								transaction.replace(R.id.fragment, fullNameSearchResultFragment, "FullNameSearchResultFragment");
								transaction.addToBackStack(null);
								transaction.commit();
							}
						});
						
						// The same items list is reused; this adapter reads the
						// "myojiNamaeMonthly" key instead.
						adapterMonthly = new SimpleAdapter(getActivity().getApplicationContext(),
								(List)items,
								R.layout.myoji_namae_access_ranking_list,
								FROM_MONTHLY,
								TO);
						
						listViewMonthly.setAdapter(adapterMonthly);
						
						listViewMonthly.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	
							@Override   
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
	
								TextView col2TextView = (TextView) view.findViewById(R.id.col2);
								
								String text = col2TextView.getText().toString();
								
								myojiKanji = text.substring(0, text.indexOf(" "));
								namae = text.replace(myojiKanji + " ", "");
								
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
									
								Bundle args = new Bundle();
								args.putString("myojiKanji", myojiKanji);
								args.putString("namae", namae);
								FullNameSearchResultFragment fullNameSearchResultFragment = new FullNameSearchResultFragment();
								fullNameSearchResultFragment.setArguments(args);
								transaction.replace(R.id.fragment, fullNameSearchResultFragment, "FullNameSearchResultFragment");
								transaction.addToBackStack(null);
								transaction.commit();
	
							}
						});
					}
				}
				
				// Reached on every path that does not throw, so the dialog closes whether or not
				// data arrived.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void run() {
		// The network call runs off the main thread. The empty message then hands the result to
		// the handler, which binds the lists.
		str = doGet();
		handler.sendEmptyMessage(0);
	}
	
	public String doGet() {
		// The request has no parameters after the trailing "?".
		String url = "https://"+getText(R.string.serverUrl) + "/mapp/myojiNamaeAccessRankingJSON.htm?";
		try {
			
			HttpGet get = new HttpGet(url);
			
			get.setHeader("ClientName","myojiAndroid");
			
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse res = client.execute(get);
				// For a non-200 status the body is consumed first, then the thrown exception sends
				// control to the catch, and null is returned.
				if(res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					EntityUtils.consume(res.getEntity());
					throw new Exception("");
				}
				
				HttpEntity entity = res.getEntity();
				
				// The body is fully read into the string before the finally shuts down the
				// connection manager.
				return EntityUtils.toString(entity, "UTF-8");
			} finally {
				// A new client is built for each call, so its connection manager is shut down each
				// time.
				client.getConnectionManager().shutdown();
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<Map<String, String>> parseJSON(String str) {
		
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		    
		try {
		    JSONObject root = new JSONObject(str);

		    JSONArray list = root.getJSONArray("list");
		    
		    for(int i = 0; i < list.length(); i++) {
		    	
		    	Map<String, String> item = new HashMap<String, String>();
		    	// For example, RANK 3 becomes "3位". Surname and given name are joined with a
		    	// single space, the format the click handlers split on.
		    	item.put("rank", list.getJSONObject(i).getString("RANK") + "位");
		    	item.put("myojiNamaeDaily", list.getJSONObject(i).getString("MYOJIDAILY") + " " + list.getJSONObject(i).getString("NAMAEDAILY"));
		    	item.put("myojiNamaeMonthly", list.getJSONObject(i).getString("MYOJIMONTHLY") + " " + list.getJSONObject(i).getString("NAMAEMONTHLY"));

		    	items.add(item);
		    }
		} catch(JSONException e) {
		}

		return items;
	}
}
