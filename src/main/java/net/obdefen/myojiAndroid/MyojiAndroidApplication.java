/*
 * Checks the stored login against the server, starts mobile ads and loads remote display settings
 * when the process starts. The public fields are process-wide state that activities read through
 * getApplication(). onCreate reads the saved email, and if it is non-empty, getUserData sends the
 * email and hashed password on a thread-pool AsyncTask and sets showLoginFailDialog when the reply
 * is exactly "fail". After ads are initialised and the AppOpenManager is created, getSettings
 * fetches a JSON file and overwrites the banner and web-view fields for each key it contains.
 */
package net.obdefen.myojiAndroid;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONObject;

public class MyojiAndroidApplication extends Application {

	/**
	 * Flags are strings, not booleans: MyojiCelebrityActivity hides its banner only when isPremium
	 * equals "1". Nothing in this class changes them from "0".
	 */
	public String isPremium = "0";
	public String isSuperPremium = "0";
	public String isPro = "0";
	
	public boolean showAppsWebView = false;
	public boolean showCollapsibleBanner = false;
	
	/**
	 * These defaults stay in force when the settings request returns nothing or lacks the matching
	 * key.
	 */
	public int maxCollapsibleBanner = 10000;
	public int collapsibleBannerCount = 0;
	
	/**
	 * Static, so the manager stays reachable for the life of the process rather than the life of
	 * one activity.
	 */
	private static AppOpenManager appOpenManager;
	
	/**
	 * Set from the background thread in getUserData. Nothing in this class clears it again.
	 */
	public boolean showLoginFailDialog = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		
		String email = sp.getString(getText(R.string.email).toString(), "");
		
		// The empty-string default means a user with no saved email skips the server check
		// entirely.
		if(email.length() != 0) {
			getUserData();
		}
		
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		appOpenManager = new AppOpenManager(this);
		
		getSettings();
	}
	

	public void getUserData() {
		try {
			
			final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
				
				String jsonString = "";

				@Override
				protected void onPreExecute() {
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					try{
						
						SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
						
						// Base URL comes from string resources. The query string is appended after
						// the trailing "?" below.
						String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/isPremiumJSON.htm?";
						
						List<NameValuePair> params2 = new ArrayList<NameValuePair>();
						
						params2.add(new BasicNameValuePair("email", sp.getString(getText(R.string.email).toString(), "")));
						params2.add(new BasicNameValuePair("hashedPassword", sp.getString(getText(R.string.hashedPassword).toString(), "")));
						
						String paramString2 = URLEncodedUtils.format(params2, "UTF-8");
						
						url += paramString2;
						
						HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
						try {
						
						urlConnection.setRequestProperty("ClientName","myojiAndroid");
						
						InputStream in = urlConnection.getInputStream();

						InputStreamReader isw = new InputStreamReader(in);

						StringBuilder sb = new StringBuilder();

						int ch;

						char[] buf = new char[1024];

						// Copies up to 1024 chars per pass. read returns -1 at end of stream,
						// which ends the loop.
						while (true) {
							ch = isw.read(buf);
							if (ch < 0)
								break;
							sb.append(buf, 0, ch);
						}
						isw.close();
						String str = sb.toString();
						jsonString = str;
						
						
						if(str != null && str.length() != 0) {
						}
						// True only for a non-empty body that is exactly "fail". Any other reply
						// leaves the flag unchanged.
						if((str == null || str.length() == 0) == false && str.equals("fail")) {
							showLoginFailDialog = true;
						}
						} finally {
							// Runs even when reading throws, so the connection is released on
							// every path.
							urlConnection.disconnect();
						}
						
					}catch(Exception e) {
						// Any network or parsing error is only logged. The task then returns null
						// and the fail flag is not touched.
						e.printStackTrace();
					}

	        		return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					
					try{
						if(jsonString != null && jsonString.length() != 0) {
							
							
							if(jsonString.equals("fail") == false) {
								
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			// Runs on the shared thread pool instead of the default serial executor, so it does
			// not queue behind other AsyncTasks.
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getSettings() {
		
		// The host here is fixed in code, unlike getUserData, which uses the serverUrl resource.
		String url = getText(R.string.https).toString() + "www.appstudio.example/android/myojiAndroid/settings.json";
		try {
			List<NameValuePair> list = new ArrayList<>();
			NetworkUtil networkUtil = new NetworkUtil();
			networkUtil.doGetHttp(url, list);
			
			String data = networkUtil.getData();
			// When no data comes back, every setting keeps its default.
			if(data != null) {
				JSONObject json = new JSONObject(data);
				
				// Each key is checked with has so that a missing key keeps its default. A value of
				// the wrong type throws JSONException, and the catch below then skips any keys not
				// yet read.
				if(json.has("showAppsWebView")) {
					showAppsWebView = json.getBoolean("showAppsWebView");
				}
				if(json.has("showCollapsibleBanner")) {
					
					showCollapsibleBanner = json.getBoolean("showCollapsibleBanner");
				}
				if(json.has("maxCollapsibleBanner")) {
					
					maxCollapsibleBanner = json.getInt("maxCollapsibleBanner");
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
