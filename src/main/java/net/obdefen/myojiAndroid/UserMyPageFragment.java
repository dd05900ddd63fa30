/*
 * Shows the signed-in user's profile screen: it loads the profile over HTTP, fills the form, lets
 * the user pick and preview a photo, and saves changes back to the server. Loading goes from
 * onStart to a worker Thread running run/doGet, then through handler onto the main thread, where
 * parseJSON's map fills the widgets and keeps imageFileName and userId for later uploads. Saving
 * goes from updateListener, which copies the widgets into fields and validates them, to an
 * AsyncTask that calls doRegist and then doPostImage. The shared fields carry values between these
 * steps, so a save depends on an earlier successful load.
 */
package net.obdefen.myojiAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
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
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.network.NetworkUtilPostImage;
import net.obdefen.util.string.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that onStart can pass this fragment to a plain Thread and run the profile
 * fetch off the main thread.
 */
public class UserMyPageFragment extends Fragment implements Runnable {

	private OnFragmentInteractionListener mListener;
	/**
	 * One dialog reference is shared by the load and the save paths; whichever path finishes
	 * dismisses whatever dialog is current.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread in run and read on the main thread in handler after the message
	 * arrives.
	 */
	String responseBody;
	/**
	 * These form values are copied from the widgets by updateListener just before the save task
	 * starts, and doRegist reads them on the background thread.
	 */
	String email = "";
	String nickname = "";
	String password = "";
	String age = "";
	String sex = "";
	String job = "";
	/**
	 * Both come from the loaded profile and are sent with the image upload, so they stay empty
	 * until a load has succeeded.
	 */
	String imageFileName = "";
	String userId = "";
	String emailValidFlg = "";
	/**
	 * Picked photo, already scaled to 240 pixels wide and rotated upright; when it is non-null, a
	 * save also uploads it.
	 */
	Bitmap bitmap = null;
	/**
	 * Keeps onStart from fetching again while the same view is shown; it is set before the fetch
	 * starts, not when the fetch finishes.
	 */
	boolean dataLoaded = false;
    /**
     * Position i stands for age i * 10, so position 2 is sent as "20" and a stored age of 35
     * selects position 3.
     */
    private String[] ageStrings = {"~9歳", "10代", "20代", "30代", "40代", "50代", "60代", "70代", "80代", "90代~"};
    /**
     * Position i stands for job code i + 1, except the last entry (position 15), which stands for
     * code 99.
     */
    private String[] jobStrings = {"会社役員・団体役員", "会社員・団体職員", "自営業", "専門職", "教職員", "派遣社員", "アルバイト・パート", "大学・大学院生", "小・中・高校生", "主婦・主夫", "無職", "医師", "弁護士・会計士等", "地方公務員", "国家公務員", "その他"};
    /**
     * "0" matches the blank first entry of each question list, meaning that no question is chosen.
     */
    String question1 = "0";
    String answer1 = "";
    String question2 = "0";
    String answer2 = "";
    String question3 = "0";
    String answer3 = "";
    /**
     * Index 0 is an empty placeholder that the save rejects, and the chosen index itself is the
     * code sent to the server, so reordering these lists changes the stored meaning.
     */
    private String[] question1Strings = {"", "両親が出会った町の名前は？", "初めての職場での上司の名前は？",
            "子供時代を過ごした町の名前は？", "初めて遊びにいった海の名前は？", "初めて購入したアルバムの題名は？",
            "好きなスポーツチームは？", "母親の旧姓は？"};
    /**
     * Second question list; its codes are separate from the first list, so the same number names a
     * different question in each slot.
     */
    private String[] question2Strings = {"", "十代の頃の親友の名前は？", "初めて飼ったペットの名前は？",
            "初めて覚えた料理は？", "初めて映画館で観た映画は？", "初めて飛行機で行った場所は？",
            "小学生の時に好きだった先生の名前は？"};
    /**
     * Third question list, with its own codes and its own blank placeholder at index 0.
     */
    private String[] question3Strings = {"", "憧れの職業は？", "好きな絵本の題名は？",
            "初めて所有した車の名前は？", "子供の頃のニックネームは？", "学生時代に好きだった映画スターや登場人物の名前は？",
            "学生時代に好きだった歌手またはバンドの名前は？"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	setHasOptionsMenu(true);
    	View view = inflater.inflate(R.layout.user_mypage, container, false);
    	// Reset for every new view so that onStart reloads the profile into freshly inflated,
    	// empty widgets.
    	dataLoaded = false;
    	
		// 年齢のSpinner設定
		Spinner spinner = (Spinner) view.findViewById(R.id.age_spinner);
		// The adapters show the arrays in order, and positions are later turned into codes, so the
		// spinner order must match the arrays.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, ageStrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// 職業のSpinner設定
		Spinner spinner2 = (Spinner) view.findViewById(R.id.job_spinner);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, jobStrings);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);
		
		// 質問1のSpinner設定
		Spinner spinner3 = (Spinner) view.findViewById(R.id.question1Spinner);
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, question1Strings);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner3.setAdapter(adapter3);
		
		// 質問2のSpinner設定
		Spinner spinner4 = (Spinner) view.findViewById(R.id.question2Spinner);
		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, question2Strings);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner4.setAdapter(adapter4);
		
		// 質問3のSpinner設定
		Spinner spinner5 = (Spinner) view.findViewById(R.id.question3Spinner);
		ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, question3Strings);
		adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner5.setAdapter(adapter5);

		// Save, pick-photo and premium actions; each listener is a field declared further down.
		Button button = (Button) view.findViewById(R.id.updateButton);
		button.setOnClickListener(updateListener);

        Button button2 = (Button) view.findViewById(R.id.imageButton);
        button2.setOnClickListener(imageListener);

        Button button3 = (Button) view.findViewById(R.id.premiumButton);
        button3.setOnClickListener(premiumListener);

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
    	try{

    		// アプリトラッキング
    		if(!isAdded()){
                return;
            }
    		FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    		
        	// 共通IDログインチェック
    		SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String email = prefs.getString(getText(R.string.email).toString(), "");
            String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

            // The not-logged-in dialog appears only when both values are empty; if either one is
            // set, the profile load goes ahead.
            if(email.length() == 0 && hashedPassword.length() == 0){
            	new AlertDialog.Builder(getActivity())
				.setTitle("ログインされていません")
				.setMessage("マイページはログインするとご利用頂けるようになります。")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaves the screen by popping the back stack, returning to whatever
						// screen added this one.
						getFragmentManager().popBackStack();
					}
			    })
				.show();
            }else if(!dataLoaded){
            	// プログレス表示
    			progressDialog = new ProgressDialog(getActivity());
    			progressDialog.setTitle("通信中");
    			progressDialog.setMessage("データ取得中・・・");
    			progressDialog.setIndeterminate(false);
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			progressDialog.show();
            	
            	// Set before the thread starts, so another onStart during the fetch does not
            	// launch a second request.
            	dataLoaded = true;
            	new Thread(this).start();
            }
		}catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
			getActivity().getActionBar().setTitle("マイページ");
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    @Override
	public void run(){
		// Runs on the worker thread, so only the network call happens here; the widgets are
		// updated after the empty message reaches the handler.
		responseBody = doGet();
		handler.sendEmptyMessage(0);
	}

    /**
     * Created while the fragment is constructed on the main thread, so handleMessage runs on the
     * main thread and may update views.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){

			try{
				// プログレス非表示
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				// Null means a network or HTTP failure in doGet; an empty body or "fail" comes
				// from the server.
				if(responseBody == null || responseBody.length() == 0 || responseBody.equals("fail")){
					new AlertDialog.Builder(getActivity())
					.setTitle("お知らせ")
					.setMessage("データが取得できませんでした。しばらくお待ちいただき再度お試しください。他端末でパスワード変更された場合は、お手数ですがログインしなおしてください。")
					.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getFragmentManager().popBackStack();
						}
				    })
					.show();
				}else{

					// データセット
					Map<String, String> data = parseJSON(responseBody);
					EditText emailText = (EditText) getView().findViewById(R.id.emailText);
					emailText.setText(data.get("email"));
					EditText nicknameText = (EditText) getView().findViewById(R.id.nicknameText);
					nicknameText.setText(data.get("nickname"));
					Spinner ageSpinner = (Spinner) getView().findViewById(R.id.age_spinner);
					// Integer division maps an age to a decade index, for example 47 / 10 = 4
					// selects the "40" entry.
					ageSpinner.setSelection(Integer.parseInt(data.get("age")) / 10);
					if(data.get("sex").equals("0")){
						RadioButton radio0 = (RadioButton) getView().findViewById(R.id.radio0);
						radio0.setChecked(true);
					}else{
						RadioButton radio1 = (RadioButton) getView().findViewById(R.id.radio1);
						radio1.setChecked(true);
					}
					Spinner jobSpinner = (Spinner) getView().findViewById(R.id.job_spinner);
					// Reverses the save mapping: job "05" gives position 4, and code 99 gives 98,
					// which is moved to the last position, 15.
					int intJob = Integer.parseInt(data.get("job")) - 1;
					// 職業コード99（その他）はリストの最後の項目
					if(intJob == 98){
						intJob = 15;
					}
					jobSpinner.setSelection(intJob);
					Spinner question1Spinner = (Spinner) getView().findViewById(R.id.question1Spinner);
					// Question codes are the list indices themselves, so "3" selects the third
					// question of that list.
					question1Spinner.setSelection(Integer.parseInt(data.get("question1").toString()));
					Spinner question2Spinner = (Spinner) getView().findViewById(R.id.question2Spinner);
					question2Spinner.setSelection(Integer.parseInt(data.get("question2").toString()));
					Spinner question3Spinner = (Spinner) getView().findViewById(R.id.question3Spinner);
					question3Spinner.setSelection(Integer.parseInt(data.get("question3").toString()));
					EditText answer1EditText = (EditText) getView().findViewById(R.id.answer1EditText);
					answer1EditText.setText(data.get("answer1").toString());
					EditText answer2EditText = (EditText) getView().findViewById(R.id.answer2EditText);
					answer2EditText.setText(data.get("answer2").toString());
					EditText answer3EditText = (EditText) getView().findViewById(R.id.answer3EditText);
					answer3EditText.setText(data.get("answer3").toString());
					
					UrlImageView imageView = (UrlImageView) getView().findViewById(R.id.imageView);
					// Preview address is the server address followed by "/profileImages/" and the
					// stored file name.
					imageView.setImageUrl(getText(R.string.http) + getText(R.string.serverUrl).toString() + "/profileImages/" + data.get("imageFileName"));
					
					// Kept for doPostImage, which sends both values with a new photo.
					imageFileName = data.get("imageFileName");
					userId = data.get("userId");
					
					// プレミアムボタンの状態
					Button premiumButton = (Button) getView().findViewById(R.id.premiumButton);
					// Pro status wins over premium status; in each branch the second flag only
					// decides whether "document premium" is added to the label.
					if (((MyojiAndroidApplication)UserMyPageFragment.this.getActivity().getApplication()).isPro.equals("1")) {
						if (((MyojiAndroidApplication)UserMyPageFragment.this.getActivity().getApplication()).isSuperPremium.equals("1")) {
							// 文献プレミアム・プロの二重加入
							premiumButton.setText("Pro・文献プレミアム登録済です");
						} else {
							// Pro会員
							premiumButton.setText("Pro会員登録済です");
						}
					} else {
						// Premium counts if the server reports "true" or the application flag is
						// "1"; the application flag is null-checked first because it may be unset.
						if (data.get("isPremium").toString().equals("true") ||
								(((MyojiAndroidApplication)UserMyPageFragment.this.getActivity().getApplication()).isPremium != null &&
								((MyojiAndroidApplication)UserMyPageFragment.this.getActivity().getApplication()).isPremium.equals("1"))) {

							if (((MyojiAndroidApplication)UserMyPageFragment.this.getActivity().getApplication()).isSuperPremium.equals("1")) {
								// プレミアム・文献プレミアムの二重加入
								premiumButton.setText("プレミアム・文献プレミアム登録済です");
							} else {
								// プレミアム会員登録済
								premiumButton.setText("プレミアム会員登録済です");
							}
						} else {
							if (((MyojiAndroidApplication)UserMyPageFragment.this.getActivity().getApplication()).isSuperPremium.equals("1")) {
								// 文献プレミアムのみ登録（この場合登録可能）
								premiumButton.setText("文献プレミアム会員登録済です");
							} else {
								// 通常無料会員
								premiumButton.setText("無料会員です。プレミアム・Pro登録はこちら！");
							}
						}
					}
					
					CheckBox mailCheckBox = (CheckBox) getView().findViewById(R.id.mailCheckBox);
					// Kept in the field so that a save sends the current state even if the
					// checkbox is not touched.
					emailValidFlg = data.get("emailValidFlg");
					if(emailValidFlg.equals("1")){
						mailCheckBox.setChecked(true);
					}else{
						mailCheckBox.setChecked(false);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	OnClickListener updateListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			
			// キーボードを消す
			InputMethodManager imeManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard first so the dialogs that follow are not covered.
			imeManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			// 各テキストの取得
			EditText emailText = (EditText) getView().findViewById(R.id.emailText);
			email = emailText.getText().toString();
			EditText passwordText = (EditText) getView().findViewById(R.id.passwordText);
			password = passwordText.getText().toString();
			EditText passwordConfirmText = (EditText) getView().findViewById(R.id.passwordConfirmText);
			String passwordConfirm = passwordConfirmText.getText().toString();
			EditText nicknameText = (EditText) getView().findViewById(R.id.nicknameText);
			nickname = nicknameText.getText().toString();

			Spinner ageSpinner = (Spinner) getView().findViewById(R.id.age_spinner);
			// Turns the decade index back into an age, for example position 3 gives "30".
			age = Integer.toString(ageSpinner.getSelectedItemPosition() * 10);
			
			RadioGroup radioGroup =(RadioGroup) getView().findViewById(R.id.sexRadioGroup);
			int radioButtonId = radioGroup.getCheckedRadioButtonId();
			if( radioButtonId == R.id.radio0){
				sex = "0";
			}else{
				sex = "1";
			}
			
			Spinner jobSpinner = (Spinner) getView().findViewById(R.id.job_spinner);
			// Position 15 becomes 16 and then 99; the format pads to two digits, so position 3
			// gives "04" and code 99 stays "99".
			int intJob = jobSpinner.getSelectedItemPosition() + 1;
			// 最後の項目（その他）は職業コード99
			if(intJob == 16){
				intJob = 99;
			}
			job = String.format("%1$02d" ,intJob);
			
			Spinner question1Spinner = (Spinner) getView().findViewById(R.id.question1Spinner);
			int selectedIndex1 = question1Spinner.getSelectedItemPosition();
			// Each question is checked in order, and the first blank one shows a notice and
			// returns before anything is sent.
			if(selectedIndex1 == 0){
				new AlertDialog.Builder(getActivity())
				.setTitle("お知らせ")
				.setMessage("秘密の質問1を選択してください")
				.setNeutralButton("OK", null)
				.show();
				return;
			}else{
				question1 = String.format("%d", selectedIndex1);
			}
			Spinner question2Spinner = (Spinner) getView().findViewById(R.id.question2Spinner);
			int selectedIndex2 = question2Spinner.getSelectedItemPosition();
			if(selectedIndex2 == 0){
				new AlertDialog.Builder(getActivity())
				.setTitle("お知らせ")
				.setMessage("秘密の質問2を選択してください")
				.setNeutralButton("OK", null)
				.show();
				return;
			}else{
				question2 = String.format("%d", selectedIndex2);
			}
			Spinner question3Spinner = (Spinner) getView().findViewById(R.id.question3Spinner);
			int selectedIndex3 = question3Spinner.getSelectedItemPosition();
			if(selectedIndex3 == 0){
				new AlertDialog.Builder(getActivity())
				.setTitle("お知らせ")
				.setMessage("秘密の質問3を選択してください")
				.setNeutralButton("OK", null)
				.show();
				return;
			}else{
				question3 = String.format("%d", selectedIndex3);
			}
			// Answers are sent as typed; only the question choices are validated.
			answer1 = ((EditText) getView().findViewById(R.id.answer1EditText)).getText().toString();
			answer2 = ((EditText) getView().findViewById(R.id.answer2EditText)).getText().toString();
			answer3 = ((EditText) getView().findViewById(R.id.answer3EditText)).getText().toString();

			CheckBox mailCheckBox = (CheckBox) getView().findViewById(R.id.mailCheckBox);
			if(mailCheckBox.isChecked()){
				emailValidFlg = "1";
			}else{
				emailValidFlg = "0";
			}
			
			// パスワード一致チェック
			if(password.equals(passwordConfirm)){
				// メールアドレス形式チェック
				int atMark = email.indexOf("@");
				if(atMark != -1){
					
					// Runs on the thread-pool executor; result and imageFailed carry the
					// background outcome to onPostExecute on the main thread.
					new AsyncTask<Void, Void, Void>(){
				        String result = "";
				        boolean imageFailed = false;
						@Override
				        protected void onPreExecute(){
				        	// プログレス表示
				            progressDialog = new ProgressDialog(getActivity());
				            progressDialog.setTitle("通信中");
				            progressDialog.setMessage("データ保存中・・・");
				            progressDialog.setIndeterminate(false);
				            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				            // Back may close the dialog, but the task itself keeps running and
				            // still shows its result dialog.
				            progressDialog.setCancelable(true);
				            progressDialog.setCanceledOnTouchOutside(false);
				            progressDialog.show();
				        }
				        @Override
						protected Void doInBackground(Void... params){
				        	
				        	try{
				        		// The profile is saved first; then, if a photo was picked, it is
				        		// uploaded.
				        		result = doRegist();
				        		if(bitmap != null){
				        			// Scales to 100 pixels wide and keeps the aspect ratio with
				        			// integer division: a 240x320 preview becomes 100x133.
				        			Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 100, 100 * bitmap.getHeight() / bitmap.getWidth() , false);
				        			File file = null;
				        			try{
				        				// The JPEG goes through a temporary file in app storage,
				        				// which the finally block deletes whether or not the
				        				// upload worked.
				        				file = File.createTempFile("temp", ".jpg", getActivity().getFilesDir());
					        			ByteArrayOutputStream baos = new ByteArrayOutputStream();
					        			bmp.compress(CompressFormat.JPEG, 60, baos);
					        			try (FileOutputStream fos = new FileOutputStream(file)) {
					        				fos.write(baos.toByteArray(), 0, baos.toByteArray().length);
					        			}
					        			String imageResult = doPostImage(file);
					        			// A failed upload only sets imageFailed; it changes the
					        			// completion message but not the overall result.
					        			if(imageResult == null || imageResult.length() == 0 || imageResult.equals("fail")){
					        				imageFailed = true;
					        			}
				        			}catch(Exception e){
				        				e.printStackTrace();
				        				imageFailed = true;
				        			}finally{
				        				if(file != null){
				        					file.delete();
				        				}
				        			}
				        		}
				        	}catch(Exception e){
				        		
				        	}
				        	
				        	return null;
				        }
						@Override
						protected void onPostExecute(Void params){

							// Three outcomes: failure, an address already in use, or success,
							// where anything else the server returns counts as success.
							if(result == null || result.length() == 0 || result.equals("fail")){
							 new AlertDialog.Builder(getActivity())
								.setTitle("お知らせ")
								.setMessage("登録できませんでした。再度お試しください。")
								.setNeutralButton("OK", null)
				            	.show();
				            }else if(result.equals("mailaddress-error")){
				            	new AlertDialog.Builder(getActivity())
								.setTitle("お知らせ")
								.setMessage("このメールアドレスはすでに登録されています。別のアドレスを入力してください。")
								.setNeutralButton("OK", null)
				            	.show();
				            }else{

				            	// メアドと（入力されていれば）パスワードを保存する
								SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit(); 
								editor.putString(getText(R.string.email).toString(), email);
            					String hashedPassword = "";
        	    	    		// A blank password leaves the stored hash unchanged, so the user
        	    	    		// stays logged in with the old password.
        	    	    		if(password.length() != 0){
        	    	    			try {
        	    						hashedPassword = StringUtil.hashPassword(password);
										editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
        	    					} catch (NoSuchAlgorithmException e) {
        	    						e.printStackTrace();
	    	            			}
        	    	    		}
				            	editor.commit();
				            	
				            	// 完了画面表示
				            	CompletedListener comp = new CompletedListener();
				            	
				            	new AlertDialog.Builder(getActivity())
								.setTitle("更新完了")
								.setMessage(imageFailed ? "ユーザー情報の更新は完了しましたが、画像を登録できませんでした。再度お試しください。" : "ユーザー情報の更新が完了しました。メールアドレスやパスワード変更された場合で、他のアプリで共通IDをご利用の方は、お手数ですがログインしなおしてください。")
								.setNeutralButton("OK", comp)
				            	.show();

				            } 

							// Dismissal is guarded because the dialog may already be closed or the
							// fragment detached when the task ends.
							try{
								// プログレス非表示
					            if (progressDialog != null && progressDialog.isShowing()) {
					            	progressDialog.dismiss();
					            }
					         }catch(Exception e){
					         }
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new AlertDialog.Builder(getActivity())
					.setTitle("お知らせ")
					.setMessage("メールアドレスが正しくありません。再度ご確認ください。")
					.setNeutralButton("OK", null)
					.show();
				}
				
			}else{
				new AlertDialog.Builder(getActivity())
				.setTitle("お知らせ")
				.setMessage("パスワードとパスワード(再入力)には同じ文字を入力してください。")
				.setNeutralButton("OK", null)
				.show();
			}
		}
	};
	
	/**
	 * Handles only the neutral button; it replaces this screen without adding to the back stack,
	 * so Back does not return to the saved form.
	 */
	public class CompletedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL : // 「OK」ボタンが押されたとき
	        	FragmentTransaction ft = getFragmentManager().beginTransaction();
	    		ft.replace(R.id.fragment, new TopFragment(), "TopFragment");
	        	ft.commit();
				break;
			}
		}
	}

	OnClickListener imageListener = new OnClickListener(){
		@Override
		public void onClick(View v) {

            // Restricts the system photo picker to images; the chosen item arrives in the
            // pickMedia callback.
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());

            return;
		}
	};

	OnClickListener premiumListener = new OnClickListener(){
		@Override
		public void onClick(View v){
        	
        	// Added to the back stack so that Back returns from the premium screen to this page.
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
    		JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();
        	ft.replace(R.id.fragment, joinPremiumFragment, "JoinPremiumFragment");
        	ft.addToBackStack(null);
        	ft.commit();
		}
	};

    // Registers a photo picker activity launcher in single-select mode.
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if (uri != null) {
                    // Uriを利用
                    try {
                        // The launcher is created in a field initializer because
                        // registerForActivityResult must be called before the fragment is created.
                        // This callback runs on the main thread, and a null uri means the picker
                        // was closed.
                        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
                        bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                        parcelFileDescriptor.close();
                        UrlImageView imageView = (UrlImageView) getView().findViewById(R.id.imageView);
                        int orientation;
                        // A second stream is opened for the EXIF data because the file descriptor
                        // used for decoding is already closed.
                        try (InputStream exifStream = getActivity().getContentResolver().openInputStream(uri)) {
                            ExifInterface exif = new ExifInterface(exifStream);
                            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        }
                        int rotateDegree = 0;
                        // EXIF orientation values 3, 6 and 8 mean the image is stored rotated by
                        // 180, 90 or 270 degrees; all other values, including mirrored ones, leave
                        // it unrotated.
                        switch (orientation) {
                            case 3:
                                rotateDegree = 180;
                                break;
                            case 6:
                                rotateDegree =  90;
                                break;
                            case 8:
                                rotateDegree = 270;
                                break;
                        }
                        Matrix mat = new Matrix();
                        mat.postRotate(rotateDegree);

                        // Scaling comes before rotation, so 240 is the stored width: a 1600x1200
                        // image tagged 6 becomes 240x180 and then 180x240.
                        bitmap = Bitmap.createScaledBitmap(bitmap, 240, 240 * bitmap.getHeight() / bitmap.getWidth() , false);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                        imageView.setImageBitmap(bitmap);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure the preview is not updated.
                        return;
                    }
                } else {
                    // 未選択時
                    return;
                }
            });

    /**
     * Fetches the profile JSON with the stored credentials and returns the body, or null on any
     * exception or non-200 status; it blocks, so it must run off the main thread.
     */
    public String doGet(){
		
		String result = "";
		String domain = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPageJSON.htm?";
		// パラメータ
		try{
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        	String email = prefs.getString(getText(R.string.email).toString(), "");
        	String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
			// Encodes the parameters as UTF-8 and appends them to the address, which already ends
			// in "?".
			String queryString = URLEncodedUtils.format(params, "UTF-8");
	    	HttpGet httpGet = new HttpGet(domain + queryString);
	    	// Every request carries a fixed client-name header.
	    	httpGet.setHeader("ClientName", "myojiAndroid");
	    	
	    	HttpClient client = new DefaultHttpClient();
	    	try{
				HttpResponse response = client.execute(httpGet);
				// Any status other than 200 is turned into an exception so that the catch below
				// returns null.
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
					throw new Exception("");
				}
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
	    	}finally{
	    		// Each call builds its own client, and it is shut down here after both success and
	    		// failure.
	    		client.getConnectionManager().shutdown();
	    	}
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Copies the profile JSON into a string map; the JSON keys are upper case except isPremium,
	 * and numbers become strings through toString. On a JSONException the map holds only the
	 * entries added before the failing key.
	 */
	public Map<String, String> parseJSON(String result){
		Map<String, String> data = new HashMap<String, String>();
		
		try {
			JSONObject json = new JSONObject(result);
			data.put("email", json.get("EMAIL").toString());
			data.put("nickname", json.get("NICKNAME").toString());
			data.put("age", json.get("AGE").toString());
			data.put("sex", json.get("SEX").toString());
			data.put("job", json.get("JOB").toString());
			data.put("imageFileName", json.get("IMAGEFILENAME").toString());
			data.put("userId", json.get("USERID").toString());
			data.put("isPremium", json.get("isPremium").toString());
			data.put("emailValidFlg", json.get("EMAILVALIDFLG").toString());
			data.put("question1", json.get("QUESTION1").toString());
			data.put("answer1", json.get("ANSWER1").toString());
			data.put("question2", json.get("QUESTION2").toString());
			data.put("answer2", json.get("ANSWER2").toString());
			data.put("question3", json.get("QUESTION3").toString());
			data.put("answer3", json.get("ANSWER3").toString());
		} catch (JSONException e) {
		}
		
		return data;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK){
			// Uriを取得し、Bitmapを作成
			InputStream inputStream;
			try {
				inputStream = getActivity().getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();

				ContentResolver cr = getActivity().getContentResolver();
				String[] sp = { MediaStore.Images.Media.DATA };
				Cursor c = cr.query(data.getData(), sp, null, null, null);
				// The path is taken from the first row of the query for the returned address.
				c.moveToFirst();
				UrlImageView imageView = (UrlImageView) getView().findViewById(R.id.imageView);
        		ExifInterface exif = new ExifInterface(c.getString(0));
        		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        		int rotateDegree = 0;
        		switch (orientation) {
        		case 3:
        			rotateDegree = 180;
        			break;
        		case 6:
        			rotateDegree = 90;
        			break;
        		case 8:
        			rotateDegree = 270;
        			break;
        		}
        		Matrix mat = new Matrix();
        		mat.postRotate(rotateDegree);
        		
        		// Same scaling and rotation as the photo picker callback, so both paths leave a
        		// 240-wide upright bitmap.
        		bitmap = Bitmap.createScaledBitmap(bitmap, 240, 240 * bitmap.getHeight() / bitmap.getWidth() , false);
        		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			    imageView.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Sends the form fields and the stored login to the save endpoint and returns the helper's
	 * response text, or null if anything throws; it must run off the main thread.
	 */
	public String doRegist(){

		String result = "";
		String domain = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPage.htm?";
		
		try {
			// パスワードをハッシュ値で取得
			String hashedPassword = "";
			// An empty password is sent as an empty hash.
			if(password.length() != 0){
				try {
					hashedPassword = StringUtil.hashPassword(password);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			
			// リクエストパラメータ作成
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", this.email));
			params.add(new BasicNameValuePair("nickname", this.nickname));
			params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
			params.add(new BasicNameValuePair("age", this.age));
			params.add(new BasicNameValuePair("sex", this.sex));
			params.add(new BasicNameValuePair("job", this.job));
			params.add(new BasicNameValuePair("emailValidFlg", this.emailValidFlg));
			params.add(new BasicNameValuePair("question1", this.question1));
			params.add(new BasicNameValuePair("answer1", this.answer1));
			params.add(new BasicNameValuePair("question2", this.question2));
			params.add(new BasicNameValuePair("answer2", this.answer2));
			params.add(new BasicNameValuePair("question3", this.question3));
			params.add(new BasicNameValuePair("answer3", this.answer3));

			// The stored email and hash identify the account as it was before this edit, which is
			// why the preferences are updated only after success.
			SharedPreferences prefs = this.getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	    	String originEmail = prefs.getString(getText(R.string.email).toString(), "");
	    	String originHashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
			params.add(new BasicNameValuePair("originEmail", originEmail));
			params.add(new BasicNameValuePair("originHashedPassword", originHashedPassword));
			
			NetworkUtil helper = new NetworkUtil();
			// The helper performs the request with these parameters; its response text is what
			// onPostExecute checks.
			helper.doGetHttp(domain, params);
			result = helper.getData();
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	static final int REQUEST_CODE = 1;
	
	/**
	 * Uploads the JPEG together with the imageFileName and userId kept from the last load, and
	 * returns the response text or null if anything throws.
	 */
	public String doPostImage(File file){
		String result = "";
		String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPageImage.htm";
		
		try {
			NetworkUtilPostImage helper = new NetworkUtilPostImage();
			helper.doPostHttp(url, file, imageFileName, userId);
			result = helper.getData();
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
