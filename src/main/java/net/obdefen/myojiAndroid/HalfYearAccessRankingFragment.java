/*
 * Shows a selectable surname access ranking, fetched as JSON from the server, in a list with two
 * native ad rows mixed in. onCreate starts loading two native ads into FrameLayouts, unless the
 * application's isPremium flag is "1". onStart and the search button each show a progress dialog
 * and start a thread on run(). run() fetches the list of rankings once and fills the spinner
 * through the handler, then fetches the entries for the selected ranking and sends message 0. The
 * handler, running on the main thread, builds the list adapter with the ad frames, wires row taps
 * to SearchResultFragment, and shows the ranking's comments. The background thread and the handler
 * share the fields rankingList, rankingStrings, rankingDataString and rankingDataList, and run()
 * is synchronized, so overlapping loads wait for each other.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HalfYearAccessRankingFragment extends Fragment implements Runnable {
	/**
	 * Stays null until the first fetch of the rankings. run() takes null to mean "not loaded yet",
	 * so the list of rankings is fetched at most once per fragment instance unless that fetch
	 * fails.
	 */
	List<Map<String, String>> rankingList = null;
	/**
	 * Spinner labels in the same order as rankingList, so spinner index i matches
	 * rankingList.get(i).
	 */
	private String [] rankingStrings;
	/**
	 * Raw body of the last entry fetch. The handler rebuilds the list only when this is non-null,
	 * non-empty and not "fail", so a failed fetch leaves the previous adapter showing.
	 */
	String rankingDataString;
	List<Map<String, String>> rankingDataList;
	private static final String[] FROM = {"rank", "myojiKanji"};
	private static final int[] TO = {R.id.col1, R.id.col2};
	private SimpleAdapter adapter;
    ListView listView;
    private OnFragmentInteractionListener mListener;
    /**
     * Returned directly as list rows at adapter positions 10 and 31. Ad views are added to them
     * when they load, so a row may stay empty if an ad never arrives.
     */
    FrameLayout adFrame1;
	FrameLayout adFrame2;
	/**
	 * Kept so that a newly loaded ad, or onDetach, can destroy the previous one.
	 */
	NativeAd nativeAd1;
	NativeAd nativeAd2;
    
    public HalfYearAccessRankingFragment() {
        // Required empty public constructor
    }
    
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();

		//広告の設定
		adFrame1 = new FrameLayout(this.getActivity());
		adFrame2 = new FrameLayout(this.getActivity());

		//広告表示
		if (!((MyojiAndroidApplication)(getActivity().getApplication())).isPremium.equals("1")) {
			AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
						@Override
						public void onNativeAdLoaded(NativeAd ad) {
							try
							{
								// Destroys the earlier ad before replacing the reference,
								// releasing the resources that ad holds.
								if (nativeAd1 != null)
								{
									nativeAd1.destroy();
								}


								nativeAd1 = ad;
								LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								// Inflated without a parent; the frame supplies layout params when
								// addView is called.
								NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
								// Fills the text and registers the ad before the view joins the
								// frame, as the Japanese comment below notes.
								displayNativeAd(ad, adView);

								// 内容を設定してからviewを追加する
								if (adFrame1 != null) adFrame1.addView(adView);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
						}

					})
					.withNativeAdOptions(new NativeAdOptions.Builder()
							.build())
					.build();
			adLoader1.loadAd(new AdRequest.Builder().build());


			AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
						@Override
						public void onNativeAdLoaded(NativeAd ad) {
							try
							{
								// Same replace-and-destroy step as for the first ad, applied to
								// the second frame.
								if (nativeAd2 != null)
								{
									nativeAd2.destroy();
								}


								nativeAd2 = ad;
								LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
								displayNativeAd(ad, adView);

								// 内容を設定してからviewを追加する
								if (adFrame2 != null) adFrame2.addView(adView);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
						}

					})
					.withNativeAdOptions(new NativeAdOptions.Builder()
							.build())
					.build();
			adLoader2.loadAd(new AdRequest.Builder().build());
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// attachToRoot is false, as the fragment manager attaches the view itself.
		View view = inflater.inflate(R.layout.half_year_access_ranking, container,false);
	
        listView = (ListView) view.findViewById(R.id.list);

        // レイアウトファイルを解析してView化
        final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        final View snsListView = layoutInflater.inflate(R.layout.sns_list, null);

        //SNSボタンのリスト最上行にWebViewを表示（SNSへのリンクボタンとして使う）
        final WebView snsWebView = (WebView)snsListView.findViewById(R.id.snsWebView);
        WebSettings snsWebSettings = snsWebView.getSettings();
        snsWebSettings.setJavaScriptEnabled(true);
        snsWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        snsWebSettings.setLoadWithOverviewMode(true);
        snsWebView.setWebChromeClient(new WebChromeClient());
        // The header WebView loads a page from the host in R.string.serverUrl. JavaScript and
        // automatic windows are enabled so that the page's SNS link buttons can run.
        snsWebView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/halfYearAccessRankingSns.htm");

        // リストビューにヘッダーを追加する
        listView.addHeaderView(snsListView);

        ((Button)view.findViewById(R.id.searchButton)).setOnClickListener(searchListener);
        return view;
	}
	
    //Fragmentがデタッチされた時
   public void onDetach() {
	   super.onDetach();
	   mListener = null;
		// Releases both native ads when the fragment leaves its activity.
		if (nativeAd1 != null) nativeAd1.destroy();
		if (nativeAd2 != null) nativeAd2.destroy();
   }
   
    //Fragmentが表示された時
	public void onStart() {
	    super.onStart();
		try
		{
			// Skips the load when the fragment is not attached, since getActivity() would be null.
			if (!this.isAdded()) return;
			//Firebase Analyticsでのログ
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());



			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The user can cancel with Back, but the background thread keeps running and the
			// handler still updates the list later.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
			// A thread starts on every onStart, including after Back from a search result. Because
			// rankingList is already set by then, only the entries are requested again.
			new Thread(this).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//Activityが起動した時
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try
		{
			//アクションバーのタイトル変更
			(getActivity().getActionBar()).setTitle("年間・半期トレンドランキング");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void run() {
	    if (rankingList == null) {
	        String rankingString = doGetRanking();
	        // When fetching fails, the handler is still messaged so that the progress dialog
	        // closes; with rankingDataString unchanged it may rebuild nothing.
	        if (rankingString == null) {
	            handler.sendEmptyMessage(0);
	            return;
	        }
            // A malformed response yields the entries parsed before the error, or an empty list.
            rankingList = parseRankingJSON(rankingString);
            List<String> list = new ArrayList<String>();
	        for(Map<String, String> ranking : rankingList) {
	        	list.add(ranking.get("rankingName"));
			}
			rankingStrings = list.toArray(new String[0]);

            final View rootView = getView();
            // The view can be gone if the user navigated away during the download; the thread
            // stops here and only closes the dialog.
            if (rootView == null || getActivity() == null) {
                handler.sendEmptyMessage(0);
                return;
            }
            final Spinner rankingSpinner = (Spinner)rootView.findViewById(R.id.rankingSpinner);
            // The adapter is built on this thread, but setAdapter is posted, because views may
            // only be changed on the main thread.
            final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, rankingStrings);
            rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            handler.post(new Runnable() {
                public void run() {
                    rankingSpinner.setAdapter(rankingAdapter);
                }
	        });
	    }
	    else {
	    	// The rankings are already known, but a recreated view has an empty spinner, and a
	    	// count of 0 triggers refilling it.
	    	Spinner rankingSpinner = (Spinner)getView().findViewById(R.id.rankingSpinner);
	    	if(rankingSpinner.getCount() == 0) {
	            final Spinner rankingSpinnerSp = rankingSpinner;
	            final ArrayAdapter<String> rankingAdapterSp = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, rankingStrings);
	            rankingAdapterSp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            handler.post(new Runnable() {
	                public void run() {
	                    rankingSpinnerSp.setAdapter(rankingAdapterSp);
	                }
		        });
	    	}
	    }
        // Waits inside doGetRankingData until the posted setAdapter has given the spinner a
        // selection, and only then sends the request.
        rankingDataString = doGetRankingData();
        if (rankingDataString != null && rankingDataString.length() != 0 && !rankingDataString.equals("fail")) {
        	List<Map<String, String>> rankingDataListLocal = parseJSON(rankingDataString);
            rankingDataList = rankingDataListLocal;
        }
	    // The handler is messaged on every path that reaches here, so the dialog is dismissed even
	    // when the entry fetch fails.
	    handler.sendEmptyMessage(0);
	}

	//取得結果を画面に反映する処理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try
			{
				if (rankingDataString != null && rankingDataString.length() != 0 && !rankingDataString.equals("fail")) {
					final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
					listView.setAdapter(new BaseAdapter() {	
						@Override
						public Object getItem(int position){
							return position;
						}
						@Override
						public int getCount(){
							// For 5 entries this gives 5 rows and no ad. For 20 entries it gives
							// 21 rows, with an ad at 10. For 50 entries it gives 52 rows, with ads
							// at 10 and 31.
							if (rankingDataList.size() <= 10) return rankingDataList.size(); //10件以下の場合は広告枠なし
							else if (rankingDataList.size() < 30) return rankingDataList.size() + 1; //30件未満
							else return rankingDataList.size() + 2; //30件以上
						}
						@Override
						public long getItemId(int position){
							return position;
						}
						@Override
						public View getView(int position, View convertView, ViewGroup par){

							// Rows 10 and 31 are the ad frames, and the two decrements map the
							// remaining positions back to data indexes. For example, position 11
							// becomes index 10, and position 32 becomes 31 and then 30.
							if (position == 10) return adFrame1;
							else if (position == 31) return adFrame2;
							if (position > 10) position--;
							if (position >= 30) position--;
							// A new row is inflated on every call; convertView is not reused.
							View view = layoutInflater.inflate(R.layout.access_list, null);
							TextView textView1 = (TextView)view.findViewById(R.id.col1);
							textView1.setText(rankingDataList.get(position).get("rank"));
							TextView textView2 = (TextView)view.findViewById(R.id.col2);
							textView2.setText(rankingDataList.get(position).get("myojiKanji"));
							return view;
						}
					});

					listView.setOnItemClickListener(new OnItemClickListener() {	
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Skips the header (0) and the two ad rows (adapter 10 and 31, which
							// sit at ListView 11 and 32).
							if (position == 0 || position == 11 || position == 32) return;
							// The surname is read from the tapped row's text, not from
							// rankingDataList.
							TextView tv = (TextView)view.findViewById(R.id.col2);
							String myojiKanji = tv.getText().toString();
							FragmentManager fragmentManager = getFragmentManager();
				            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				            Bundle bundle = new Bundle();
				            bundle.putString("myojiKanji", myojiKanji);
				            SearchResultFragment fragment = new SearchResultFragment();
				            fragment.setArguments(bundle);
							fragmentTransaction.replace(R.id.fragment, fragment, "SearchResultFragment");
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
					});

					Spinner rankingSpinner = (Spinner)getView().findViewById(R.id.rankingSpinner);
					// Takes the comments of the ranking at the spinner's selected index;
					// doGetRankingData has already waited for that selection to exist.
					String comments = rankingList.get(rankingSpinner.getSelectedItemPosition()).get("comments").toString();
					TextView textViewComments = (TextView)getView().findViewById(R.id.textViewComments);
					if (comments.length() != 0) {
						textViewComments.setText(comments);
						textViewComments.setVisibility(View.VISIBLE);
					}
					else {
						textViewComments.setVisibility(View.GONE);
					}
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The dialog is also dismissed when updating the views throws, so it never stays
				// stuck on screen.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};

    //アクセスランキング検索実行時の処理
	View.OnClickListener searchListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap creates a new dialog and a new thread on run(), which re-reads the
			// spinner's current selection.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
			new Thread(HalfYearAccessRankingFragment.this).start();
		}
	};
	
	//アクセスランキング情報取得処理
    public String doGetRanking() {
        String result = null;
        String urlString = "https://" + getText(R.string.serverUrl) + "/mapp/halfYearAccessJSON.htm";
        HttpGet request;
        HttpResponse res;
        DefaultHttpClient httpClient = null;
        try {
            request = new HttpGet(urlString);
            // Both requests send the ClientName header.
            request.setHeader("ClientName", "myojiAndroid");
            httpClient = new DefaultHttpClient();
            res = httpClient.execute(request);
            int responseCode = res.getStatusLine().getStatusCode();
            if(responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(res.getEntity(), "UTF-8");
            } else {
                // Any status other than 200 is thrown, and the catch turns it, like every other
                // error, into a null return.
                throw new Exception("");
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block shuts the connection manager down on the null-return path as well.
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

	// JSONを解析
	public List<Map<String, String>> parseRankingJSON(String jsonResult) {
		List<Map<String, String>> rankingList = new ArrayList<Map<String, String>>();
		try {
			JSONObject json = new JSONObject(jsonResult);
			// Expects an object with a "list" array whose items carry ranking, rankingName and
			// comments.
			JSONArray jsonElementArray = json.getJSONArray("list");
			
			for (int i = 0; i < jsonElementArray.length(); i++) {
				Map<String, String> list = new HashMap<String, String>();
				list.put("id", jsonElementArray.getJSONObject(i).getString("ranking"));
				list.put("rankingName", jsonElementArray.getJSONObject(i).getString("rankingName"));
                list.put("comments", jsonElementArray.getJSONObject(i).getString("comments"));
				rankingList.add(list);
			}
		} catch (JSONException e) {}
		return rankingList;
	}
	
    //アクセスランキングの各順位の名字漢字表記取得処理
	public String doGetRankingData() {
        String result = null;
        String urlString = "https://" + getText(R.string.serverUrl) + "/mapp/halfYearAccessRankingJSON.htm?";
        HttpGet request;
        HttpResponse res;
        DefaultHttpClient httpClient = null;
        try {
            Spinner rankingSpinner = (Spinner)getView().findViewById(R.id.rankingSpinner);
            int spinnerNumber = 0;
            // With no rankings the spinner can never get a selection, so returning null here stops
            // the wait below from looping forever.
            if (rankingStrings.length == 0) return null;
            // Polls every 10 ms until the spinner has a selection, which happens once the
            // setAdapter posted from run() has executed on the main thread.
            while(spinnerNumber == 0){
            	if(rankingSpinner.getSelectedItemPosition() != -1) {
            		spinnerNumber = 1;
            	}
            	Thread.sleep(10);
            }

            // URLに付加するパラメータを設定する
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The id is the count minus the selected index. With 5 rankings, item 0 sends id=5 and
            // item 4 sends id=1.
            params.add(new BasicNameValuePair("id", Integer.toString(rankingStrings.length - rankingSpinner.getSelectedItemPosition())));
    		// Produces "id=5" for that example, which is appended after the "?" already in
    		// urlString.
    		String paramString = URLEncodedUtils.format(params, "UTF-8");

    		request = new HttpGet(urlString + paramString);
    		request.setHeader("ClientName", "myojiAndroid");
            httpClient = new DefaultHttpClient();
            res = httpClient.execute(request);
            int responseCode = res.getStatusLine().getStatusCode();
            if(responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(res.getEntity(), "UTF-8");
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
	

	// JSONを解析
	public List<Map<String, String>> parseJSON(String jsonResult) {
		List<Map<String, String>> columnList = new ArrayList<Map<String, String>>();
		try {
			JSONObject json = new JSONObject(jsonResult);
			JSONArray jsonElementArray = json.getJSONArray("list");
			
			for (int i = 0; i < jsonElementArray.length(); i++) {
				Map<String, String> list = new HashMap<String, String>();
				// Appends "位" to the rank, so "3" becomes "3位".
				list.put("rank", jsonElementArray.getJSONObject(i).getString("rank") + "位");
				list.put("myojiKanji", jsonElementArray.getJSONObject(i).getString("myojiKanji"));
				columnList.add(list);
			}
		} catch (JSONException e) {}
		return columnList;
	}

	//プログレスバー
    ProgressDialog progressDialog;

	/**
	 * Fills the headline, body and button from the ad and assigns each asset view. setNativeAd
	 * comes last, so the ad is registered with those asset views already assigned.
	 */
	private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
		// Set the media view.
		adView.setMediaView((MediaView) adView.findViewById(R.id.mediaView));

		// Set other ad assets.
		TextView tv;
		tv = (TextView) adView.findViewById(R.id.headlineTextView);
		tv.setText(nativeAd.getHeadline());
		adView.setHeadlineView(tv);
		tv = (TextView) adView.findViewById(R.id.bodyTextView);
		tv.setText(nativeAd.getBody());
		adView.setBodyView(tv);
		((Button)adView.findViewById(R.id.button)).setText(nativeAd.getCallToAction());
		adView.setCallToActionView(adView.findViewById(R.id.button));

		// Register the populated native ad view with this native ad.
		adView.setNativeAd(nativeAd);
	}
}
