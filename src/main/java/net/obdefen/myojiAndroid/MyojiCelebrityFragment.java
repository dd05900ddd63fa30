/*
 * Shows the famous people who share one surname, loaded from the server, and routes the user
 * onward from that list. onStart shows a spinner and runs run() on a new thread. That thread
 * fetches the celebrity JSON and, when an email is stored, the account's premium JSON. It then
 * signals the Handler, which builds the list and sets the premium fields on the main thread.
 * Tapping a row stores that row's values in shared fields. ListDialogListener and EditListener
 * read those fields later, and the buttons and dialog listeners swap in other fragments, often
 * after a login or membership check.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * run() executes on a plain worker thread, so the str and strPremium fields written there are only
 * read back after the handler message arrives.
 */
public class MyojiCelebrityFragment extends Fragment implements Runnable {
	private static final String ARG_PARAM1 = "myojiKanji";
	/**
	 * Set from the fragment arguments and sent as the query in doGet; a row tap overwrites it with
	 * that row's surname.
	 */
	String myojiKanji = "";
	String name = "";
	String genre = "";
	String twitterUrl = "";
	String facebookUrl = "";
	String siteUrl = "";
	String celebrityId = "";
	/**
	 * Raw response bodies from doGet and getPremiumData, or null when a request failed; str is
	 * filled on each fetch, but strPremium only when an email is stored.
	 */
	String str,strPremium;
	/**
	 * Stays "0" until the premium response has been parsed in the handler, so the list button
	 * treats the user as non-premium until then.
	 */
	String isPremium = "0";
	int loginUserId = 0;
	ListView listView;
	private OnFragmentInteractionListener mListener;
	private ProgressDialog progressDialog;
	private SimpleAdapter adapter;
	/**
	 * Each key in FROM fills the view at the same index in TO, so "celebrityId" lands in col4,
	 * which the row click reads back.
	 */
	private static final String[] FROM = {"name","birth","genre","celebrityId","comment"};
	private static final int[] TO = {R.id.col1,R.id.col2,R.id.col3,R.id.col4,R.id.col5};
	private final String RESULT_FAIL = "0";
	private final String RESULT_SUCCESS = "1";
	public MyojiCelebrityFragment() {
		// Required empty public constructor
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the arguments are read here; the value saved in onSaveInstanceState is stored under
		// the same key string as ARG_PARAM1.
		if (getArguments() != null) {
			myojiKanji = getArguments().getString(ARG_PARAM1);
		}
	}
	public void onSaveInstanceState(Bundle outState) {
		if (this.myojiKanji != null) {
			outState.putString("myojiKanji",this.myojiKanji);
		}
		super.onSaveInstanceState(outState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.myoji_celebrity, container, false);
		Button celebrityEditButton = (Button)view.findViewById(R.id.celebrityEditButton);
		celebrityEditButton.setOnClickListener(celebrityEditButtonListener);
		Button celebrityListButton = (Button)view.findViewById(R.id.celebrityListButton);
		celebrityListButton.setOnClickListener(celebrityListListener);
		listView = (ListView)view.findViewById(R.id.list);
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
			// Returns before any dialog or thread is created when the fragment is not attached to
			// an activity.
			if(isAdded() == false) return;
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// The fragment itself is the Runnable, so run() does the network work off the main
			// thread.
			Thread thread = new Thread(this);
			thread.start();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		try {
			// Wrapped in try because getActionBar() can return null, and the resulting exception
			// is only printed.
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle(myojiKanji+"さん有名人一覧");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}    
	@Override
	public void run() {
		// Runs on the worker thread; a null result means any network, status or read failure in
		// doGet.
		str = doGet();
		// Mode 0 opens the private preferences file; the stored email decides whether a premium
		// lookup is worth a request.
		SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
		if(sp.getString(getText(R.string.email).toString(),"").length() > 0) {
			strPremium = getPremiumData();
		}
		// The message code 0 carries no meaning; handleMessage ignores it and reads the str and
		// strPremium fields instead.
		handler.sendEmptyMessage(0);
	}
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * constructs the fragment, which lets them touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// A null body, an empty body, or the literal body "fail" all go to the error
				// dialog instead of the list.
				if(str != null && str.length() != 0 && !(str.equals("fail"))) {
					// The list stays in scope for the click listener, which reads the URL keys
					// that are not bound to any view.
					List<Map<String, String>> celebrities = parseJSON(str);
					adapter = new SimpleAdapter(getActivity().getApplicationContext(),celebrities,
							R.layout.myoji_celebrity_list, FROM, TO);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							TextView text = (TextView)view.findViewById(R.id.col1);
							name = text.getText().toString();
							// The col1 text has the form "surname name" from parseJSON; for
							// example "山田 太郎" gives myojiKanji "山田", and the replace on the next
							// line turns name into "太郎".
							myojiKanji = name.substring(0,name.indexOf(" "));
							name = name.replace(myojiKanji +" ", "");
							TextView id_ = (TextView)view.findViewById(R.id.col4);
							celebrityId = id_.getText().toString();
							genre = ((TextView)view.findViewById(R.id.col3)).getText().toString();
							// position indexes the same list the adapter was built from, so the
							// row's stored URLs match the tapped row.
							twitterUrl = celebrities.get(position).get("twitterUrl");
							facebookUrl = celebrities.get(position).get("facebookUrl");
							siteUrl = celebrities.get(position).get("siteUrl");
							// The order of these items fixes the "which" index, 0 to 7, that
							// ListDialogListener switches on.
							CharSequence[] items={"名字の由来", "編集","X(twitter)でつぶやく", "Facebookでいいね!","有名人の詳細情報","有名人公式X(twitter)","有名人公式Facebook","有名人公式サイト"};
							ListDialogListener listdialoglistener = new ListDialogListener();
					    	AlertDialog.Builder listdialog = new AlertDialog.Builder(getActivity());
					    	listdialog.setTitle("").setItems(items, listdialoglistener).setCancelable(true);
					    	listdialog.create().show();
						}
					});
					// Premium fields are set only for a stored email, mirroring the condition
					// under which run() fetched strPremium.
					SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
					if(sp.getString(getText(R.string.email).toString(),"").length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(strPremium);
							// Reads the server's flag and parses "userId" as an int; a
							// JSONException here leaves the earlier isPremium and loginUserId
							// values in place.
							isPremium = jsonObject.getString("isPremium");
							loginUserId = Integer.parseInt(jsonObject.getString("userId"));
							// A true stored in-app purchase flag makes the user premium whatever
							// the server said.
							if(sp.getBoolean(getText(R.string.isPremiumIAB).toString(), false)) isPremium = "1";
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if(getActivity() != null) {
					// Shown only while the fragment still has an activity, since a dialog needs
					// one.
					new AlertDialog.Builder(getActivity())
					.setTitle("お知らせ")
					.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
					.setPositiveButton("OK", null)
					.show();
				}
				// Closes the spinner on both the success and the error path.
				if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs on the worker thread and returns the response body as UTF-8 text, or null on any
	 * exception or non-200 status.
	 */
	public String doGet(){
		String RequestURL = "https://" + getText(R.string.serverUrl) + "/mapp/myojiCelebrityJSON.htm?";
		DefaultHttpClient client = null;
		try{
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("myojiKanji",myojiKanji));
			// Produces an encoded query such as myojiKanji=... with the surname percent-encoded as
			// UTF-8.
			String paramString = URLEncodedUtils.format(nvps, "UTF-8");
			HttpGet httpRequest = new HttpGet(RequestURL +paramString);

			httpRequest.setHeader("ClientName","myojiAndroid");
			HttpParams params = new BasicHttpParams();   
			// Waits up to 10 s to connect and 20 s between reads; a timeout throws and becomes a
			// null result.
			HttpConnectionParams.setConnectionTimeout(params, 10000); //タイムアウト
			HttpConnectionParams.setSoTimeout(params, 20000); //タイムアウト
			client = new DefaultHttpClient(params);
			HttpResponse response;
			response = client.execute(httpRequest);
			// Any status other than 200 is turned into an exception so that it shares the null
			// return of the catch block.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)  throw new Exception("");
			return (EntityUtils.toString(response.getEntity() , "UTF-8"));
		}catch (Exception e){
			return null;
		}finally {
			// Runs after the return value has been computed, on both success and failure.
			if(client != null) client.getConnectionManager().shutdown();
		}
	}
	/**
	 * Sends the stored email and hashed password as query parameters and returns the JSON body, or
	 * null on any exception or non-200 status.
	 */
	public String getPremiumData(){
		String RequestURL = "https://" + getText(R.string.serverUrl) + "/mapp/isPremiumJSON.htm?";
		try{
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
			nvps.add(new BasicNameValuePair("email",sp.getString(getText(R.string.email).toString(), "")));
			nvps.add(new BasicNameValuePair("hashedPassword",sp.getString(getText(R.string.hashedPassword).toString(), "")));
			String paramString = URLEncodedUtils.format(nvps, "UTF-8");
			HttpGet httpRequest = new HttpGet(RequestURL +paramString);
			httpRequest.setHeader("ClientName","myojiAndroid");
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response;
			response = client.execute(httpRequest);
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)  throw new Exception("");
			return (EntityUtils.toString(response.getEntity() , "UTF-8"));
		}catch (Exception e){
			return null;
		}
	}
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	/**
	 * Turns the response into one map per celebrity, with the display keys used by FROM plus the
	 * three URL keys used by the row click.
	 */
	public List<Map<String, String>> parseJSON (String str){
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		try {
			JSONObject jsonObject = new JSONObject ( str );
			// The body must be an object holding a "list" array; if it is not, the JSONException
			// is swallowed and an empty list is returned.
			JSONArray jsonArray = jsonObject.getJSONArray ( "list" );
			// Maps the two-digit genre codes to display labels; a code missing from this map puts
			// a null genre into the row.
			Map<String, String> genres = new HashMap<String, String>();
			genres.put("01", "スポーツ選手");
			genres.put("02", "芸能人");
			genres.put("03", "政治家");
			genres.put("04", "経営者");
			genres.put("05", "音楽家");
			genres.put("06", "芸術家");
			genres.put("07", "文学者");
			genres.put("08", "研究者");
			genres.put("09", "医学");
			genres.put("10", "歴史");
			genres.put("11", "その他");
			// A missing key in any entry throws out of the loop, so only the entries before it are
			// returned.
			for (int i=0;i<jsonArray.length();i++){
				Map<String, String> celebrity = new HashMap<String, String>();
				// Joining with one space is what lets the row click split the surname back off at
				// the first space.
				celebrity.put("name", jsonArray.getJSONObject(i).getString("myojiKanji")+ " "+
						jsonArray.getJSONObject(i).getString("name"));
				String birth = "";
				// A part equal to "0" is left out; birthYear "1980", birthMonth "0" and birthDay
				// "5" give "1980年5日".
				if(!jsonArray.getJSONObject(i).getString("birthYear").equals("0")) birth += jsonArray.getJSONObject(i).getString("birthYear")+"年";
				if(!jsonArray.getJSONObject(i).getString("birthMonth").equals("0")) birth += jsonArray.getJSONObject(i).getString("birthMonth")+"月";
				if(!jsonArray.getJSONObject(i).getString("birthDay").equals("0")) birth += jsonArray.getJSONObject(i).getString("birthDay")+"日";
				celebrity.put("birth", birth);
				celebrity.put("genre", genres.get(jsonArray.getJSONObject(i).getString("genre")));
				celebrity.put("comment", "【備考】"+jsonArray.getJSONObject(i).getString("comment"));
				celebrity.put("celebrityId", jsonArray.getJSONObject(i).getString("celebrityId"));
				// The URL values are stored but bound to no view, so the row click reads them from
				// the list.
				celebrity.put("twitterUrl", jsonArray.getJSONObject(i).getString("twitterUrl"));
				celebrity.put("facebookUrl", jsonArray.getJSONObject(i).getString("facebookUrl"));
				celebrity.put("siteUrl", jsonArray.getJSONObject(i).getString("siteUrl"));
				ret.add(celebrity);
			}
		} catch (JSONException e){
		}
		return ret;
	}
	/**
	 * Handles the row menu and reads the fields set by the last row tap (myojiKanji, name, genre,
	 * celebrityId and the three URLs).
	 */
	public class ListDialogListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
			String email = sp.getString(getText(R.string.email).toString(), "");
			String hashedPassword = sp.getString(getText(R.string.hashedPassword).toString(), "");
			// Every menu choice first reports an access for the tapped celebrity in the
			// background, even when a login prompt follows; failures are ignored.
			AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){
				protected void onPreExecute(){      // 前処理
				}
				protected Void doInBackground(Void... params) { // 非同期処理
					try {
						doMyojiCelebrityAccessCount(celebrityId);
					}catch(Exception e){
					}
					return null;
				}
				protected void onPostExecute(Void result) { // 後処理
				}
			};
			// The thread pool executor lets this request run in parallel with other AsyncTasks
			// rather than queue behind them.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			SearchResultFragment searchResultFragment;
			MyojiCelebrityEditFragment myojiCelebrityEditFragment;
			// Each case number is the index of the item in the menu array built in the row click.
			switch(which){
				case 0:
					bundle.putString("myojiKanji", myojiKanji);
					searchResultFragment = new SearchResultFragment();
					searchResultFragment.setArguments(bundle);
					ft.replace(R.id.fragment, searchResultFragment,"SearchResultFragment");
					ft.addToBackStack(null);
					ft.commit();
					break;
				case 1:
					// Editing needs both a stored email and a stored hashed password; otherwise a
					// dialog offers the login screen or registration.
					if(email.length() == 0 || hashedPassword.length() == 0){
						new AlertDialog.Builder(getActivity())
							.setTitle("編集")
							.setMessage("「有名人情報の編集」機能を使用するには、基本情報設定が必要です。\n設定済みの方は「ログイン画面へ」からログインをお願いします。はじめての方は「基本情報設定」から登録をお願いします。")
							.setPositiveButton("ログイン画面へ", new NoLoginListener())
							.setNeutralButton("基本情報設定", new NoLoginListener())
							.setNegativeButton("キャンセル",null)
							.show();
						return;
					}
					bundle.putString("celebrityId", celebrityId);
					// flgNewData "0" with a celebrityId asks the edit screen for an existing
					// entry, while the add button sends "1" with the surname.
					bundle.putString("flgNewData", "0");
					myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
					myojiCelebrityEditFragment.setArguments(bundle);
					ft.replace(R.id.fragment, myojiCelebrityEditFragment,"MyojiCelebrityEditFragment");
					ft.addToBackStack(null);
					ft.commit();
					break;
				case 2:
					try {
						// The surname is encoded once inside the embedded link, using the platform
						// default charset.
						String text = "【名字由来net】"+genre+" "+myojiKanji+name+"さんの名字情報はこちら https://surname-origin.example/searchResult.htm?myojiKanji="+URLEncoder.encode(myojiKanji)+" #名字由来 #ニュース #芸能";
						// The whole message is then encoded as UTF-8 so that it travels as the
						// single text parameter of the tweet intent.
						Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "UTF-8")));
						startActivity(in);
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
					break;
				case 3:
					try{
						// The surname is appended here without URL encoding.
						Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/share.php?u=https://surname-origin.example/searchResult.htm?myojiKanji="+myojiKanji));
						startActivity(in);
					}catch (Exception e){
						e.printStackTrace();
					}
					break;
				case 4:
					try {
						String text;
						// The article title is the surname and the given name joined with no
						// space.
						text = URLEncoder.encode(myojiKanji + name, "UTF-8");
						Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ja.wikipedia.org/wiki/" + text));
						startActivity(in);
					}catch(UnsupportedEncodingException e)	{
						e.printStackTrace();
					}
					break;
				case 5://X(twitter)
					// For a logged-out user with no account stored, registration is offered, since
					// only members can add it.
					if((email.length() == 0 || hashedPassword.length() == 0) && (twitterUrl.length() == 0)){
						new AlertDialog.Builder(getActivity())
								.setTitle("有名人公式X(twitter)")
								.setMessage("まだ有名人公式X(twitter)アカウントが登録されていません。名字由来netに無料会員すると、公式X(twitter)情報を編集できるようになります。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
								.setPositiveButton("ログイン画面へ", new NoLoginListener())
								.setNeutralButton("新規登録", new NoLoginListener())
								.setNegativeButton("キャンセル",null)
								.show();
						return;
					}
					// Reached only when logged in, so an empty handle offers to open the edit
					// screen through EditListener.
					if(twitterUrl.length() == 0){
						new AlertDialog.Builder(getActivity())
								.setTitle("有名人公式X(twitter)")
								.setMessage("まだ有名人公式X(twitter)アカウントが登録されていません。公式X(twitter)情報を編集しますか？")
								.setPositiveButton("編集する", new EditListener())
								.setNegativeButton("キャンセル",null)
								.show();
						return;
					}
					// The variable declared here is reassigned in the Facebook and site cases,
					// because the whole switch body is one scope.
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterUrl));
					startActivity(in);
					break;
				case 6://Facebook
					if((email.length() == 0 || hashedPassword.length() == 0) && (facebookUrl.length() == 0)){
						new AlertDialog.Builder(getActivity())
								.setTitle("有名人公式Facebook")
								.setMessage("まだ有名人公式Facebookアカウントが登録されていません。名字由来netに無料会員すると、公式Facebook情報を編集できるようになります。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
								.setPositiveButton("ログイン画面へ", new NoLoginListener())
								.setNeutralButton("新規登録", new NoLoginListener())
								.setNegativeButton("キャンセル",null)
								.show();
						return;
					}
					if(facebookUrl.length() == 0){
						new AlertDialog.Builder(getActivity())
								.setTitle("有名人公式Facebook")
								.setMessage("まだ有名人公式Facebookアカウントが登録されていません。公式Facebook情報を編集しますか？")
								.setPositiveButton("編集する", new EditListener())
								.setNegativeButton("キャンセル",null)
								.show();
						return;
					}
					in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookUrl));
					// The stored Facebook value is treated as a path below the site root.
					startActivity(in);
					break;
				case 7://公式サイト
					if((email.length() == 0 || hashedPassword.length() == 0) && (siteUrl.length() == 0)){
						new AlertDialog.Builder(getActivity())
								.setTitle("有名人公式サイト")
								.setMessage("まだ有名人公式サイトが登録されていません。名字由来netに無料会員すると、公式サイト情報を編集できるようになります。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
								.setPositiveButton("ログイン画面へ", new NoLoginListener())
								.setNeutralButton("新規登録", new NoLoginListener())
								.setNegativeButton("キャンセル",null)
								.show();
						return;
					}
					if(siteUrl.length() == 0){
						new AlertDialog.Builder(getActivity())
								.setTitle("有名人公式サイト")
								.setMessage("まだ有名人公式サイトが登録されていません。公式サイト情報を編集しますか？")
								.setPositiveButton("編集する", new EditListener())
								.setNegativeButton("キャンセル",null)
								.show();
						return;
					}
					in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + siteUrl));
					startActivity(in);
					break;
			}
		}
	}
	/**
	 * isPremium and loginUserId are set only once the handler has parsed the premium response;
	 * until then this always takes the non-premium path.
	 */
	View.OnClickListener celebrityListListener = new View.OnClickListener(){
		public void onClick(View v) {
			// Premium users go to their own celebrity list, keyed by the user id from the premium
			// response.
			if(isPremium.equals("1")){
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putInt("loginUserId", loginUserId);
				CelebrityListFragment celebrityListFragment = new CelebrityListFragment();
				celebrityListFragment.setArguments(bundle);
				ft.replace(R.id.fragment, celebrityListFragment,"CelebrityListFragment");
				ft.addToBackStack(null);
				ft.commit();
			}else {
				SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
				// With no stored email, the user is sent to log in or register, the same as in the
				// other gated features.
				if (sp.getString(getText(R.string.email).toString(), "").length() == 0) {
					new AlertDialog.Builder(getActivity())
							.setTitle("マイ削除")
							.setMessage("「マイ削除」機能では、ご自身で追加した有名人を一覧で見ることができ、削除ができるようになります。ご利用には名字由来netプレミアム・Pro会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
							.setPositiveButton("ログイン画面へ", new NoLoginListener())
							.setNeutralButton("新規登録", new NoLoginListener())
							.setNegativeButton("キャンセル", null)
							.show();
					return;
				}
				// A logged-in but non-premium user is offered the premium signup screen through
				// PremiumListener.
				new AlertDialog.Builder(getActivity())
						.setTitle("マイ削除")
						.setMessage("「マイ削除」機能では、ご自身で追加した有名人を一覧で見ることができ、削除ができるようになります。ご利用には名字由来netプレミアム・Pro会員登録が必要です。こちらよりプレミアム・Pro会員登録をお願いいたします。")
						.setPositiveButton("プレミアム・Pro会員登録", new PremiumListener())
						.setNegativeButton("キャンセル", null)
						.show();
			}
		}
	};
	/**
	 * Adding a new celebrity for the current surname needs both a stored email and a stored hashed
	 * password.
	 */
	View.OnClickListener celebrityEditButtonListener = new View.OnClickListener(){
 		public void onClick(View v) {
 			SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
			String email = sp.getString(getText(R.string.email).toString(), "");
			String hashedPassword = sp.getString(getText(R.string.hashedPassword).toString(), "");
			if (email.length() == 0 || hashedPassword.length() == 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle("編集")
						.setMessage("「有名人情報 新規追加」機能を使用するには、名字由来net無料会員またはプレミアム・Pro会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
						.setPositiveButton("ログイン画面へ", new NoLoginListener())
						.setNeutralButton("新規登録", new NoLoginListener())
						.setNegativeButton("キャンセル", null)
						.show();
				return;
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("myojiKanji", myojiKanji);
			// flgNewData "1" marks a new entry and passes the surname instead of a celebrityId.
			bundle.putString("flgNewData", "1");
			MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
			myojiCelebrityEditFragment.setArguments(bundle);
			ft.replace(R.id.fragment, myojiCelebrityEditFragment,"MyojiCelebrityEditFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	};
	/**
	 * Only the positive button opens the premium signup fragment; any other button does nothing.
	 */
	public class PremiumListener implements android.content.DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();
					ft.replace(R.id.fragment, joinPremiumFragment,"JoinPremiumFragment");
					ft.addToBackStack(null);
					ft.commit();
			}
		}
	}
	/**
	 * Opens the preference screen for the positive button alone.
	 */
	public class GoToPreferenceListener implements android.content.DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) return;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			PreferenceFragment preferenceFragment= new PreferenceFragment();
			ft.replace(R.id.fragment, preferenceFragment,"PreferenceFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	/**
	 * Positive opens the preference (login) screen and neutral opens the registration chooser; the
	 * negative buttons in this file have a null listener, so they never reach it.
	 */
	public class NoLoginListener implements android.content.DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					PreferenceFragment preferenceFragment= new PreferenceFragment();
					ft.replace(R.id.fragment, preferenceFragment,"PreferenceFragment");
					ft.addToBackStack(null);
					ft.commit();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
						UserRegistSelectFragment userRegistSelectFragment= new UserRegistSelectFragment();
						ft.replace(R.id.fragment, userRegistSelectFragment,"UserRegistSelectFragment");
						ft.addToBackStack(null);
						ft.commit();
				// Falling through from the neutral case into this empty default has no effect.
				default:
			}
		}
	}
	/**
	 * Opens the edit screen for the celebrityId stored at the last row tap, not for anything held
	 * by the dialog.
	 */
	public class EditListener implements android.content.DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) return;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("celebrityId", celebrityId);
			bundle.putString("flgNewData", "0");
			MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
			myojiCelebrityEditFragment.setArguments(bundle);
			ft.replace(R.id.fragment, myojiCelebrityEditFragment,"MyojiCelebrityEditFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	/**
	 * Runs inside the AsyncTask from ListDialogListener; the response is read but not used, and
	 * any exception is ignored.
	 */
	public void doMyojiCelebrityAccessCount(String celebrityId){
		String RequestURL = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/mapp/myojiCelebrityAccessCount.htm?";
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("celebrityId", celebrityId));
			NetworkUtil util = new NetworkUtil();
			util.doGetHttp(RequestURL, nvps);
			util.getData();
		}catch (Exception e){
		}
	}
}
