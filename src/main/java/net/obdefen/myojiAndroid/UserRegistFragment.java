/*
 * Collects a new member's form, checks it, hashes the password and sends every field to the server
 * from a background task. The click listener copies the view values into the fragment's string
 * fields. doRegist then reads those same fields off the main thread, so the fields are state
 * shared between the two. On a "success" reply, the email and hashed password go into shared
 * preferences and a completion dialog is shown. CompletedListener then swaps in the premium-join
 * screen or the top screen, depending on the isPremium argument.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

/**
 * 新規会員登録。項目は UserMyPageFragment と同じで、登録後はログインと同じくメールアドレスとパスワード（ハッシュ値）を保存する。
 */
public class UserRegistFragment extends Fragment {

	/**
	 * Argument key read in onCreate; when there are no arguments, isPremium stays false.
	 */
	private static final String ARG_PARAM1 = "isPremium";
	// 登録後にプレミアム会員登録へ進むか
	boolean isPremium = false;

	private ProgressDialog progressDialog;
	/**
	 * Form values copied on each tap of the register button and read later by doRegist on a worker
	 * thread; the question defaults of "0" mean no question chosen.
	 */
	String email = "";
	String nickname = "";
	String hashedPassword = "";
	String age = "";
	String sex = "";
	String job = "";
	String emailValidFlg = "";
	String question1 = "0";
	String answer1 = "";
	String question2 = "0";
	String answer2 = "";
	String question3 = "0";
	String answer3 = "";
	/**
	 * Spinner labels. The selected position, not the text, is turned into the code that is sent,
	 * so reordering these entries changes what the server receives.
	 */
	private String[] ageStrings = {"~9歳", "10代", "20代", "30代", "40代", "50代", "60代", "70代", "80代", "90代~"};
	private String[] jobStrings = {"会社役員・団体役員", "会社員・団体職員", "自営業", "専門職", "教職員", "派遣社員", "アルバイト・パート", "大学・大学院生", "小・中・高校生", "主婦・主夫", "無職", "医師", "弁護士・会計士等", "地方公務員", "国家公務員", "その他"};
	/**
	 * Index 0 of each question list is a blank entry that the click handler rejects, so real
	 * questions are numbered from 1.
	 */
	private String[] question1Strings = {"", "両親が出会った町の名前は？", "初めての職場での上司の名前は？",
			"子供時代を過ごした町の名前は？", "初めて遊びにいった海の名前は？", "初めて購入したアルバムの題名は？",
			"好きなスポーツチームは？", "母親の旧姓は？"};
	private String[] question2Strings = {"", "十代の頃の親友の名前は？", "初めて飼ったペットの名前は？",
			"初めて覚えた料理は？", "初めて映画館で観た映画は？", "初めて飛行機で行った場所は？",
			"小学生の時に好きだった先生の名前は？"};
	private String[] question3Strings = {"", "憧れの職業は？", "好きな絵本の題名は？",
			"初めて所有した車の名前は？", "子供の頃のニックネームは？", "学生時代に好きだった映画スターや登場人物の名前は？",
			"学生時代に好きだった歌手またはバンドの名前は？"};

	public UserRegistFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			isPremium = getArguments().getBoolean(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.user_regist, container, false);

		// Each spinner is bound to its label array here; the click handler relies on these exact
		// orders when it turns positions into codes.
		setSpinner(view, R.id.age_spinner, ageStrings);
		setSpinner(view, R.id.job_spinner, jobStrings);
		setSpinner(view, R.id.question1Spinner, question1Strings);
		setSpinner(view, R.id.question2Spinner, question2Strings);
		setSpinner(view, R.id.question3Spinner, question3Strings);

		view.findViewById(R.id.registButton).setOnClickListener(registListener);
		return view;
	}

	/**
	 * Binds an array to a spinner using the platform's simple item layout and dropdown layout.
	 */
	private void setSpinner(View view, int id, String[] strings) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) view.findViewById(id)).setAdapter(adapter);
	}

	/**
	 * One-button notice dialog used for every validation and server error on this screen.
	 */
	private void showMessage(String message) {
		new AlertDialog.Builder(getActivity())
				.setTitle("お知らせ")
				.setMessage(message)
				.setNeutralButton("OK", null)
				.show();
	}

	/**
	 * Runs the whole registration. It reads the form, then checks the three secret questions, the
	 * empty password, the confirmation match and an '@' in the email, in that order. It then
	 * hashes the password and starts the network task. A failed check shows a message and returns
	 * before anything is sent.
	 */
	OnClickListener registListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// キーボードを消す
			InputMethodManager imeManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imeManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			View view = getView();
			email = ((EditText) view.findViewById(R.id.emailText)).getText().toString();
			String password = ((EditText) view.findViewById(R.id.passwordText)).getText().toString();
			String passwordConfirm = ((EditText) view.findViewById(R.id.passwordConfirmText)).getText().toString();
			nickname = ((EditText) view.findViewById(R.id.nicknameText)).getText().toString();
			// Age code is the band position times ten: "~9歳" at position 0 gives "0", "10代" at 1
			// gives "10", "90代~" at 9 gives "90".
			age = Integer.toString(((Spinner) view.findViewById(R.id.age_spinner)).getSelectedItemPosition() * 10);
			// Only radio0 gives "0"; any other state, including no button checked, gives "1".
			if (((RadioGroup) view.findViewById(R.id.sexRadioGroup)).getCheckedRadioButtonId() == R.id.radio0) {
				sex = "0";
			} else {
				sex = "1";
			}
			// Job code is position plus one, so the first entry becomes 1; the last entry, at
			// position 15, gives 16 and is remapped to 99 below.
			int intJob = ((Spinner) view.findViewById(R.id.job_spinner)).getSelectedItemPosition() + 1;
			// 最後の項目（その他）は職業コード99
			if (intJob == 16) {
				intJob = 99;
			}
			// Zero-pads to two digits: 1 becomes "01", while 99 stays "99".
			job = String.format("%1$02d", intJob);

			int selectedIndex1 = ((Spinner) view.findViewById(R.id.question1Spinner)).getSelectedItemPosition();
			int selectedIndex2 = ((Spinner) view.findViewById(R.id.question2Spinner)).getSelectedItemPosition();
			int selectedIndex3 = ((Spinner) view.findViewById(R.id.question3Spinner)).getSelectedItemPosition();
			// Position 0 is the blank entry, so each secret question must be picked before the
			// password and email are even checked.
			if (selectedIndex1 == 0) {
				showMessage("秘密の質問1を選択してください");
				return;
			}
			if (selectedIndex2 == 0) {
				showMessage("秘密の質問2を選択してください");
				return;
			}
			if (selectedIndex3 == 0) {
				showMessage("秘密の質問3を選択してください");
				return;
			}
			// Sent as the plain decimal position, e.g. the third real question becomes "3".
			question1 = String.format("%d", selectedIndex1);
			question2 = String.format("%d", selectedIndex2);
			question3 = String.format("%d", selectedIndex3);
			answer1 = ((EditText) view.findViewById(R.id.answer1EditText)).getText().toString();
			answer2 = ((EditText) view.findViewById(R.id.answer2EditText)).getText().toString();
			answer3 = ((EditText) view.findViewById(R.id.answer3EditText)).getText().toString();
			// Mail-receive flag is sent as "1" when the box is checked, otherwise "0".
			emailValidFlg = ((CheckBox) view.findViewById(R.id.mailCheckBox)).isChecked() ? "1" : "0";

			// These checks run after the fields were already overwritten, so the fields hold the
			// new form values even when validation fails.
			if (password.length() == 0) {
				showMessage("パスワードを入力してください。");
				return;
			}
			if (!password.equals(passwordConfirm)) {
				showMessage("パスワードとパスワード(再入力)には同じ文字を入力してください。");
				return;
			}
			// メールアドレス形式チェック
			if (email.indexOf("@") == -1) {
				showMessage("メールアドレスが正しくありません。再度ご確認ください。");
				return;
			}
			try {
				// Produces the lowercase hex SHA-256 string; if hashing throws, the tap ends with
				// no message and no request.
				hashedPassword = StringUtil.hashPassword(password);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// Runs on the thread pool executor, so this task does not wait behind other AsyncTasks
			// queued on the default serial executor.
			new AsyncTask<Void, Void, Void>() {
				// Holds doRegist's reply; null means the request threw.
				String result = "";
				// 登録中に画面を離れても（回転など）ログイン情報を保存できるよう、アプリの Context を持っておく
				final Context context = getActivity().getApplicationContext();

				@Override
				protected void onPreExecute() {
					// プログレス表示
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setTitle("通信中");
					progressDialog.setMessage("登録中・・・");
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Not cancelable, so the back key cannot dismiss the progress dialog while the
					// request is in flight.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// doRegist runs here off the main thread and reads the field values set by the
					// click handler.
					result = doRegist();
					return null;
				}

				@Override
				protected void onPostExecute(Void params) {
					// Any exception from dismissing is swallowed so the result handling below
					// still runs.
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}

					// Only the exact reply "success" counts. "mailaddress-error" gets the
					// duplicate-address message, and any other reply or null gets the generic
					// retry message. Both messages are skipped when the fragment is no longer
					// attached.
					if (result == null || !result.equals("success")) {
						if (getActivity() == null) {
							return;
						}
						if (result != null && result.equals("mailaddress-error")) {
							showMessage("このメールアドレスはすでに登録されています。別のアドレスを入力してください。");
						} else {
							showMessage("登録できませんでした。再度お試しください。");
						}
						return;
					}

					// ログインと同じく、メールアドレスとパスワード（ハッシュ値）を保存する
					SharedPreferences prefs = context.getSharedPreferences(context.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					// Written through the application context captured when the task was created,
					// so the credentials are saved even if the fragment has detached; the
					// attachment check comes only after the save.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(context.getText(R.string.email).toString(), email);
					editor.putString(context.getText(R.string.hashedPassword).toString(), hashedPassword);
					editor.commit();
					if (getActivity() == null) {
						return;
					}

					// The completion dialog cannot be dismissed with back, so leaving this screen
					// goes through CompletedListener on OK.
					new AlertDialog.Builder(getActivity())
							.setTitle("登録完了")
							.setMessage(isPremium ? "会員登録が完了しました。引き続きプレミアム会費支払いを行います。" : "会員登録が完了しました。次回起動時より、メールアドレスとパスワードの入力は必要ありません。")
							.setNeutralButton("OK", new CompletedListener())
							.setCancelable(false)
							.show();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * Replaces this fragment in its own container (getId()). The premium path adds a back-stack
	 * entry so back returns here; the top-screen path replaces without one.
	 */
	public class CompletedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (isPremium) {
				ft.replace(getId(), new JoinPremiumFragment(), "JoinPremiumFragment");
				ft.addToBackStack(null);
			} else {
				ft.replace(getId(), new TopFragment(), "TopFragment");
			}
			ft.commit();
		}
	}

	/**
	 * Builds the URL from the https and serverUrl string resources plus the path, then attaches
	 * the thirteen form fields as name-value pairs. It returns whatever NetworkUtil's getData
	 * yields. Any exception becomes null, which onPostExecute treats as failure.
	 */
	public String doRegist() {
		String domain = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userRegist.htm?";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
			params.add(new BasicNameValuePair("age", age));
			params.add(new BasicNameValuePair("sex", sex));
			params.add(new BasicNameValuePair("job", job));
			params.add(new BasicNameValuePair("emailValidFlg", emailValidFlg));
			params.add(new BasicNameValuePair("question1", question1));
			params.add(new BasicNameValuePair("answer1", answer1));
			params.add(new BasicNameValuePair("question2", question2));
			params.add(new BasicNameValuePair("answer2", answer2));
			params.add(new BasicNameValuePair("question3", question3));
			params.add(new BasicNameValuePair("answer3", answer3));

			NetworkUtil helper = new NetworkUtil();
			helper.doGetHttp(domain, params);
			return helper.getData();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Reports the screen to Firebase Analytics under the class's simple name; failures are
			// only printed.
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// If the activity has no platform action bar, the resulting exception is caught and
			// printed and the title stays unchanged.
			getActivity().getActionBar().setTitle("新規会員登録");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
