/*
 * Shows a celebrity access ranking for a period the user picks from a spinner, and offers actions
 * on each listed person. Each onStart and each search-button tap shows a progress dialog and runs
 * this fragment on a new thread. On the first run the thread fetches the list of rankings and
 * fills the spinner through the handler. It then fetches rows for the selected ranking, parses
 * them, and messages the handler, which on the main thread binds the list, closes the dialog and
 * may show an interstitial. Tapping a row stores that person in fields that ListDialogListener
 * reads to count the access and navigate or share.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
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

public class CelebrityAccessHalfYearFragment extends Fragment implements Runnable{
    /**
     * Keys paired by position with the view ids in TO: SimpleAdapter copies the map value under
     * FROM[i] into view TO[i], e.g. "rank" into col_rank, so both arrays must keep the same length
     * and order.
     */
    private static final String[] FROM = {"rank", "name", "birth", "celebrityId", "genre"};
	private static final int[] TO = {R.id.col_rank, R.id.col_name, R.id.col_birth, R.id.col_celebrityId, R.id.col_genre};
	ListView listView;
	private SimpleAdapter adapter;
	String rank;
	/**
	 * Together with myojiKanji, celebrityId and the URL fields, set by the row click in the
	 * handler and read later by ListDialogListener for the chosen action.
	 */
	String name = "";
	String myojiKanji = "";
	String genre = "";
	String birth;
	/**
	 * Spinner labels in the order the server listed them; doGetRankingData also uses their count
	 * to turn the selected position into the request id.
	 */
	private String[] rankingStrings;
	String month = "";
	String day = "";
	String twitterUrl = "";
	String facebookUrl = "";
	String siteUrl = "";
	String celebrityId = "";
	
	// ランキングデータJSON
    String rankingDataJson;
    
 	// 共通
    int loginUserId = 0;
    
	private ProgressDialog progressDialog;
	private OnFragmentInteractionListener mListener;
	private InterstitialAd interstitial;
	private Handler handler;
	private final String RESULT_FAIL = "0";
	private final String RESULT_SUCCESS = "1";
	
	/**
	 * Rows built by parseJSON on the worker thread before the handler message, then read on the
	 * main thread by the adapter and the row click.
	 */
	List<Map<String, String>> rankingDataList;
	
	// <rankingList>
	List<Map<String, String>> rankingList;
	// </rankingList>
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Null is the signal for run() to fetch the ranking list, so each new fragment instance
		// fetches it once.
		rankingList = null;
		getArguments();
		// Created on the main thread here, so handleMessage and every runnable run() posts execute
		// there and may touch views; run() sends message 0 after each fetch.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					// Null means the data fetch failed (network error, non-200 status, or no
					// spinner entries), which gets a retry-later message rather than the not-found
					// message below.
					if (rankingDataJson == null) {
						if (getActivity() != null) {
							new AlertDialog.Builder(getActivity())
							.setTitle("有名人検索")
							.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
							.setPositiveButton("OK", null)
							.show();
						}
					} else if (rankingDataJson.length() == 0 || rankingDataJson.equals("fail")) {
						// An empty body or the literal "fail" is the server's no-match answer for
						// the chosen ranking.
						new AlertDialog.Builder(getActivity())
						.setTitle("有名人検索")
						.setMessage("この条件の有名人は見つかりませんでした。")
						.setPositiveButton("OK", null)
						.show();
					} else {
						// rankingDataList was assigned by run() just before the message, because
						// run() parses only when this branch's conditions hold.
						adapter = new SimpleAdapter(getActivity().getApplicationContext(), rankingDataList, R.layout.celebrity_access_halfyear_list,	FROM, TO);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								TextView name = (TextView)view.findViewById(R.id.col_name);
								CelebrityAccessHalfYearFragment.this.name = name.getText().toString();
								// The display name is "surname given" as joined by parseJSON, so
								// splitting at the first space gives e.g. "X Y" as myojiKanji "X"
								// and name "Y".
								myojiKanji = CelebrityAccessHalfYearFragment.this.name.substring(0, CelebrityAccessHalfYearFragment.this.name.indexOf(" "));
								CelebrityAccessHalfYearFragment.this.name = CelebrityAccessHalfYearFragment.this.name.replace(myojiKanji + " ", "");
								celebrityId = ((TextView)view.findViewById(R.id.col_celebrityId)).getText().toString();
								// The URL values come from the row map by list position, not from
								// the row's views.
								twitterUrl = rankingDataList.get(position).get("twitterUrl");
								facebookUrl = rankingDataList.get(position).get("facebookUrl");
								siteUrl = rankingDataList.get(position).get("siteUrl");

								// Item order must match the case indices 0 to 5 in
								// ListDialogListener.onClick; reordering items means renumbering
								// the cases.
								CharSequence[] items = {"名字の由来", "編集", "X(twitter)でつぶやく", "Facebookでいいね!", "有名人の詳細情報", "LINEで送る"};

								ListDialogListener listener = new ListDialogListener();

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("")
								.setItems(items, listener)
								.setCancelable(true);
								builder.create().show();
							}
						});
					}
					// Runs after every branch above, so the dialog closes on success, failure and
					// no-match alike.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
	                //handler(遅延実行)
			        new Handler().postDelayed( new Runnable() {
			            public void run() {
						    // Null when no ad loaded, when the user is premium, or after an ad was
						    // already dismissed.
						    if (interstitial != null) {
						    	showInterstitial();
						    }
			            }
			        }, 1000);
				} catch (Exception e) {
				}
			}
		};
		// Only users whose isPremium is not "1" load an ad; premium users leave interstitial null,
		// so nothing is shown.
		if (!((MyojiAndroidApplication) getActivity().getApplication()).isPremium.equals("1")) {
			loadInterstitial();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.celebrity_access_halfyear, container, false);
		listView = (ListView)view.findViewById(R.id.list);
		Button searchButton = (Button)view.findViewById(R.id.searchButton);
		// A tap re-runs run() with rankingList already set, so only the rows for the current
		// spinner selection are fetched again.
		searchButton.setOnClickListener(searchButtonListener);
		View mnkButton = view.findViewById(R.id.mnkButton);
		mnkButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Uri uri = Uri.parse("https://news-site.example/genre.htm?genreId=1");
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
	

	@Override
	public void onStart(){    
		super.onStart();
		try {
			FirebaseAnalytics tracker;

			// Skips the analytics call and the fetch when the fragment is not attached.
			if (! isAdded()) return;
			tracker = FirebaseAnalytics.getInstance(this.getActivity());
			tracker.setCurrentScreen(getActivity() , getClass().getSimpleName() , getClass().getSimpleName());
			// A new dialog per start; back cancels it but outside touches do not, and the handler
			// dismisses it when the fetch ends.
			progressDialog = new ProgressDialog(this.getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Threadを起動
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle arg0){
		super.onActivityCreated(arg0);
		try {
			// The platform action bar may be null for this activity; the catch then leaves the
			// title unchanged.
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle("有名人年間・半期トレンドランキング");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Synchronized on the fragment, so threads started by onStart and by the search button run one
     * after another instead of overlapping on the shared fields.
     */
    public synchronized void run(){
        String strJSON;
        // <rankingList>
        if (rankingList == null) {
            strJSON = doGetRanking();
            // parseRankingJSON returns an empty list on any failure, including a null body, so a
            // failed fetch leaves rankingStrings empty and doGetRankingData then returns null.
            rankingList = parseRankingJSON(strJSON);
            List<String> rankingNames = new ArrayList<String>();
            for(Map<String,String> ranking : rankingList){
                rankingNames.add(ranking.get("rankingName"));
            }
            rankingStrings = rankingNames.toArray(new String[0]);
            final View view = getView();
            final Activity activity = getActivity();
            // Returns before the row fetch and before messaging the handler when the fragment has
            // lost its view or activity.
            if (view == null || activity == null) {
                return;
            }
            final Spinner rankingSpinner = (Spinner)view.findViewById(R.id.rankingSpinner);
            final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<String>(
                    activity, android.R.layout.simple_spinner_item, rankingStrings);
            rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The adapter is set on the main thread through the handler; doGetRankingData polls
            // until the spinner has a selection.
            handler.post(new Runnable() {
                public void run() {
                    rankingSpinner.setAdapter(rankingAdapter);
                }
            });
        } else {
            final Spinner rankingSpinner = (Spinner)getView().findViewById(R.id.rankingSpinner);
            // Only an empty spinner, e.g. one on a recreated view, gets a fresh adapter; an
            // existing one keeps the user's selection.
            if (rankingSpinner.getCount() == 0) {
                final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_spinner_item, rankingStrings);
                rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                handler.post(new Runnable() {
                    public void run() {
                        rankingSpinner.setAdapter(rankingAdapter);
                    }
                });
            }
        }

        // <rank JSON>    
        rankingDataJson = doGetRankingData();
        // </rank JSON>
        if (rankingDataJson == null || rankingDataJson.length() == 0 || rankingDataJson.equals("fail")) {
        } else {
            // On failure or no-match, rankingDataList keeps its previous rows; the handler decides
            // what to show from rankingDataJson alone.
            rankingDataList = parseJSON(rankingDataJson);
        }
        handler.sendEmptyMessage(0);
    }
    
	// <rankingList>
	public String doGetRanking() {
		HttpGet httpGet = null;
		String result;
		String url;
		HttpClient httpClient = null;
		try {
			// A new client per call, with default timeouts, unlike doGetRankingData.
			url = "https://" + getText(R.string.serverUrl) + "/mapp/myojiCelebrityAccessJSON.htm";
			httpGet = new HttpGet(url);
			httpGet.setHeader("ClientName", "myojiAndroid");
			httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			// Any status other than 200 lands in the catch and gives a null result.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			result = null;
		} finally {
			if (httpClient != null) {
				// Each call creates its own client, so its connections are shut down here whatever
				// the outcome.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
	
	public List<Map<String, String>> parseRankingJSON(String json){
	      List<Map<String, String>> rankingList = new ArrayList<Map<String, String>>();
	        try {
	            // Expects an object whose "list" array holds objects with id, rankingName and
	            // comments; a bad body or missing key stops the loop and keeps the entries parsed
	            // so far.
	            JSONObject topJSONObject = new JSONObject(json);
	            JSONArray rankingArray = topJSONObject.getJSONArray("list");
	            for (int i = 0; i < rankingArray.length(); i++) {
	            	Map<String, String> map = new HashMap<String, String>();
	            	map.put("id", rankingArray.getJSONObject(i).getString("id"));
	            	map.put("rankingName", rankingArray.getJSONObject(i).getString("rankingName"));
	            	map.put("comments", rankingArray.getJSONObject(i).getString("comments"));
	            	rankingList.add(map);
	            }
	        } catch (Exception e) {
	        }
	        return rankingList;
	}
	// </rankingList>
	
    public String doGetRankingData() {
        HttpGet httpGet = null;
        String result;
        String url;
        HttpClient httpClient = null;
        try {
            url = "https://" + getText(R.string.serverUrl) + "/mapp/myojiCelebrityAccessRankingJSON.htm?";
            Spinner rankingSpinner = (Spinner)getView().findViewById(R.id.rankingSpinner);
            // With no rankings there is no id to request, so the call returns null.
            if (rankingStrings == null || rankingStrings.length == 0) {
                throw new Exception("");
            }
            // スピナーの選択が確定するまで待機
            boolean waitingFlg = false;
            // Polls every 10 ms on the worker thread with no time limit, because the spinner
            // adapter is set asynchronously through the handler and the selection appears only
            // after that.
            while(! waitingFlg){
            	Thread.sleep(10);
            	if(rankingSpinner.getSelectedItemPosition() != Spinner.INVALID_POSITION){
            		waitingFlg = true;
            	}
            }
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
            // The id counts down from the end: with 5 entries, position 0 sends id 5 and position
            // 4 sends id 1.
            nameValuePairs.add(new BasicNameValuePair("id",Integer.toString((rankingStrings.length - rankingSpinner.getSelectedItemPosition()))));

            String param = URLEncodedUtils.format(nameValuePairs, "UTF-8");
            httpGet = new HttpGet(url + param);
            httpGet.setHeader("ClientName", "myojiAndroid");
            HttpParams httpParameters = new BasicHttpParams();
            // 10 seconds to connect and 20 seconds between reads; a timeout lands in the catch and
            // gives null.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);
            httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("");
            }
            result = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            result = null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

	public List<Map<String, String>> parseJSON(String json){
	      List<Map<String, String>> rankingList = new ArrayList<Map<String, String>>();
	      String strBirth = "";
	    	try {
		        JSONObject topJSONObject = new JSONObject(json);
		        JSONArray rankingArray = topJSONObject.getJSONArray("list");
		        // Maps the two-digit genre code to a label; a code not in the map puts null under
		        // "genre".
		        Map<String, String> genreStrings = new HashMap<String, String>();
		        genreStrings.put("01","スポーツ選手");
		        genreStrings.put("02","芸能人");
		        genreStrings.put("03","政治家");
		        genreStrings.put("04","経営者");
		        genreStrings.put("05","音楽家");
		        genreStrings.put("06","芸術家");
		        genreStrings.put("07","文学者");
		        genreStrings.put("08","研究者");
		        genreStrings.put("09","医学");
		        genreStrings.put("10","歴史");
		        genreStrings.put("11","その他");
	            for (int i = 0; i < rankingArray.length(); i++) {
	            	Map<String, String> map = new HashMap<String, String>();
	            	// The rank is shown with the 位 suffix, e.g. "3" becomes "3位".
	            	map.put("rank", rankingArray.getJSONObject(i).getString("rank") + "位");
	            	// Joined with one space, which the row click later splits on to separate
	            	// surname and given name.
	            	map.put("name", rankingArray.getJSONObject(i).getString("myojiKanji") + " " +  rankingArray.getJSONObject(i).getString("name"));
	            	strBirth = "";
	            	// Each birth part equal to "0" is left out, e.g. year 1980, month 0, day 5
	            	// gives "1980年5日", and all three zero gives an empty cell.
	            	if (! rankingArray.getJSONObject(i).getString("birthYear").equals("0")) {
	            		strBirth = rankingArray.getJSONObject(i).getString("birthYear") + "年";
	            	}
	            	if(! rankingArray.getJSONObject(i).getString("birthMonth").equals("0")) {
	            		strBirth += rankingArray.getJSONObject(i).getString("birthMonth") + "月";
	            	}
	            	if(! rankingArray.getJSONObject(i).getString("birthDay").equals("0")) {
	            		strBirth += rankingArray.getJSONObject(i).getString("birthDay") + "日";
	            	}
	            	map.put("birth", strBirth);
	            	map.put("celebrityId", rankingArray.getJSONObject(i).getString("celebrityId"));
	            	map.put("genre", genreStrings.get(rankingArray.getJSONObject(i).getString("genre")));
	            	// optString gives "" for a missing URL key, whereas a missing required key via
	            	// getString throws and ends parsing at this row.
	            	map.put("twitterUrl", rankingArray.getJSONObject(i).optString("twitterUrl"));
	            	map.put("facebookUrl", rankingArray.getJSONObject(i).optString("facebookUrl"));
	            	map.put("siteUrl", rankingArray.getJSONObject(i).optString("siteUrl"));
	            	rankingList.add(map);
	        }
    	} catch (Exception e) {
    	}
    	return rankingList;
	}
	
	public void doMyojiCelebrityAccessCount(String celebrityId) {
		// The scheme comes from the http string resource rather than a literal like the other
		// requests.
		String strURL = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/mapp/myojiCelebrityAccessCount.htm?";
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("celebrityId", celebrityId));
			NetworkUtil nu= new NetworkUtil();
			// Any exception is ignored and the value from getData is not used, so a counting
			// failure never affects the menu action.
			nu.doGetHttp(strURL,nameValuePairs);
			nu.getData();
		} catch (Exception e) {
		}
	}
	
	public class ListDialogListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// Credentials are read up front for the edit case; empty strings mean not logged in.
			SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
			String loginUserEmail = prefs.getString(getText(R.string.email).toString(), "");
			String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
			
			// Every menu choice sends the access count on the thread pool and proceeds without
			// waiting for it.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
				}
				@Override
				protected Void doInBackground(Void... params) {
					try {
						doMyojiCelebrityAccessCount(celebrityId);
					} catch (Exception ex) {
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			// A transaction is begun for every choice but committed only in case 0 and in case 1
			// when logged in.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			switch (which)
			{
				case 0: //名字の由来
					bundle.putString("myojiKanji", myojiKanji);
					SearchResultFragment searchResultFragment = new SearchResultFragment();
					searchResultFragment.setArguments(bundle);
					transaction.replace(R.id.fragment, searchResultFragment, "SearchResultFragment");
					transaction.addToBackStack(null);
					// 4. トランザクションのコミット
					transaction.commit();
				break;
				case 1: // 編集
					// Either credential missing shows the membership prompt, whose buttons
					// NoLoginListener handles.
					if (loginUserEmail.length() == 0 || hashedPassword.length() == 0) {
						new AlertDialog.Builder(getActivity())
						.setTitle("編集")
						.setMessage("「有名人情報の編集」機能を使用するには、名字由来net・有名人一覧の無料会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
						.setPositiveButton("ログイン画面へ", new NoLoginListener())
						.setNeutralButton("新規登録", new NoLoginListener())
						.setNegativeButton("キャンセル", null)
                    	.show();
					} else {
						bundle.putString("celebrityId", celebrityId);
						// "0" opens the edit screen for the existing celebrityId; the new-entry
						// path passes "1" without an id.
						bundle.putString("flgNewData", "0");
						// 3. FragmentをFragment Back Stackに追加
						MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
						myojiCelebrityEditFragment.setArguments(bundle);
						transaction.replace(R.id.fragment, myojiCelebrityEditFragment);
						transaction.addToBackStack(null);
						// 4. トランザクションのコミット
						transaction.commit();
					}
				break;
				case 2: //twitter
					String twStr = "";
					try {
						twStr = "【名字由来net】" + myojiKanji +  name + "さんの有名人情報はこちら ";
						// The surname is encoded once here, then the whole text including this
						// link is encoded again for the intent URL.
						twStr += "https://www.sample-site.example/searchResult.htm?myojiKanji=" + URLEncoder.encode(myojiKanji);
						twStr += " #名字由来 #ニュース #芸能";
						twStr = URLEncoder.encode(twStr, "UTF-8");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + twStr));
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				break;
				case 3: //FB
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/share.php?u=https://www.sample-site.example/searchResult.htm?myojiKanji=" + myojiKanji));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
				case 4: //有名人の詳細情報
					try {
						// The page title is surname and given name joined with no space.
						String wikiStr = URLEncoder.encode(myojiKanji + name, "UTF-8");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ja.wikipedia.org/wiki/" + wikiStr));
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				break;
				case 5: //LINEで送る
					String line = "";
					PackageManager packageManager = getActivity().getPackageManager();
					try {
						// Throws NameNotFoundException when the LINE app is not installed, which
						// skips the intent and shows the notice below.
						packageManager.getApplicationInfo("jp.naver.line.android", 0);
						line = myojiKanji +  name + "さんの名字の由来はこちら";
						line += "https://www.sample-site.example/searchResult.htm?myojiKanji=" + myojiKanji;
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri.parse("line://msg/text/" + URLEncoder.encode(line, "UTF-8")));
						startActivity(i);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (PackageManager.NameNotFoundException e) {
						new AlertDialog.Builder(getActivity())
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show();
					}
				break;
			default:
				break;
			}
		}
	}
	
	private View.OnClickListener searchButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// Same dialog setup as onStart; the handler closes it once the new thread finishes.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Threadを起動
			new Thread(CelebrityAccessHalfYearFragment.this).start();
		}
	};
	
	private View.OnClickListener celebrityEditButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// Opens the edit screen for a new entry (flgNewData "1") for logged-in users,
			// otherwise shows the membership prompt.
			SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
	    	String email = prefs.getString(getText(R.string.email).toString(), "");
	    	String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
			if (email.length() == 0 || hashedPassword.length() == 0) {
				new AlertDialog.Builder(getActivity())
				.setTitle("編集")
				.setMessage("「有名人情報 新規追加」機能を使用するには、名字由来netの無料会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
				.setPositiveButton("ログイン画面へ", new NoLoginListener())
				.setNeutralButton("新規登録", new NoLoginListener())
				.setNegativeButton("キャンセル", null)
                .show();
			} else {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString("flgNewData", "1");
				MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
				myojiCelebrityEditFragment.setArguments(bundle);
				transaction.replace(R.id.fragment, myojiCelebrityEditFragment, "MyojiCelebrityEditFragment");
				transaction.addToBackStack(null);
				// 4. トランザクションのコミット
				transaction.commit();
			}
		}
	};

	public class GoToPreferenceListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Only the positive button opens the preference screen; other buttons just close the
            // dialog.
            switch (which)
            {
                // OK の場合
                case DialogInterface.BUTTON_POSITIVE:
            		FragmentTransaction transaction = getFragmentManager().beginTransaction();
            		// 3. FragmentをFragment Back Stackに追加
            		PreferenceFragment preferenceFragment = new PreferenceFragment();
            	    transaction.replace(R.id.fragment, preferenceFragment, "PreferenceFragment");
            	    transaction.addToBackStack(null);
            	    // 4. トランザクションのコミット
            	    transaction.commit();
            	    break;
            }
        }
    }
	
	public class EditListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                // OK の場合
                case DialogInterface.BUTTON_POSITIVE:
                	// bundle のセットは、インスタンス生成後、FragmentTransaction をコミットする前に行う。
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
        			Bundle bundle = new Bundle();
        			// celebrityId is read when the button is pressed, so it reflects the most
        			// recently tapped row.
        			bundle.putString("celebrityId", celebrityId);
        			bundle.putString("flgNewData", "0");
        			// 3. FragmentをFragment Back Stackに追加
        			MyojiCelebrityEditFragment myojiCelebrityEditFragment = new MyojiCelebrityEditFragment();
        			myojiCelebrityEditFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment, myojiCelebrityEditFragment, "MyojiCelebrityEditFragment");
                    transaction.addToBackStack(null);
                    // 4. トランザクションのコミット
                    transaction.commit();
                    break;
            }
        }
    }
	
	// 会員登録が必要な旨のダイアログのボタン選択時の処理
	public class NoLoginListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
    		// Begun for every button, but the negative button leaves it uncommitted.
    		FragmentTransaction transaction = getFragmentManager().beginTransaction();
            switch (which)
            {
                // OK の場合、ログイン画面へ
                case DialogInterface.BUTTON_POSITIVE:
            		PreferenceFragment preferenceFragment = new PreferenceFragment();
            		transaction.replace(R.id.fragment, preferenceFragment, "PreferenceFragment");
            		transaction.addToBackStack(null);
            		transaction.commit();
                	break;
                case DialogInterface.BUTTON_NEUTRAL:
            		// 3. FragmentをFragment Back Stackに追加
            		UserRegistSelectFragment userRegistSelectFragment = new UserRegistSelectFragment();
            	    transaction.replace(R.id.fragment, userRegistSelectFragment, "UserRegistSelectFragment");
            	    transaction.addToBackStack(null);
            	    // 4. トランザクションのコミット
            	    transaction.commit();
                	break;
                case DialogInterface.BUTTON_NEGATIVE:
                	break;
            }
        }
    }

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}	

    /**
     * Loads asynchronously; on failure interstitial stays null, so the delayed show in the handler
     * does nothing.
     */
    public void loadInterstitial() {
		AdRequest.Builder builder = new AdRequest.Builder();
		final FullScreenContentCallback fullScreenContentCallback =
				new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// Set the ad reference to null to avoid showing the ad a second time.
						interstitial = null;
					}
				};
		InterstitialAd.load(getActivity() , "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX" , builder.build(),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						// Interstitial Ad が読み込み完了したときの処理
						interstitial = ad;
						// The dismiss callback clears the field so the next delayed show in the
						// handler finds nothing to show.
						interstitial.setFullScreenContentCallback(fullScreenContentCallback);
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Interstitial Ad が読み込み失敗したときの処理
					}
				});
	}
	
	public void showInterstitial() {
		if (interstitial != null) {
			// The null check keeps a call after dismissal or before loading from doing anything.
			interstitial.show(getActivity());
		}
  	}
}
