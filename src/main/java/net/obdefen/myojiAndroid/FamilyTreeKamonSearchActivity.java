/*
 * Searches family crests on the server by keyword and genre, shows them as tappable rows fifty per
 * page, and returns the chosen crest's image URL to the caller. The search, next and previous
 * listeners set the shared fields keyword, genre and page, show a progress fragment and start a
 * thread on this activity. run() fetches through doGet into the json field and wakes handler,
 * which parses with parseJSON, rebuilds the rows, sets the paging buttons and cancels the progress
 * fragment. The worker thread and the UI thread share those fields, and a banner ad is shown only
 * when the premium flag is "0".
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.MyProgressFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Runnable lets each listener start the fetch with new Thread(this); run() is the
 * body of that worker thread.
 */
public class FamilyTreeKamonSearchActivity extends TemplateFamilyTreeActivity implements Runnable{
	private AdView adView;
	/**
	 * Raw response body, written by the worker in run() and read by handler on the UI thread; null
	 * when doGet failed.
	 */
	String json;
	/**
	 * One-based page number kept as a string, reset to "1" by a new search, moved up or down by
	 * the paging buttons and sent as the page query parameter.
	 */
	String page = "1";
	String keyword = "";
	/**
	 * Spinner position as a string; "0" is the first entry, which the condition text shows as all
	 * kinds.
	 */
	String genre = "0";
	ListView listView;

	/**
	 * The index of each label is the genre value sent to the server and checked in searchListener,
	 * so the order must stay aligned with those checks.
	 */
	private String[] strings = {"家紋の種類", "植物", "動物", "自然", "建物", "家具・道具", "文字", "文様"};

	private MyProgressFragment progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.familytree_kamon_search);

		if(savedInstanceState != null){
			if(!savedInstanceState.isEmpty()){

			}
		}

		Spinner spinner = (Spinner)findViewById(R.id.spinner);
		// アダプターを生成する
		ArrayAdapter<String> adapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);
		// 選択肢リストのレイアウトを設定する
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//アダプターを設定する
		spinner.setAdapter(adapter);

		EditText keywordEditText = (EditText)findViewById(R.id.keywordEditText);

		if(keyword != null){
			keywordEditText.setText(keyword);
		}

		keywordEditText.setOnKeyListener( new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only hides the soft keyboard, and returning true consumes the key-down; a
				// search starts only from searchButton.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager inputMethodManager =
					        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextSearchListener);

		Button previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousSearchListener);

		Button searchButton = (Button)findViewById(R.id.searchButton);
		searchButton.setOnClickListener(searchListener);

		adView = (AdView)findViewById(R.id.adView);

		String isPremium = ((MyojiAndroidApplication)this.getApplication()).isPremium;

		// For non-premium users the layout's AdView is swapped for one built in code, with the
		// same id and parent, so that the ad unit and the size from getAdSize() can be set before
		// loading; premium users just get the view hidden.
		if(isPremium.equals("0")){

			AdRequest adRequest = new AdRequest.Builder().build();

			ViewGroup parentLayout = (ViewGroup)adView.getParent();

			parentLayout.removeView(adView);
			adView = new AdView(this);
			adView.setId(R.id.adView);

			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

			AdSize adSize = getAdSize();

			adView.setAdSize(adSize);
			parentLayout.addView(adView);
			adView.loadAd(adRequest);

		}else{
			adView.setVisibility(View.GONE);
		}

		getActionBar().setTitle("家紋検索");
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return true;
	}

	@Override
	protected void onPause() {
		// AdViewの一時停止
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// AdViewの破棄
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// AdViewのリジューム
		if (adView != null) {
			// The flag is checked again here, so an ad view is hidden on resume if the flag now
			// reads "1".
			String isPremium = ((MyojiAndroidApplication)this.getApplication()).isPremium;
			if(isPremium.equals("1")){
				adView.setVisibility(View.GONE);
			}
			adView.resume();
		}
	}

	@Override
	public void run() {
		// Runs on the worker thread; the result travels back through the json field, and the empty
		// message only wakes handler on the main thread, where views may be touched.
		json = doGet();
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created as a field initialiser on the main thread, so handleMessage runs on the UI thread.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	try{
	    		// A null body (any network or HTTP failure in doGet), an empty body or the literal
	    		// "fail" all show the not-found dialog and leave the previous rows and buttons as
	    		// they were.
	    		if(json == null || json.length() == 0  || json.equals("fail")){
	    			new AlertDialog.Builder(FamilyTreeKamonSearchActivity.this)
					.setTitle("家紋検索")
					.setMessage("この条件では見つかりませんでした。")
					.setNeutralButton("OK", null)
					.show();
	    		}else{

			    	// A valid reply with an empty list gives no rows; Next is then disabled and
			    	// Previous depends only on the page.
			    	List<Map<String, Object>> list = parseJSON(json);

					LayoutInflater layoutInflater = (LayoutInflater)getApplicationContext()
												.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
					// Old rows are removed so each page replaces the list instead of appending to
					// it.
					linearLayout.removeAllViews();

					for(int i = 0 ; i < list.size() ; i++){
						View kamonSearchResultView = layoutInflater.inflate(R.layout.kamon_search_result_list, null);
						TextView nameTextView = (TextView)kamonSearchResultView.findViewById(R.id.nameTextView);
						final UrlImageView kamonImageView = (UrlImageView)kamonSearchResultView.findViewById(R.id.kamonImageView);

						final Map<String, Object> m = list.get(i);

						nameTextView.setText(m.get("kamonName").toString());

						try{
							// The image URL is built from the server host resource and kamonId; an
							// exception from setImageUrl is ignored, so the row still shows with
							// its name only.
							kamonImageView.setImageUrl("https://" +  getText(R.string.serverUrl) + "/images/kamon/" + m.get("kamonId").toString() + ".png");
						}catch(Exception e){

						}

						// Each iteration captures its own index, so a tap on a row reads that
						// row's map and returns its image URL under "image" with RESULT_OK, then
						// closes the screen.
						final int position = i;
						kamonSearchResultView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final Map<String, Object> item = list.get(position);
								String kamonName = item.get("kamonName").toString();

								Drawable kamonImage = kamonImageView.getDrawable();

		    	    		    Intent intent = new Intent();
		    					Bundle data = new Bundle();
		    					data.putString("image", "https://" +  getText(R.string.serverUrl) + "/images/kamon/" + item.get("kamonId").toString() + ".png" );
		    					intent.putExtras(data);
		    					setResult(RESULT_OK, intent);
		    					finish();
							}
						});

						linearLayout.addView(kamonSearchResultView);
					}

					ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
					// New results start at the top, not at the old scroll offset.
					scrollView.scrollTo(0, 0);

					Button previousButton = (Button)findViewById(R.id.previousButton);
					Button nextButton = (Button)findViewById(R.id.nextButton);

					// Previous is enabled on every page but the first, so the UI never takes page
					// below "1".
					if(!page.equals("1")){
						previousButton.setEnabled(true);
					}else{
						previousButton.setEnabled(false);
					}

					// 1ページ分(50件)取得できた場合のみ次ページを有効にする
					if(list.size() == 50){
						nextButton.setEnabled(true);
					}else{
						// For example, 37 results disable Next, while exactly 50 still enable it.
						nextButton.setEnabled(false);
					}
	    		}

				// The progress fragment is cancelled after both the not-found branch and the
				// results branch.
				if(progressDialog != null){
		    		progressDialog.cancel();
		    	}


	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}

		}
	};

	View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText keywordEditText = (EditText)findViewById(R.id.keywordEditText);
			// The keyword is trimmed with StringUtil.trimUni before it is stored; an empty keyword
			// is still searched and shown as none.
			String keyword = StringUtil.trimUni(keywordEditText.getText().toString());

			Spinner genreSpinner = (Spinner)findViewById(R.id.spinner);

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			FamilyTreeKamonSearchActivity.this.keyword = keyword;
			// The genre is the selected position, e.g. the third label gives position 2 and so
			// "2".
			FamilyTreeKamonSearchActivity.this.genre = Integer.toString(genreSpinner.getSelectedItemPosition());

			// A new search always restarts from the first page.
			page = "1";

			progressDialog = MyProgressFragment.newInstance("データ取得中…");
			progressDialog.show(getFragmentManager(), "Tag");

			// The fields are set before the thread starts, so the worker reads the new keyword,
			// genre and page.
			Thread thread = new Thread(FamilyTreeKamonSearchActivity.this);
			thread.start();

			// The condition summary is HTML; htmlEncode makes input such as "<" show literally
			// instead of becoming markup.
			String conditionText = "";

			if(keyword.length() == 0){
				conditionText = "【条件】キーワード：<font color=#ff0000>なし</font> ";
			}else{
				conditionText = "【条件】キーワード：<font color=#ff0000>" + TextUtils.htmlEncode(keyword) + "</font> ";
			}

			// Each genre value from "0" to "7" matches exactly one of these checks, so one kind
			// label is appended.
			if(genre.equals("0")){
				conditionText += "種類：<font color=#ff0000>" + "すべて" + "</font>";
			}

			if(genre.equals("1")){
				conditionText += "種類：<font color=#ff0000>" + "植物" + "</font>";
			}

			if(genre.equals("2")){
				conditionText += "種類：<font color=#ff0000>" + "動物" + "</font>";
			}

			if(genre.equals("3")){
				conditionText += "種類：<font color=#ff0000>" + "自然" + "</font>";
			}

			if(genre.equals("4")){
				conditionText += "種類：<font color=#ff0000>" + "建物" + "</font>";
			}

			if(genre.equals("5")){
				conditionText += "種類：<font color=#ff0000>" + "家具・道具" + "</font>";
			}
			if(genre.equals("6")){
				conditionText += "種類：<font color=#ff0000>" + "文字" + "</font>";
			}
			if(genre.equals("7")){
				conditionText += "種類：<font color=#ff0000>" + "文様" + "</font>";
			}

			TextView conditionTextView = (TextView)findViewById(R.id.searchConditionTextView);
			conditionTextView.setText(Html.fromHtml(conditionText));
		}
	};

	View.OnClickListener nextSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Moves forward one page, e.g. "2" becomes "3", and refetches with the same keyword
			// and genre.
			page = Integer.toString(Integer.parseInt(page) + 1);

			progressDialog = MyProgressFragment.newInstance("データ取得中…");
			progressDialog.show(getFragmentManager(), "Tag");

			Thread thread = new Thread(FamilyTreeKamonSearchActivity.this);
			thread.start();
		}
	};

	View.OnClickListener previousSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reachable only while Previous is enabled, that is when page is not "1", e.g. "3"
			// becomes "2".
			page = Integer.toString(Integer.parseInt(page) - 1);

			progressDialog = MyProgressFragment.newInstance("データ取得中…");
			progressDialog.show(getFragmentManager(), "Tag");

			Thread thread = new Thread(FamilyTreeKamonSearchActivity.this);
			thread.start();
		}
	};

	public String doGet(){

		// Builds a GET from page, keyword and genre, form-encoded as UTF-8, e.g.
		// page=2&keyword=…&genre=1; returns the body on HTTP 200 and null on any other status or
		// exception.
		String baseURL = "https://" + getText(R.string.serverUrl) + "/mapp/kamonSearchResultJSON.htm?";
		DefaultHttpClient httpClient = null;

		try{
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("keyword", keyword));
            params.add(new BasicNameValuePair("genre", genre));

            String paramString = URLEncodedUtils.format(params, "UTF-8");
            String url = baseURL + paramString;
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("ClientName", "myojiAndroid");
            HttpParams httpParams = new BasicHttpParams();

            // Connection setup may take up to 10 seconds and each read up to 20 seconds before the
            // call fails and returns null.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            httpClient = new DefaultHttpClient(httpParams);
            HttpResponse httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
                return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        	} else {
        	    // A non-200 status is thrown into the catch so it also yields null.
        	    throw new Exception("");
        	}
		}catch(Exception e){
			return null;
		}finally{
			if(httpClient != null){
				// Each call builds its own client, and this shuts its connection manager down
				// after success or failure alike.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Expects an object whose "list" array holds items with string fields KAMONID, KAMONNAME and
	 * FAMOUS, stored under kamonId, kamonName and famous. On JSONException the items parsed so far
	 * are returned, e.g. a missing "list" gives an empty list and a bad third item gives the first
	 * two.
	 */
	public List<Map<String, Object>> parseJSON(String jsonString) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try{

			JSONObject jsonObj = new JSONObject(jsonString);
            //Top階層のJSON配列を取得
            JSONArray jsonArray = jsonObj.getJSONArray("list");

            for (int i = 0; i < jsonArray.length(); i++) {

            	Map<String, Object> map = new HashMap<String, Object>();
            	map.put("kamonId", jsonArray.getJSONObject(i).getString("KAMONID"));
                map.put("kamonName", jsonArray.getJSONObject(i).getString("KAMONNAME"));
                map.put("famous", jsonArray.getJSONObject(i).getString("FAMOUS"));
                list.add(map);
            }
		}catch(JSONException e){

		}

		return list;
	}

}
