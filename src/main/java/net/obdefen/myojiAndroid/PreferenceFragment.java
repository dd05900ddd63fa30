/*
 * Builds the settings screen: a list of account actions (basic info, login, logout, my page,
 * unregister, purchase restore, version), with taps dispatched by list position. Login dialogs
 * hash the password on the UI thread in onPreExecute and send email and hash through doLogin on a
 * pool thread. On a "success" reply they store both in the prefs_name preferences file, which
 * later taps read to decide whether a user is logged in. Restoring purchases creates a
 * BillingManager whose UpdateListener turns each purchase's first SKU into flags on the
 * application object through setPremiumFlags, posts the purchase to the server and reports whether
 * isPremium became "1". Navigation always replaces the R.id.fragment container and adds the
 * transaction to the back stack.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

/**
 * Serves as its own list click listener; change() registers it on listView, and onItemClick relies
 * on the row order change() builds.
 */
public class PreferenceFragment extends Fragment implements AdapterView.OnItemClickListener {

    String email;
    String hashedPassword;

	/**
	 * Prefills the email field of both login dialogs; it is set to the entered email after a
	 * successful login and reset to "" on logout, so it only lives as long as this fragment
	 * instance.
	 */
	String prefsEmail = "";
    
    String oldregId = "";
	String appName = "myojiAndroid";
    
    /**
     * Argument keys; onCreate tests containsKey with the literals "showLogin" and "isPremium",
     * which match these values, and onSaveInstanceState writes under the same keys.
     */
    private static final String ARG_PARAM1 = "showLogin";
    private static final String ARG_PARAM2 = "isPremium";

    /**
     * When true, change() opens the login dialog as soon as the view is created.
     */
    boolean showLogin;
    /**
     * When true, a successful login from the startup dialog leads on to JoinPremiumFragment
     * instead of TopFragment.
     */
    boolean isPremium;

    /**
     * 処理中ダイアログの保存先
     */
    private ProgressDialog progressDialog;
    
    /**
     * Assigned in onCreateView before change() runs, because change() sets the adapter and click
     * listener on it.
     */
    ListView listView;
    
    /**
     * SimpleAdapter binds these by index: each row map's "title" goes to preferenceTitle and its
     * "caption" to preferenceCaption in the preference_list layout.
     */
    private static final String[] FROM = { "title", "caption" };
    private static final int[] TO = { R.id.preferenceTitle, R.id.preferenceCaption };

    String str;

    /**
     * Set to true by UpdateListener once the billing client reports setup finished.
     */
    boolean isBillingManagerActive = false;

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("hoge");
        }
    };

    private static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    private BillingManager mBillingManager;
    /**
     * Created together with mBillingManager each time the restore row is tapped; each tap replaces
     * both fields with new objects.
     */
    private UpdateListener mUpdateListener;

    // SKUs for our products
    static final String SKU_PREMIUM_SUPER_MONTH = "00204";
    /**
     * Product IDs matched against the first SKU of each purchase in setPremiumFlags; the month,
     * year and 3-year variants of one tier set the same flags.
     */
    static final String SKU_PREMIUM_MONTH = "00201";
    static final String SKU_PREMIUM_PRO_MONTH = "00206";
    static final String SKU_PREMIUM_PRO_YEAR = "00207";
    static final String SKU_PREMIUM_PRO_3YEAR = "00208";
    static final String SKU_PREMIUM_SUPER_YEAR = "00205";
    static final String SKU_PREMIUM_YEAR = "00202";
    static final String SKU_PREMIUM_SUPER_3YEAR = "00209";
    static final String SKU_PREMIUM_3YEAR = "00203";

    
    /**
     * Receives BillingManager callbacks for the restore flow started from row 5; it works through
     * getActivity(), so it expects the fragment to still be attached when called.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            // Records that the billing client finished setting up.
            isBillingManagerActive = true;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Closes the "querying" dialog that row 5 opened, before any purchase is handled.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // 購入した場合の処理
            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is used. setPremiumFlags only ever sets
                // flags to "1", so with several purchases the flags add up across the loop.
                setPremiumFlags((MyojiAndroidApplication)getActivity().getApplication(), purchase.getSkus().get(0));

                // デバイス情報設定ファイルからEmailとパスワードを取得する
                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                // Credentials are read again for each purchase and default to ""; row 5 only
                // starts a restore when at least one of email or hash is non-empty.
                final String email = prefs.getString(getText(R.string.email).toString(), "");
                final String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(),  "");
                final String orderId = purchase.getOrderId();
                final String productId = purchase.getSkus().get(0);
                // Purchase time is sent as its decimal string through Long.toString, e.g.
                // 1500000000000 becomes "1500000000000".
                final long purchaseTime = purchase.getPurchaseTime();
                // The original JSON and its signature are sent unchanged, so the server receives
                // the signed purchase data exactly as the billing library returned it.
                final String signedData = purchase.getOriginalJson();
                final String signature = purchase.getSignature();
                // 購入情報送信の非同期処理を開始
                new AsyncTask<Void,Void,Void>(){

                    // Holds the server's reply body; it stays "" when any exception is thrown
                    // inside doInBackground.
                    String result = "";

                    // BEGIN::バックグラウンド処理
                    @Override
                    protected Void doInBackground(Void... unused) {

                        try {
                            // The endpoint is the concatenation of the https and serverUrl string
                            // resources plus a fixed path.
                            String urlStr = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() +"/mapp/purchaseGooglePlay.htm";
                            // A new client is made for each purchase; the finally block below
                            // shuts its connection manager down even when execute or reading the
                            // body throws.
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpPost post = new HttpPost(urlStr);

                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("email", email));
                            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                            params.add(new BasicNameValuePair("orderId", orderId));
                            params.add(new BasicNameValuePair("productId", productId));
                            params.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                            params.add(new BasicNameValuePair("signedData", signedData));
                            params.add(new BasicNameValuePair("signature", signature));

                            try {
                                // Form-encodes the seven fields as UTF-8; if the encoding is
                                // rejected, the exception is printed and the post goes out without
                                // a body.
                                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                HttpResponse httpResponse = httpClient.execute(post);
                                HttpEntity httpEntity = httpResponse.getEntity();

                                // Reads the whole response entity as a UTF-8 string into result.
                                result = EntityUtils.toString(httpEntity, "UTF-8");
                            } finally {
                                httpClient.getConnectionManager().shutdown();
                            }

                        } catch (Exception e) {
                        }

                        return null;
                    }
                    // END::バックグラウンド処理

                    // BEGIN::事前処理
                    @Override
                    protected void onPreExecute() {

                    }
                    // END::事前処理

                    // BEGIN::事後処理
                    @Override
                    protected void onPostExecute(Void unused) {
                        if (result == null || result.length() == 0) {
                        } else if (result.equals("fail")) {
                        } else {
                        }
                    }
                    // END::事後処理

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Runs right after the loop, without waiting for the posts. It checks only isPremium:
            // a restore containing just a super SKU such as "00205" sets isSuperPremium alone and
            // shows the second message unless isPremium was already "1". An empty purchase list
            // leaves the flags as they were.
            if(((MyojiAndroidApplication)getActivity().getApplication()).isPremium.equals("1")) {
                new AlertDialog.Builder(getActivity()).setTitle("復元").setMessage("購入情報を復元しました").setNeutralButton("OK",null).show();
            } else {
                new AlertDialog.Builder(getActivity()).setTitle("復元").setMessage("購入情報を復元できませんでした。すでに復元済みの場合、アプリを再起動すると機能がご利用いただけるようになります。").setNeutralButton("OK",null).show();
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }
    }

    /**
     * 購入済みのSKUの会員フラグを立てる（起動時・復元）。プレミアム会員はアプリ内課金の会員として保存する
     */
    static void setPremiumFlags(MyojiAndroidApplication app, String sku) {
        // Example: "00207" (PRO_YEAR) sets isPremium and isPro to "1", "00205" (SUPER_YEAR) sets
        // only isSuperPremium, and an unknown SKU falls to default and changes nothing. A null sku
        // makes the string switch throw NullPointerException.
        switch (sku) {
            case SKU_PREMIUM_PRO_MONTH:
                app.isPremium = "1";
                app.isPro = "1";
                break;
            case SKU_PREMIUM_PRO_YEAR:
                app.isPremium = "1";
                app.isPro = "1";
                break;
            case SKU_PREMIUM_PRO_3YEAR:
                app.isPremium = "1";
                app.isPro = "1";
                break;
            case SKU_PREMIUM_SUPER_YEAR:
                app.isSuperPremium = "1";
                break;
            case SKU_PREMIUM_YEAR:
                app.isPremium = "1";
                break;
            case SKU_PREMIUM_SUPER_3YEAR:
                app.isSuperPremium = "1";
                break;
            case SKU_PREMIUM_SUPER_MONTH:
                app.isSuperPremium = "1";
                break;
            case SKU_PREMIUM_MONTH:
                app.isPremium = "1";
                break;
            case SKU_PREMIUM_3YEAR:
                app.isPremium = "1";
                break;
            default:
                break;
        }
        // Persists isPremiumIAB as true whenever isPremium is "1" after the switch, even if it was
        // set before this call; nothing here ever writes it back to false.
        if (app.isPremium.equals("1")) {
            app.getSharedPreferences(app.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).edit()
                    .putBoolean(app.getText(R.string.isPremiumIAB).toString(), true).apply();
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so values come
     * through arguments rather than constructor parameters.
     */
    public PreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without a key, the matching flag keeps its default of false.
        if (getArguments() != null) {
            if (getArguments().containsKey("showLogin")) {
                showLogin = getArguments().getBoolean(ARG_PARAM1);
            }
            if (getArguments().containsKey("isPremium")) {
                isPremium = getArguments().getBoolean(ARG_PARAM2);
            }
        }

        // BEGIN::通信漏れ回避処理
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Replaces this thread's StrictMode policy with one that permits all operations, so disk
        // or network calls made on this thread are not flagged by StrictMode.
        StrictMode.setThreadPolicy(policy);
        // END::通信漏れ回避処理

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores both flags under the same keys used for the arguments.
        savedInstanceState.putBoolean("showLogin", showLogin);
        savedInstanceState.putBoolean("isPremium", isPremium);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.preference, container, false);

        // Must come before change(), which dereferences listView to attach the adapter.
        listView = (ListView) rootView.findViewById(R.id.preferenceListView);

        // 表示
        change();
        
        return rootView;
    }

    /**
     * Set to null in onDetach so the fragment holds no reference to its host after detaching.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDestroy() {
        // The manager only exists after the restore row has been tapped, so it is null-checked
        // before release.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }

        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Firebase Analytics
        try {
            // Reports the class's simple name both as screen name and as screen class; any failure
            // is only printed, so analytics can never stop onStart.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // Uses the platform action bar; if there is none, the resulting exception is printed
            // and the title is not set.
            getActivity().getActionBar().setTitle("アプリ設定");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	@Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
	}

    
    /**
     * Fills the list and, when showLogin is set, opens the login dialog at once; the order of
     * data.add calls fixes the positions that onItemClick switches on.
     */
    private void change(){
		//preferenceファイルに保存されたGoogleのデバイス登録IDを取得
		SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		prefs.getString("oldregId", "");

		
    	// Rows end up as 0 basic settings, 1 login, 2 logout, 3 my page, 4 unregister, 5 restore
    	// and 6 version; inserting a row here shifts every later case in onItemClick.
    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        
    	Map<String, String> basicSetting = new HashMap<String, String>();
		basicSetting.put("title", "基本情報設定");
		basicSetting.put("caption", "名字由来netの基本情報設定をします");
        data.add(basicSetting);
		
        Map<String, String> login = new HashMap<String, String>();
		login.put("title", "ログイン");
		login.put("caption", "名字由来netへのログイン情報を設定します。");
        data.add(login);

		Map<String, String> loginOut = new HashMap<String, String>();
		loginOut.put("title", "ログアウト");
		loginOut.put("caption", "ログアウトします。(会員登録は削除されません)");
        data.add(loginOut);

        Map<String, String> myPage = new HashMap<String, String>();
		myPage.put("title", "マイページ");
		myPage.put("caption", "登録情報を変更します");
        data.add(myPage);

		Map<String, String> unregist = new HashMap<String, String>();
		unregist.put("title", "退会");
		unregist.put("caption", "名字由来netの退会手続きをします。");
        data.add(unregist);
        
        // Each row map is rendered through FROM/TO into the preference_list layout, using the
        // application context.
        SimpleAdapter adapter = new SimpleAdapter(
        		getActivity().getApplicationContext(),
        		data,
        		R.layout.preference_list,
        		FROM,
        		TO);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        // ログイン要求された場合はログインダイアログを表示
        if(showLogin){
	 		// This startup dialog differs from the one in onItemClick row 1 only in checking
	 		// isPremium after a successful login.
	 		final Dialog dialog = new Dialog(getActivity());
    		dialog.setContentView(R.layout.login_dialog);
    		dialog.setTitle("名字由来netへのログイン");
        	
    		TextView etEmail = (TextView)dialog.findViewById(R.id.emailText);
    		// Prefills the email field with prefsEmail, which is "" until a login succeeds in this
    		// instance.
    		etEmail.setText(prefsEmail);

    		View loginButton = dialog.findViewById(R.id.loginButton);
    		loginButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    		        // ログインボタン非活性化
    		        view.setEnabled(false);

    		       	// Values are read at click time, so whatever is in the fields when the button
    		       	// is pressed is sent.
    		       	final String email = ((TextView)dialog.findViewById(R.id.emailText)).getText().toString();
    		       	final String password = ((TextView)dialog.findViewById(R.id.passwordText)).getText().toString();
    		        // ログイン処理の非同期処理を開始
    		        new AsyncTask<Void,Void,Void>(){

    				    String result = "";
    				    // Filled in onPreExecute on the UI thread, which runs before
    				    // doInBackground, so doLogin receives the hash and never the plain
    				    // password. If hashing throws NoSuchAlgorithmException, the hash stays "".
    				    String hashedPassword = "";

    				    // BEGIN::バックグラウンド処理
    					@Override
    					protected Void doInBackground(Void... unused) {
    						
    						try {
								// result becomes null when doLogin fails and stays "" if this call
								// throws; both count as a failed login below.
								result = doLogin(email, hashedPassword);
							} catch (Exception e) {
							}
							
    						return null;
    					}
    		    		// END::バックグラウンド処理
    		    		
						// BEGIN::事前処理
						@Override
						protected void onPreExecute() {
							// Stored in the shared progressDialog field, which onPostExecute
							// dismisses; another task started meanwhile would overwrite the field.
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage("ログインしています。しばらくお待ちください。");
							progressDialog.setIndeterminate(false);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.show();
                            try {
                                hashedPassword = StringUtil.hashPassword(password);
                            } catch (NoSuchAlgorithmException ex) {
                                ex.printStackTrace();
                            }
						}
						// END::事前処理

    		    		// BEGIN::事後処理
    					@Override
    			        protected void onPostExecute(Void unused) {
    		    			try {
							    if(null != progressDialog && true == progressDialog.isShowing()) {
							        progressDialog.dismiss();
							    }
    					        // Only the exact reply "success" counts as logged in; any other
    					        // text, "", or null shows the error and re-enables the button.
    					        if(result == null || !result.equals("success")){
    					        	// ログイン失敗の場合
    	  		    	      		new AlertDialog.Builder(getActivity()).setTitle("ログインできませんでした").setMessage("メールアドレスまたはパスワードが違います。").setPositiveButton("OK", null).show();
    	  		    	      		dialog.findViewById(R.id.loginButton).setEnabled(true);
    					        } else {
		                            // SharedPreferencesに保存
		                            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		                            SharedPreferences.Editor editor = prefs.edit();
		                            editor.putString(getText(R.string.email).toString(), email);
		                            editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
                                    // commit writes synchronously, so the stored email and hash
                                    // are already present when later taps check for a login.
                                    editor.commit();
		    	                   	
									prefsEmail = email;

		    	                   	// The isPremium argument decides the next screen:
		    	                   	// JoinPremiumListener for premium sign-up, otherwise
		    	                   	// LoginOkListener back to the top.
		    	                   	if(isPremium) {
										// ログイン成功した場合
										new AlertDialog.Builder(getActivity()).setTitle("ログイン完了").setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。引き続きプレミアム会費支払いを行います。").setPositiveButton("次へ", new JoinPremiumListener()).show();
		    	                   	}else{
									// ログイン成功した場合
                                        new AlertDialog.Builder(getActivity()).setTitle("ログイン完了").setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。").setPositiveButton("OK", new LoginOkListener()).show();
		    	                   	}
									// Closes the login dialog once the completion alert is up; on
									// failure it stays open so the user can retry.
									dialog.dismiss();
    					        }
    						} catch (Exception e) {
							}
    		    		}
    					// END::事後処理
    		        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			}
    		});
    		
    		View cancelButton = dialog.findViewById(R.id.cancelButton);
    		cancelButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				dialog.dismiss();
    			}
    		});

    		dialog.show();
        }
        
        // Stays "" when the package lookup fails, so the version row then shows an empty caption.
        String appVersion = "";
        
        ///////////////////////
        // アプリバージョン表示
        ///////////////////////
	    PackageManager pm;
	    PackageInfo packageInfo;
	    try {
	        pm = getActivity().getPackageManager();
	        // バージョン名の取得
	        packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
	        // versionName comes from the package info for this app's own package name, fetched
	        // with no extra flags.
	        appVersion = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		Map<String, String> restore = new HashMap<String, String>();
		restore.put("title", "購入情報の復元");
		restore.put("caption", "購入情報の再反映をします");
		// The restore and version rows are appended after the adapter was attached, becoming
		// positions 5 and 6.
		data.add(restore);

		Map<String, String> version = new HashMap<String, String>();
		version.put("title", "バージョン");
		version.put("caption", appVersion);
		data.add(version);
		// Tells the list the data changed so the two rows just appended are shown.
		adapter.notifyDataSetChanged();
    }

    /**
     * Attached with setPositiveButton, so its BUTTON_POSITIVE branch is the one that runs and
     * opens JoinPremiumFragment on the back stack.
     */
    public class JoinPremiumListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
	            FragmentManager fragmentManager = getFragmentManager();
	            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	            JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();
	            fragmentTransaction.replace(R.id.fragment, joinPremiumFragment, "JoinPremiumFragment");
	            fragmentTransaction.addToBackStack(null);
	            fragmentTransaction.commit();
				break;
			default:
				break;
			}
        }
    }

    /**
     * Used after a successful login; the positive button replaces this screen with TopFragment.
     */
    public class LoginOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    TopFragment topFragment = new TopFragment();
                    fragmentTransaction.replace(R.id.fragment, topFragment, "TopFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                default:
                    break;
            }
        }
    }

	/**
	 * Dispatches by row position as laid out in change(); the preferences are read once here for
	 * the login checks of rows 1, 2 and 5.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id ){
		SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		switch(position){
		case 0:
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            UserRegistSelectFragment userRegistSelectFragment = new UserRegistSelectFragment();
            fragmentTransaction.replace(R.id.fragment, userRegistSelectFragment, "UserRegistSelectFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
			return;
		case 1:
	    // 既にログインされている場合
	    if(!(prefs.getString(getText(R.string.email).toString(), "").length() == 0 || prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0)){
	 		new AlertDialog.Builder(getActivity()).setTitle("ログイン").setMessage("すでにログインされています。別のユーザーIDをお使いになる際は、まずログアウトしてください。").
	    	setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
	    		}
	    	}).show();
	    	return;
	    }
	    	
	    	
     	// Same login flow as the startup dialog in change(), except that success always leads to
     	// TopFragment, whatever isPremium is.
     	final Dialog dialog = new Dialog(getActivity());
    	dialog.setContentView(R.layout.login_dialog);
 		dialog.setTitle("名字由来netへのログイン");
    	
		TextView etEmail = (TextView)dialog.findViewById(R.id.emailText);
		etEmail.setText(prefsEmail);

		View loginButton = dialog.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        // ログインボタン非活性化
		        view.setEnabled(false);

		       	final String email = ((TextView)dialog.findViewById(R.id.emailText)).getText().toString();
		       	final String password = ((TextView)dialog.findViewById(R.id.passwordText)).getText().toString();
		        // ログイン処理の非同期処理を開始
		        new AsyncTask<Void,Void,Void>(){

				    String result = "";
				    String hashedPassword = "";

				    // BEGIN::バックグラウンド処理
					@Override
					protected Void doInBackground(Void... unused) {
						
						try {
							// hashedPassword was set in onPreExecute, which runs before this on
							// the UI thread.
							result = doLogin(email, hashedPassword);
						} catch (Exception e) {
						}
						
						return null;
					}
		    		// END::バックグラウンド処理
		    		
					// BEGIN::事前処理
					@Override
					protected void onPreExecute() {
						// Shares the progressDialog field with the startup login and the restore
						// flow.
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setMessage("ログインしています。しばらくお待ちください。");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
                        try {
                            hashedPassword = StringUtil.hashPassword(password);
                        } catch (NoSuchAlgorithmException ex) {
                            ex.printStackTrace();
                        }
					}
					// END::事前処理

		    		// BEGIN::事後処理
					@Override
			        protected void onPostExecute(Void unused) {
		    			try {
						    if(null != progressDialog && true == progressDialog.isShowing()) {
						        progressDialog.dismiss();
						    }
						    
					        // As in the startup dialog, only an exact "success" reply is accepted.
					        if(result == null || !result.equals("success")){
					        	// ログイン失敗の場合
	  		    	      		new AlertDialog.Builder(getActivity()).setTitle("ログインできませんでした").setMessage("メールアドレスまたはパスワードが違います。").setPositiveButton("OK", null).show();
	  		    	      		dialog.findViewById(R.id.loginButton).setEnabled(true);
					        } else {
	                            // SharedPreferencesに保存
	                            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	                            SharedPreferences.Editor editor = prefs.edit();
	                            editor.putString(getText(R.string.email).toString(), email);
	                            editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
                                // Synchronous write, so rows 1, 2 and 5 see the new credentials on
                                // the next tap.
                                editor.commit();
	    	                   	
								prefsEmail = email;

								// ログイン成功した場合
								new AlertDialog.Builder(getActivity()).setTitle("ログイン完了").setMessage("次回起動時より、メールアドレスとパスワードの入力は必要ありません。").setPositiveButton("OK", new LoginOkListener()).show();
								// The login dialog closes only on success; on failure it stays
								// open with the button re-enabled.
								dialog.dismiss();
					        }
						} catch (Exception e) {
						}
		    		}
					// END::事後処理
		        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		View cancelButton = dialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();

			return;
		case 2:
	    // ユーザーID登録されていない場合
	    if(prefs.getString(getText(R.string.email).toString(), "").length() == 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0){
	 		new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("ログインされていません。").
	    	setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
	    		}
	    	}).show();
	    	return;
	    }
	    	
			final Dialog logoutDialog = new Dialog(getActivity());
			logoutDialog.setContentView(R.layout.logout_dialog);
			logoutDialog.setTitle("名字由来netログアウト");
			
			View logoutButton = logoutDialog.findViewById(R.id.logoutButton);
			logoutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The confirmation checkbox must be ticked; without it only a notice is shown
					// and nothing is cleared.
					CheckBox ch = (CheckBox)logoutDialog.findViewById(R.id.checkBox);
					if(ch.isChecked()){
	                    // 保存されているEmailとパスワードを消去する
                        SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Clears the login by writing empty strings instead of removing keys;
                        // every check in this class tests length 0, so both behave the same here.
                        editor.putString(getText(R.string.email).toString(), "");
                        editor.putString(getText(R.string.hashedPassword).toString(), "");
                        editor.commit();
						
						prefsEmail = "";
						
						// ログインエラーダイアログを表示するフラグを倒す
						((MyojiAndroidApplication)getActivity().getApplication()).showLoginFailDialog = false;
	                   	
						// Its OK button goes through PrefDelOkListener to TopFragment; the logout
						// dialog is dismissed right after the alert is shown.
						new AlertDialog.Builder(getActivity()).setTitle("").setMessage("ログアウトしました").
				    	setPositiveButton("OK", new PrefDelOkListener()).show();
					    logoutDialog.dismiss();
					}else{
						new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("ログアウトされるときは、マイページでメールアドレスとパスワードを設定してから「確認しました」にチェックを入れてください").
				    	setPositiveButton("OK", null).show();
					}
				}
			});
			
			View logoutCancelButton = logoutDialog.findViewById(R.id.cancelButton);
			logoutCancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					logoutDialog.dismiss();
				}
			});

			logoutDialog.show();
			return;
		case 3:
            // Opens the my page screen in the shared container, reachable with back.
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            UserMyPageFragment userMyPageFragment = new UserMyPageFragment();
            fragmentTransaction2.replace(R.id.fragment, userMyPageFragment, "UserMyPageFragment");
            fragmentTransaction2.addToBackStack(null);
            fragmentTransaction2.commit();
			return;
		case 4:

            // Opens the unregister screen the same way.
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            UserUnregistFragment userUnregistFragment = new UserUnregistFragment();
            fragmentTransaction4.replace(R.id.fragment, userUnregistFragment, "UserUnregistFragment");
            fragmentTransaction4.addToBackStack(null);
            fragmentTransaction4.commit();
			return;
		case 5:
		    /////////////////////////
		    // 購入情報復元処理
		    /////////////////////////
		    // ユーザーID登録されていない場合
		    if(prefs.getString(getText(R.string.email).toString(), "").length() == 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0){
		 		new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("ログインされていません。").
		    	setPositiveButton("OK", new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which){
		    		}
		    	}).show();
		    	return;
		    }
		    
		    // This dialog stays up until UpdateListener.onPurchasesUpdated dismisses it.
		    progressDialog = new ProgressDialog(getActivity());
		    progressDialog.setMessage("問い合わせ中。しばらくお待ちください。");
		    progressDialog.setIndeterminate(false);
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progressDialog.show();

            // GooglePlayのライブラリー設定
            mUpdateListener = new UpdateListener();
            // Building the manager is all this branch does; the restore goes on in
            // UpdateListener's callbacks.
            mBillingManager = new BillingManager(getActivity(), mUpdateListener);

			return;
		default:
			return;
		}
	}

    /**
     * Sends email and hash as query parameters through NetworkUtil.doGetHttp and returns the body
     * from getData. Any exception returns null, which callers treat as a failed login. It blocks,
     * so it is only called from doInBackground.
     */
    public String doLogin(String email, String hashedPassword){

	    final String URL = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() +"/mapp/userLogin.htm?";
	    
	    try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(URL, params);
	    	return networkUtil.getData();
	    	
		} catch (Exception e) {
            return null;
	    }
	}

    /**
     * The positive button replaces this screen with TopFragment on the back stack.
     */
    public class PrefDelOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    TopFragment topFragment = new TopFragment();
                    fragmentTransaction.replace(R.id.fragment, topFragment, "TopFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
				break;
			default:
				break;
			}
        }
    }

    /**
     * Clears the stored email and hash, resets prefsEmail and the application's
     * showLoginFailDialog flag, then shows the same "logged out" alert as row 2's logout button.
     */
    public class PrefDelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
                // 保存されているEmailとパスワードを消去する
                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getText(R.string.email).toString(), "");
                editor.putString(getText(R.string.hashedPassword).toString(), "");
                editor.commit();
				
				prefsEmail = "";
				
				// ログインエラーダイアログを表示するフラグを倒す
				((MyojiAndroidApplication)getActivity().getApplication()).showLoginFailDialog = false;
				
				new AlertDialog.Builder(getActivity()).setTitle("").setMessage("ログアウトしました").
		    	setPositiveButton("OK", new PrefDelOkListener()).show();
				break;
			default:
				break;
			}
        }
    }

}
