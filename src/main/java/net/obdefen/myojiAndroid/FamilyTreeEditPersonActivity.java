/*
 * Lets the user add a person to a family tree, or edit or delete an existing one, and posts the
 * form to the server as a multipart request. onCreate takes its inputs from the launching intent
 * or a saved bundle and fills the country, prefecture and birth-order spinners. In edit mode
 * setData then copies the selected person into the form; in new mode the form starts blank, with
 * sex possibly fixed by the caller. The Save and Delete menu items open a confirmation dialog
 * whose UpdateConfirmListener starts an AsyncTask posting to insertPerson.htm or updatePerson.htm,
 * after which SavedListener closes the screen. Portrait and crest images come from the photo
 * picker launchers or, for crests, a search screen answering through onActivityResult; they are
 * held as bitmaps with imageChanged flags and only encoded to temporary JPEG files during upload.
 * Two separate membership values gate features: the application-wide isPro flag for five extra
 * fields and the intent's isPremium for crests.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.GreToJpnDialog;
import net.obdefen.util.widget.MyProgressFragment;

public class FamilyTreeEditPersonActivity extends TemplateFamilyTreeActivity {

	static final int REQUEST_CODE = 1;
	
	String myojiKanji = "";
	/**
	 * Set by the Save menu handler while it runs and cleared on every path out of it; while set,
	 * another Save tap skips straight to the superclass handling.
	 */
	boolean submitButtonTapped = false;
	boolean confirmDialogTapped = false;
	
	/**
	 * In edit mode this is the person being edited, read by setData and by the update request for
	 * personId and the parent ids. In new mode, when it holds a personId, it is the person the new
	 * entry is added relative to, used for the title text and sent as selectedPersonId. Values are
	 * read with toString, so keys that setData reads without a null check must be present.
	 */
	Map selectedFamilyTreePerson = new HashMap();
	/**
	 * Membership value from the intent. Exactly "0" blocks crest selection in both the crest
	 * button handler and onActivityResult; any other value allows it.
	 */
	String isPremium = "0";
	int selectedUserId;
	/**
	 * Tree number; when it is non-zero both requests also send selectedUserId and treeNo, and zero
	 * leaves both parts out.
	 */
	int treeNo = 0;
	String own;
	String sex;
	/**
	 * Parent ids passed in for a new record, here and in the three fields below. Zero means none
	 * and is sent as an empty part by the insert request; the update request ignores these fields
	 * and reads the ids from selectedFamilyTreePerson instead.
	 */
	int fatherId;
	int motherId;
	int realFatherId;
	int realMotherId;
	/**
	 * Role of the new person relative to selectedFamilyTreePerson, such as father, mother,
	 * sibling, child or spouse. It picks the role word in the title text and is sent as the
	 * relation part on insert, with null turned into an empty value first.
	 */
	String relation;
	/**
	 * True when adding, false when editing; it chooses between setData and the blank form, the
	 * title, the menu resource, the endpoint and where SavedListener navigates.
	 */
	boolean newData;
	/**
	 * Cleared when the insert response contains the word abnormal, and forwarded to
	 * FamilyTreeActivity under the same name.
	 */
	boolean normalPosition = true;
	/**
	 * Image slot awaiting a result, 1 for the portrait and 3 for the crest. onActivityResult
	 * branches on it, so it has to be set before the result comes back.
	 */
	int selectedImage;

	/**
	 * Rows of country.csv, with value holding the first column and key the second.
	 * countryStringsList gets the same key strings in the same order, so a spinner position is
	 * also an index into countryList; the save requests rely on that to turn the selected position
	 * back into a value.
	 */
	ArrayList<Map<String, String>> countryList = new ArrayList<Map<String, String>>();
	ArrayList<String> countryStringsList = new ArrayList<String>();
	/**
	 * "1" when the Delete menu item opened the confirmation, "0" when Save did. The update request
	 * sends it as delFlg, and the success message and SavedListener read it to tell a delete from
	 * a save.
	 */
	String delFlg = "0";
	/**
	 * Index equals the prefecture code: position 0 is blank and positions 1 to 47 are the
	 * prefectures. setData selects the spinner with parseInt of birthPrefecture, and the requests
	 * send the position zero-padded to two digits, so 13 travels as "13" and 1 as "01".
	 */
	private String[] prefectureStrings = { "", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"};
	/**
	 * Birth-order labels: position 0 is blank, 1 to 10 are sons in order and 11 to 20 are
	 * daughters in order. The label text, not its index, is what the requests send as
	 * relationship.
	 */
	private String[] relationshipStrings = { "", "長男", "二男", "三男", "四男", "五男", "六男", "七男", "八男", "九男", "十男", "長女", "二女", "三女", "四女", "五女", "六女", "七女", "八女", "九女", "十女" };
	
	String str;
	
	/**
	 * Picked images held until upload. The imageChanged flags, not the bitmaps, decide whether a
	 * file part is added, and each flag is set only after a bitmap has been decoded, scaled and
	 * shown.
	 */
	Bitmap bitmap1 = null;
	boolean imageChanged1 = false;
	Bitmap bitmap3 = null;
	boolean imageChanged3 = false;

	/**
	 * Each save request's DefaultHttpClient is handed store.cookieStore, so the posts carry
	 * whatever cookies that store holds.
	 */
	private SerializableCookieStore store = new SerializableCookieStore();
	
	/**
	 * Shared by setData and both save tasks; each cancels whichever instance was assigned last.
	 */
	private MyProgressFragment progressDialog;

	//--------------------------------------------
//	onCreate時に呼び出し-----------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(3);
		setContentView(R.layout.familytree_edit_person);

		// A non-empty bundle means the activity is being recreated, so fields come from
		// restoreState and the intent is ignored. Otherwise each value is read from the launching
		// intent's extras, which therefore must be non-null; an absent optional key leaves the
		// field default of 0, false or null.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			str = "";
			restoreState(savedInstanceState);
		} else {
			if (getIntent().getExtras().get("selectedFamilyTreePerson") != null) {
				selectedFamilyTreePerson = (Map)getIntent().getExtras().get("selectedFamilyTreePerson");
			}
			// Read without a presence check; the crest handlers call equals on isPremium, so
			// launchers must supply it.
			isPremium = getIntent().getExtras().getString("isPremium");
			if (getIntent().getExtras().get("loginUserId") != null) {
				// loginUserId is inherited rather than declared here, and is overwritten only when
				// the extra exists.
				loginUserId = getIntent().getExtras().getInt("loginUserId");
			}
			if (getIntent().getExtras().containsKey("treeNo")) {
				treeNo = getIntent().getExtras().getInt("treeNo");
			}
			if (getIntent().getExtras().containsKey("selectedUserId")) {
				selectedUserId = getIntent().getExtras().getInt("selectedUserId");
			}
			if (getIntent().getExtras().get("own") != null) {
				own = getIntent().getExtras().getString("own");
			}
			if (getIntent().getExtras().get("sex") != null) {
				sex = getIntent().getExtras().getString("sex");
			}
			if (getIntent().getExtras().get("fatherId") != null) {
				fatherId = getIntent().getExtras().getInt("fatherId");
			}
			if (getIntent().getExtras().get("motherId") != null) {
				motherId = getIntent().getExtras().getInt("motherId");
			}
			if (getIntent().getExtras().get("realFatherId") != null) {
				realFatherId = getIntent().getExtras().getInt("realFatherId");
			}
			if (getIntent().getExtras().get("realMotherId") != null) {
				realMotherId = getIntent().getExtras().getInt("realMotherId");
			}
			if (getIntent().getExtras().get("relation") != null) {
				relation = getIntent().getExtras().getString("relation");
			}
			if (getIntent().getExtras().get("newData") != null) {
				newData = getIntent().getExtras().getBoolean("newData");
			}
		}

		// Looked up here because the new-record branch below changes the radios and hides the
		// delete boxes.
		RadioButton sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
		RadioButton sexRadio1 = (RadioButton)findViewById(R.id.sexRadio1);
		CheckBox delete1CheckBox = (CheckBox)findViewById(R.id.delete1CheckBox);
		CheckBox delete3CheckBox = (CheckBox)findViewById(R.id.delete3CheckBox);

//国設定
		{
			BufferedReader bufferReader = null;
			InputStream ins = null;
			try {
				// Each line of country.csv is split on commas. A line without a second column
				// throws and the empty catch absorbs it, which ends the read with only the
				// countries loaded so far; an asset that cannot be opened leaves both lists and
				// the spinner empty.
				ins = getResources().getAssets().open("country.csv");
				bufferReader = new BufferedReader(new InputStreamReader(ins));
				String line;
				while ((line = bufferReader.readLine()) != null) {
					String[] strings = line.split(",");
					Map<String, String> map = new HashMap<String, String>();
					map.put("value", strings[0]);
					map.put("key", strings[1]);
					countryList.add(map);
					countryStringsList.add(strings[1]);
				}
			} catch (Exception e) {

			} finally {
				// Closing happens only when the reader was created; ins is closed first, then the
				// reader that wraps it.
				if (bufferReader != null) {
					try {
						ins.close();
						bufferReader.close();
					} catch (IOException e2) {
					}
				}
			}

			Spinner spinner = (Spinner) findViewById(R.id.birthCountrySpinner);
			// The adapter gets the key strings as an array in list order, keeping spinner
			// positions aligned with countryList indices.
			ArrayAdapter<String> adaptar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryStringsList.toArray(new String[0]));
			adaptar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adaptar);
		}

		//都道府県設定
		{
			Spinner spinner = (Spinner) findViewById(R.id.birthPrefectureSpinner);
			// Spinner position doubles as the prefecture code described at prefectureStrings.
			ArrayAdapter<String> adaptar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, prefectureStrings);
			adaptar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adaptar);
		}

		//長男・二男等設定
		{
			Spinner spinner = (Spinner) findViewById(R.id.relationshipSpinner);
			// On save this spinner's label is used only when the free relationship text field is
			// empty.
			ArrayAdapter<String> adaptar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, relationshipStrings);
			adaptar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adaptar);
		}
		
		//更新
		if (!newData) {
			// Edit mode copies the selected person into the form; it runs after the three adapters
			// are set, so its setSelection calls have items to select.
			setData();
			//新規登録
		} else {
			// A new person has no stored images, so the delete boxes are hidden.
			delete1CheckBox.setVisibility(CheckBox.INVISIBLE);
			delete3CheckBox.setVisibility(CheckBox.INVISIBLE);
			// When the caller fixes the sex ("0" for the first radio, "1" for the second) it is
			// preselected and both radios are locked. With any other value or none the user picks,
			// and the save request sends "1" unless the first radio is checked.
			if (sex != null && sex.equals("0")) {
				sexRadio0.setChecked(true);
				sexRadio0.setEnabled(false);
				sexRadio1.setEnabled(false);
			} else if (sex != null && sex.equals("1")) {
				sexRadio1.setChecked(true);
				sexRadio0.setEnabled(false);
				sexRadio1.setEnabled(false);
			} else {
				sexRadio0.setEnabled(true);
				sexRadio1.setEnabled(true);
			}
		}
//タイトル変更
		if (newData && selectedFamilyTreePerson != null && selectedFamilyTreePerson.size() != 0 && selectedFamilyTreePerson.get("personId") != null) {
			// Builds the memo line from the selected person's surname and given name plus a role
			// word, e.g. surname A, given name B and relation child give ABさんの子を追加. relation is
			// dereferenced here, so a new-record launch with a selected person must pass it; an
			// unrecognised relation adds no role word.
			String str = "";
			str += (selectedFamilyTreePerson.get("myojiKanji").toString() + selectedFamilyTreePerson.get("namae").toString());
			str += "さんの";
			if (relation.equals("father")){
				str += "父親";
			}
			else if (relation.equals("realFather")){
				str += "実父";
			}
			else if (relation.equals("mother")){
				str += "母親";
			}
			else if (relation.equals("realMother")){
				str += "実母";
			}
			else if (relation.equals("sibling")){
				str += "兄弟姉妹";
			}
			else if (relation.equals("child")){
				str += "子";
			}
			else if (relation.equals("spouse")){
				str += "配偶者";
			}
			str += "を追加";
			TextView memoTextView = (TextView)findViewById(R.id.memoTextView);
			memoTextView.setVisibility(TextView.VISIBLE);
			memoTextView.setText(str);
		}

//リスナー設定
		{
//プロ用ボタン
			View.OnClickListener proListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shown only to non-Pro users, through the five pro buttons; the neutral
					// button leads to the membership screen via JoinPremiumListener.
					new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
							.setMessage("この機能はPro会員限定です。こちらよりPro会員登録をお願いいたします。")
							.setNeutralButton("Pro会員登録", new JoinPremiumListener())
							.setNegativeButton("キャンセル", null).show();
				}

			};
//画像１選択ボタン
			View.OnClickListener image1Listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						// The portrait result is handled by pickMedia1's callback, not by
						// onActivityResult, though selectedImage is still set to 1.
						selectedImage = 1;
						pickMedia1.launch(new PickVisualMediaRequest.Builder()
								.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
								.build());
				}

			};
//画像３選択ボタン
			View.OnClickListener image3Listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Crests need an isPremium other than "0"; members then choose between the
					// photo picker and the crest search screen.
					if (isPremium.equals("0")) {
						new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
								.setMessage("プレミアム・Pro会員になりますと、家紋を載せることができます。こちらよりプレミアム・Pro会員登録をお願いいたします。")
								.setNeutralButton("プレミアム・Pro会員登録", new JoinPremiumListener())
								.setNegativeButton("キャンセル", null).show();
					} else {
						new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
								.setTitle("家紋を選択")
								.setMessage("家紋をどこから選びますか？")
								.setPositiveButton("カメラロールから", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
										// This result is handled by pickMedia3's callback.
										selectedImage = 3;
										pickMedia3.launch(new PickVisualMediaRequest.Builder()
												.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
												.build());
                                    }
                                })
								.setNeutralButton("家紋検索機能から", new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          // The search screen answers through onActivityResult
                                                          // with request code 2, where the chosen crest is
                                                          // downloaded from its URL. selectedImage is set
                                                          // after the launch, which works because the result
                                                          // is only delivered later on the main thread.
                                                          Intent intent = new Intent(FamilyTreeEditPersonActivity.this, FamilyTreeKamonSearchActivity.class);
                                                          startActivityForResult(intent, 2);
                                                          selectedImage = 3;
                                                      }
                                })
								.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {}})
								.show();
					}
				}

			};
//和暦＞西暦ボタン
			findViewById(R.id.birthJpnYearButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the era-date dialog prefilled with the birth year, month and day
					// already typed. OK writes the dialog's year, month and day back into the
					// three fields as text, where the numeric check on save then applies to them.
					final GreToJpnDialog dialog = new GreToJpnDialog(FamilyTreeEditPersonActivity.this);
					dialog.setTitle("和暦入力");
					final EditText birthYearText = (EditText) findViewById(R.id.birthYearText);
					final EditText birthMonthText= (EditText) findViewById(R.id.birthMonthText);
					final EditText birthDayText = (EditText) findViewById(R.id.birthDayText);
					dialog.show();
					dialog.setDate(birthYearText.getText().toString(), birthMonthText.getText().toString(), birthDayText.getText().toString());
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							birthYearText.setText(dialog.getYear());
							birthMonthText.setText(dialog.getMonth());
							birthDayText.setText(dialog.getDay());
							dialog.dismiss();
						}
					});
				}
			});
//和暦＞西暦ボタン
			findViewById(R.id.deathJpnYearButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same dialog wiring as the birth date, bound to the three death-date fields.
					final GreToJpnDialog dialog = new GreToJpnDialog(FamilyTreeEditPersonActivity.this);
					dialog.setTitle("和暦入力");
					final EditText deathYearText = (EditText) findViewById(R.id.deathYearText);
					final EditText deathMonthText= (EditText) findViewById(R.id.deathMonthText);
					final EditText deathDayText = (EditText) findViewById(R.id.deathDayText);
					dialog.show();
					dialog.setDate(deathYearText.getText().toString(), deathMonthText.getText().toString(), deathDayText.getText().toString());
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							deathYearText.setText(dialog.getYear());
							deathMonthText.setText(dialog.getMonth());
							deathDayText.setText(dialog.getDay());
							dialog.dismiss();
						}
					});
				}
			});

			// Pro status is application-wide and separate from isPremium. Non-Pro users get the
			// five extra inputs disabled, and the pro buttons explain why; disabled fields keep
			// any value setData put in them and are still sent on save.
			MyojiAndroidApplication application = (MyojiAndroidApplication) getApplication();
			if (application.isPro.equals("1")) {
				findViewById(R.id.oldMyojiKanji2Text).setEnabled(true);
				findViewById(R.id.realRelationshipText).setEnabled(true);
				findViewById(R.id.kaimyoText).setEnabled(true);
				findViewById(R.id.diedAgeText).setEnabled(true);
				findViewById(R.id.boldCheckBox).setEnabled(true);
			} else {
				findViewById(R.id.oldMyojiKanji2Text).setEnabled(false);
				findViewById(R.id.realRelationshipText).setEnabled(false);
				findViewById(R.id.kaimyoText).setEnabled(false);
				findViewById(R.id.diedAgeText).setEnabled(false);
				findViewById(R.id.boldCheckBox).setEnabled(false);

				// The pro buttons get a listener only for non-Pro users, so for Pro users this
				// code gives them no action.
				findViewById(R.id.pro1Button).setOnClickListener(proListener);
				findViewById(R.id.pro2Button).setOnClickListener(proListener);
				findViewById(R.id.pro3Button).setOnClickListener(proListener);
				findViewById(R.id.pro4Button).setOnClickListener(proListener);
				findViewById(R.id.pro5Button).setOnClickListener(proListener);
			}
			
			((Button)findViewById(R.id.image1Button)).setOnClickListener(image1Listener);
			((Button)findViewById(R.id.image3Button)).setOnClickListener(image3Listener);
		}

		ActionBar actionBar = getActionBar();
		// Title follows newData: 人物追加 when adding, 人物編集 when editing.
		if (newData) {
			actionBar.setTitle("人物追加");
		} else {
			actionBar.setTitle("人物編集");
		}

	}
//--------------------------------------------
//onCreate時に呼び出し-----------------------------------
	
	
//--------------------------------------------
//回転等で再表示-----------------------------------
	//状態保存
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves what onCreate would otherwise read from the intent, so recreation can skip it.
		// isPremium, delFlg, the picked bitmaps and the image flags are not included, so after
		// recreation they hold their initial values.
		if(selectedFamilyTreePerson != null){
			savedInstanceState.putSerializable("selectedFamilyTreePerson", (HashMap)selectedFamilyTreePerson);
		}
		
		savedInstanceState.putInt("loginUserId", loginUserId);
		savedInstanceState.putInt("selectedUserId", selectedUserId);
		savedInstanceState.putInt("treeNo", treeNo);

		// Null strings are left out of the bundle; getString then returns null in restoreState,
		// giving the same value back.
		String ownTemp = own;
		if (ownTemp != null) {
			savedInstanceState.putString("own", ownTemp);
		}
		String sexTemp = sex;
		if (sexTemp != null) {
			savedInstanceState.putString("sex", sexTemp);
		}
		savedInstanceState.putInt("fatherId", fatherId);
		savedInstanceState.putInt("motherId", motherId);
		savedInstanceState.putInt("realFatherId", realFatherId);
		savedInstanceState.putInt("realMotherId", realMotherId);

		String relationTemp = relation;
		if (relationTemp != null) {
			savedInstanceState.putString("relation", relationTemp);
		}
		savedInstanceState.putBoolean("newData", newData);

		// super runs after the custom keys are added; it also stores the view hierarchy state that
		// later brings back typed text.
		super.onSaveInstanceState(savedInstanceState);
	}

	//状態回復
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// super restores view state, including text typed before recreation, after onCreate has
		// already run setData, so the user's edits replace the values setData loaded.
		super.onRestoreInstanceState(savedInstanceState);
		// Repeats the field restore that onCreate already did from the same bundle, so the values
		// come out identical.
		restoreState(savedInstanceState);
	}

	/** onSaveInstanceState で保存した値を戻す（onCreate と onRestoreInstanceState から） */
	private void restoreState(Bundle savedInstanceState) {
		// Mirror of onSaveInstanceState; a key that was never put comes back as 0, false or null.
		selectedFamilyTreePerson = (HashMap) savedInstanceState.getSerializable("selectedFamilyTreePerson");
		loginUserId = savedInstanceState.getInt("loginUserId");
		selectedUserId = savedInstanceState.getInt("selectedUserId");
		treeNo = savedInstanceState.getInt("treeNo");
		own = savedInstanceState.getString("own");
		sex = savedInstanceState.getString("sex");
		fatherId = savedInstanceState.getInt("fatherId");
		motherId = savedInstanceState.getInt("motherId");
		realFatherId = savedInstanceState.getInt("realFatherId");
		realMotherId = savedInstanceState.getInt("realMotherId");
		relation = savedInstanceState.getString("relation");
		newData = savedInstanceState.getBoolean("newData");
	}
//--------------------------------------------
//回転等で再表示-----------------------------------

	
	
//--------------------------------------------
//onCreate内から呼び出し-----------------------------------
//-----------------------
//人物編集データセット-----------------------------------
	void setData() {
		// Fills each edit field from selectedFamilyTreePerson. All reads sit in one try, so the
		// first missing key or unparsable number throws, every field after it stays empty, and the
		// progress dialog is still cancelled after the catch.
		progressDialog = MyProgressFragment.newInstance("データ取得中…");
		progressDialog.show(getFragmentManager(), "Tag");
		try {

			EditText myojiKanjiText = (EditText) findViewById(R.id.myojiKanjiText);
			// The placeholder 不明 shows as an empty surname; saving an empty surname sends 不明
			// again, so the round trip keeps it.
			if (selectedFamilyTreePerson.get("myojiKanji").toString().equals("不明")) {
				myojiKanjiText.setText("");
			} else {
				myojiKanjiText.setText(selectedFamilyTreePerson.get("myojiKanji").toString());
			}
			((EditText) findViewById(R.id.oldMyojiKanjiText)).setText(selectedFamilyTreePerson.get("oldMyojiKanji").toString());
			((EditText) findViewById(R.id.namaeText)).setText(selectedFamilyTreePerson.get("namae").toString());
			((EditText) findViewById(R.id.myojiYomiText)).setText(selectedFamilyTreePerson.get("myojiYomi").toString());
			((EditText) findViewById(R.id.namaeYomiText)).setText(selectedFamilyTreePerson.get("namaeYomi").toString());
			EditText birthYearText = (EditText) findViewById(R.id.birthYearText);

			RadioGroup sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
			// The group is cleared before checking so exactly one radio ends up on: "0" checks the
			// first, anything else the second.
			sexRadioGroup.clearCheck();
			RadioButton sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
			RadioButton sexRadio1 = (RadioButton)findViewById(R.id.sexRadio1);
			if (selectedFamilyTreePerson.get("sex").toString().equals("0")) {
				sexRadio0.setChecked(true);
			} else {
				sexRadio1.setChecked(true);
			}

			// A stored image name is loaded from http + serverUrl + /familyTree/uploadImages/ +
			// name. An empty or missing name shows the noimage drawable instead, and exceptions
			// while setting up the URL view are swallowed so the rest of the form still fills.
			if (selectedFamilyTreePerson.get("image1") != null && selectedFamilyTreePerson.get("image1").toString().length() != 0) {
				String url = null;
				try {
					url = getText(R.string.http).toString();
					url += getText(R.string.serverUrl).toString();
					url += "/familyTree/uploadImages/";
					url += selectedFamilyTreePerson.get("image1").toString();
					UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView1);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageUrl(url);
				} catch (Exception e) {
				}
			} else {
				ImageView imageView = (ImageView) findViewById(R.id.imageView1);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setMaxHeight(30);
				imageView.setImageResource(R.drawable.noimage);
			}
			if (selectedFamilyTreePerson.get("image3") != null && selectedFamilyTreePerson.get("image3").toString().length() != 0) {
				String url = null;
				try {
					url = getText(R.string.http).toString();
					url += getText(R.string.serverUrl).toString();
					url += "/familyTree/uploadImages/";
					url += selectedFamilyTreePerson.get("image3").toString();
					UrlImageView imageView = (UrlImageView) findViewById(R.id.imageView3);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageUrl(url);
				} catch (Exception e) {
				}
			} else {
				ImageView imageView = (ImageView) findViewById(R.id.imageView3);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setMaxHeight(30);
				imageView.setImageResource(R.drawable.noimage);
			}

			// Birth year 1 and birth month or day 0 mean not set and leave the field empty; death
			// fields are copied as stored. parseInt throws on non-numeric text, which ends the
			// fill at that point.
			if (Integer.parseInt(selectedFamilyTreePerson.get("birthYear").toString()) != 1) {
				birthYearText.setText(selectedFamilyTreePerson.get("birthYear").toString());
			}
			if (Integer.parseInt(selectedFamilyTreePerson.get("birthMonth").toString()) != 0) {
				((EditText) findViewById(R.id.birthMonthText)).setText(selectedFamilyTreePerson.get("birthMonth").toString());
			}
			if (Integer.parseInt(selectedFamilyTreePerson.get("birthDay").toString()) != 0) {
				((EditText) findViewById(R.id.birthDayText)).setText(selectedFamilyTreePerson.get("birthDay").toString());
			}
			((EditText) findViewById(R.id.deathYearText)).setText(selectedFamilyTreePerson.get("deathYear").toString());
			((EditText) findViewById(R.id.deathMonthText)).setText(selectedFamilyTreePerson.get("deathMonth").toString());
			((EditText) findViewById(R.id.deathDayText)).setText(selectedFamilyTreePerson.get("deathDay").toString());

			CheckBox deathUnknownCheckBox = (CheckBox)findViewById(R.id.deathUnknownCheckBox);
			// These checkboxes are only ever turned on here; any value other than "1" leaves them
			// as the layout created them.
			if (selectedFamilyTreePerson.get("deathUnknown").toString().equals("1")) {
				deathUnknownCheckBox.setChecked(true);
			}

			((EditText) findViewById(R.id.birthAddressText)).setText(selectedFamilyTreePerson.get("birthAddress").toString());
			CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
			if (selectedFamilyTreePerson.get("privateFlg").toString().equals("1")) {
				privateCheckBox.setChecked(true);
			}
			CheckBox adoptedCheckBox = (CheckBox)findViewById(R.id.adoptedCheckBox);
			if (selectedFamilyTreePerson.get("adoptedFlg").toString().equals("1")) {
				adoptedCheckBox.setChecked(true);
			}
			EditText jobText = (EditText) findViewById(R.id.jobText);
			// job and the Pro fields below are optional keys; null leaves the field empty instead
			// of throwing.
			if (selectedFamilyTreePerson.get("job") != null) {
				jobText.setText(selectedFamilyTreePerson.get("job").toString());
			}
			((EditText) findViewById(R.id.commentsText)).setText(selectedFamilyTreePerson.get("comments").toString());

			Spinner birthCountrySpinner = (Spinner) findViewById(R.id.birthCountrySpinner);
			// Finds the country row whose value equals birthCountry; with no match the spinner
			// stays at position 0.
			for (int i = 0; i < countryList.size(); i++) {
				if ((countryList.get(i).get("value")).equals(selectedFamilyTreePerson.get("birthCountry").toString())) {
					birthCountrySpinner.setSelection(i);
					break;
				}
			}

			Spinner birthPrefectureSpinner = (Spinner) findViewById(R.id.birthPrefectureSpinner);
			// The stored code parses straight to the spinner index, e.g. "13" selects position 13
			// and "00" the blank entry.
			birthPrefectureSpinner.setSelection(Integer.parseInt(selectedFamilyTreePerson.get("birthPrefecture").toString()));

			Spinner relationshipSpinner = (Spinner) findViewById(R.id.relationshipSpinner);
			// A label found in the list selects its spinner position, with the search starting at
			// 1 to skip the blank. Any other non-empty label leaves the spinner at 0 and goes into
			// the free text field. On save, filled free text wins over the spinner, so either form
			// comes back unchanged.
			String relationshipString = selectedFamilyTreePerson.get("relationship").toString();
			if (relationshipString.length() != 0) {
				for (int i = 1; i < (relationshipStrings).length; i++) {
					if (relationshipString.equals(relationshipStrings[i])) {
						relationshipSpinner.setSelection(i);
						break;
					}
				}
				if (relationshipSpinner.getSelectedItemPosition() == 0) {
					((EditText) findViewById(R.id.relationshipText)).setText(relationshipString);
				}

			}

			EditText oldMyojiKanji2Text = (EditText) findViewById(R.id.oldMyojiKanji2Text);
			if (selectedFamilyTreePerson.get("oldMyojiKanji2") != null) {
				oldMyojiKanji2Text.setText(selectedFamilyTreePerson.get("oldMyojiKanji2").toString());
			}
			EditText realRelationshipText = (EditText) findViewById(R.id.realRelationshipText);
			if (selectedFamilyTreePerson.get("realRelationship") != null) {
				realRelationshipText.setText(selectedFamilyTreePerson.get("realRelationship").toString());
			}
			EditText kaimyoText = (EditText) findViewById(R.id.kaimyoText);
			if (selectedFamilyTreePerson.get("kaimyo") != null) {
				kaimyoText.setText(selectedFamilyTreePerson.get("kaimyo").toString());
			}
			EditText diedAgeText = (EditText) findViewById(R.id.diedAgeText);
			if (selectedFamilyTreePerson.get("diedAge") != null) {
				diedAgeText.setText(selectedFamilyTreePerson.get("diedAge").toString());
			}
			CheckBox boldCheckBox = (CheckBox)findViewById(R.id.boldCheckBox);
			if (selectedFamilyTreePerson.get("boldFlg").toString().equals("1")) {
				boldCheckBox.setChecked(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached whether or not the fill threw.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
//人物編集データセット-----------------------------------
//-----------------------
	
	@Override
    public void onBackPressed() {
		try {
			// While adding a record with own "1", back opens TopActivity and closes this screen
			// instead of returning to the caller; otherwise the default back handling runs.
			if (newData && own.equals("1")) {
				Intent intent = new Intent(FamilyTreeEditPersonActivity.this, TopActivity.class);
				startActivity(intent);
				finish();
			} else {
				super.onBackPressed();
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
//onCreate内から呼び出し-----------------------------------
//--------------------------------------------

	
//--------------------------------------------
//ActionBar-----------------------------------
//-----------------------
//Action Barメニュー表示-----------------------------------
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Insert and update use different menu resources; onOptionsItemSelected handles
		// menu_delete and menu_save from them.
		if (newData) {
			inflater.inflate(R.menu.menu_insert, menu);
		} else {
			inflater.inflate(R.menu.menu_update, menu);
		}
		return true;
	}
//Action Barメニュー表示-----------------------------------
//-----------------------

	
//-----------------------
//Action Barメニュー選択時-----------------------------------
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_delete:
			// Delete reuses the save confirmation: delFlg "1" makes the update request delete the
			// person and changes the success message and the navigation afterwards.
			delFlg = "1";
			new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setTitle("削除").setMessage("人物を削除します").setPositiveButton("OK", new UpdateConfirmListener())
					.setNegativeButton("キャンセル", null).show();
			break;
		case R.id.menu_save:
			if (submitButtonTapped) {
				return super.onOptionsItemSelected(item);
			}
			// The values read below are not used by the request; the save task reads the views
			// again when it is created.
			submitButtonTapped = true;

			String myojiKanji = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.myojiKanjiText)).getText().toString();
			String namae = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.namaeText)).getText().toString();
			String birthYear = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.birthYearText)).getText().toString();
			String birthMonth = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.birthMonthText)).getText().toString();
			String birthDay = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.birthDayText)).getText().toString();
			String deathYear = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.deathYearText)).getText().toString();
			String deathMonth = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.deathMonthText)).getText().toString();
			String deathDay = ((EditText) FamilyTreeEditPersonActivity.this.findViewById(R.id.deathDayText)).getText().toString();
			CheckBox unknownCheckBox = (CheckBox) FamilyTreeEditPersonActivity.this.findViewById(R.id.unknownCheckBox);
			CheckBox privateCheckBox = (CheckBox) FamilyTreeEditPersonActivity.this.findViewById(R.id.privateCheckBox);

			// Each birth date part must pass StringUtil.isNumber or be empty. A failure shows the
			// half-width digits message, clears the guard and leaves the switch without any
			// confirmation.
			if ((StringUtil.isNumber(birthYear) || birthYear.length() == 0) && (StringUtil.isNumber(birthMonth) || birthMonth.length() == 0)
					&& (StringUtil.isNumber(birthDay) || birthDay.length() == 0)) {
			} else {
				new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setTitle("おしらせ").setMessage("日付は半角数字で入力してください")
						.setNeutralButton("OK", null).show();
				submitButtonTapped = false;
				break;
			}

			// Same check for the death date parts.
			if ((StringUtil.isNumber(deathYear) || deathYear.length() == 0) && (StringUtil.isNumber(deathMonth) || deathMonth.length() == 0)
					&& (StringUtil.isNumber(deathDay) || deathDay.length() == 0)) {
			} else {
				new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setTitle("おしらせ").setMessage("日付は半角数字で入力してください")
						.setNeutralButton("OK", null).show();
				submitButtonTapped = false;
				break;
			}

			// Reset here so a delete that was cancelled earlier cannot turn this save into a
			// delete.
			delFlg = "0";
			new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setTitle("入力内容を確定").setMessage("この内容で保存します").setPositiveButton("OK", new UpdateConfirmListener())
					.setNegativeButton("キャンセル", null).show();
			// The guard is cleared once the dialog is up; the request itself starts only from the
			// dialog's OK button.
			submitButtonTapped = false;

			break;

		}

		// Both handled items also end here and return the superclass result.
		return super.onOptionsItemSelected(item);
	}
//Action Barメニュー選択時-----------------------------------
//-----------------------


//--------------------------------------------
//ActionBar-----------------------------------



//--------------------------------------------
//その他メソッド-----------------------------------
//-----------------------
//リクエストコード受け取りOnActivityResult-----------------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Receives results started with startActivityForResult; the photo pickers report through
		// their own launchers instead. The branch comes from selectedImage, and only inside the
		// crest branch does request code 2 mark the crest search screen. A result other than
		// RESULT_OK changes nothing.
		Bitmap tempBitmap0;
		if (resultCode == RESULT_OK) {
			if (selectedImage == 1) {
				try {
					// Portrait path: decode the stream, read the image's ORIENTATION column, scale
					// to 240 px wide keeping proportions, then rotate by that angle. Example:
					// 1200x900 at orientation 90 scales to 240x180 (900*240/1200) and rotates to
					// 180x240. Any failure, such as a null cursor, lands in a catch and leaves
					// imageChanged1 as it was.
					InputStream in = getContentResolver().openInputStream(data.getData());
					bitmap1 = BitmapFactory.decodeStream(in);
					in.close();
					// 画像の向き調整
					ContentResolver cr = getContentResolver();
					String[] columns = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
					Cursor c = cr.query(data.getData(), columns, null, null, null);
					c.moveToFirst();
					ImageView imageView = (ImageView) findViewById(R.id.imageView1);
					int rotate = c.getInt(0);
					c.close();
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					tempBitmap0 = Bitmap.createScaledBitmap(bitmap1, 240, bitmap1.getHeight() * 240 / bitmap1.getWidth(), false);
					bitmap1 = tempBitmap0;
					// Rotation works on the scaled copy, and filter true smooths the rotated
					// pixels.
					tempBitmap0 = Bitmap.createBitmap(tempBitmap0, 0, 0, tempBitmap0.getWidth(), bitmap1.getHeight(), matrix, true);
					bitmap1 = tempBitmap0;
					tempBitmap0 = null;

					imageView.setImageBitmap(bitmap1);
					imageChanged1 = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (selectedImage == 3) {
				// The crest result is checked against isPremium again before any bitmap is taken.
				if (isPremium.equals("0")) {
					new AlertDialog.Builder(FamilyTreeEditPersonActivity.this)
							.setMessage("家紋登録はプレミアム会員のみご利用いただけます。こちらよりプレミアム会員登録をお願いいたします。")
							.setNeutralButton("プレミアム会員登録", new JoinPremiumListener())
							.setNegativeButton("キャンセル", null).show();
				} else {
					try {
						if (requestCode == 2) {
							// The search screen returns an image URL in the image extra. It is
							// fetched off the main thread and decoded as is; the 200 px resize
							// happens at upload time.
							final String imageUrl = data.getExtras().getString("image");
							new AsyncTask<Void, Void, Bitmap>() {
								@Override
								protected Bitmap doInBackground(Void... params) {
									InputStream is = null;
									try {
										is = new URL(imageUrl).openStream();
										return BitmapFactory.decodeStream(is);
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									} finally {
										if (is != null) {
											try {
												is.close();
											} catch (IOException e) {
											}
										}
									}
								}

								@Override
								protected void onPostExecute(Bitmap result) {
									// A failed download or decode returns null and leaves the
									// previous crest and imageChanged3 untouched.
									if (result == null) {
										return;
									}
									// onPostExecute runs on the main thread, so setting the view,
									// bitmap and flag here happens in step with the save task
									// reading them.
									bitmap3 = result;
									ImageView imageView = (ImageView) findViewById(R.id.imageView3);
									imageView.setImageBitmap(bitmap3);
									imageChanged3 = true;
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							// Gallery crest path, with the same steps as the portrait: decode,
							// orientation query, 240 px wide scale, rotation.
							InputStream in = getContentResolver().openInputStream(data.getData());
							bitmap3 = BitmapFactory.decodeStream(in);
							in.close();
							// 画像の向き調整
							ContentResolver cr = getContentResolver();
							String[] columns = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
							Cursor c = cr.query(data.getData(), columns, null, null, null);
							c.moveToFirst();
							ImageView imageView = (ImageView) findViewById(R.id.imageView3);
							int rotate = c.getInt(0);
							c.close();
							Matrix matrix = new Matrix();
							matrix.postRotate(rotate);
							tempBitmap0 = Bitmap.createScaledBitmap(bitmap3, 240, bitmap3.getHeight() * 240 / bitmap3.getWidth(), false);
							bitmap3 = tempBitmap0;
							tempBitmap0 = Bitmap.createBitmap(tempBitmap0, 0, 0, tempBitmap0.getWidth(), bitmap3.getHeight(), matrix, true);
							bitmap3 = tempBitmap0;
							tempBitmap0 = null;
							imageView.setImageBitmap(bitmap3);
							imageChanged3 = true;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
//リクエストコード受け取りOnActivityResult-----------------------------------
//-----------------------
    
    
//-----------------------
//保存時に確認ボタン押されたとき-----------------------------------
	public class UpdateConfirmListener implements DialogInterface.OnClickListener {
		/**
		 * Acts only on the positive button. It starts one AsyncTask that posts the form:
		 * insertPerson.htm when newData is true, updatePerson.htm otherwise, where delFlg decides
		 * between save and delete. Each task's fields are initialised when the task object is
		 * created on the main thread, so view values are captured before doInBackground runs and
		 * later edits do not reach the request.
		 */
		public void onClick(DialogInterface dialog, int which) {
			Handler handler = new Handler();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
			if (newData) { //新規登録

				new AsyncTask<Void, Void, Void>() {
					
					// Stays empty unless the server answers 200; onPostExecute treats empty as
					// failure.
					String result = "";
					EditText myojiKanjiText = (EditText)findViewById(R.id.myojiKanjiText);
					String myojiKanji = myojiKanjiText.getText().toString();
					EditText oldMyojiKanjiText = (EditText)findViewById(R.id.oldMyojiKanjiText);
					String oldMyojiKanji = oldMyojiKanjiText.getText().toString();
					EditText namaeText = (EditText)findViewById(R.id.namaeText);
					String namae = namaeText.getText().toString();
					EditText myojiYomiText = (EditText)findViewById(R.id.myojiYomiText);
					String myojiYomi = myojiYomiText.getText().toString();
					EditText namaeYomiText = (EditText)findViewById(R.id.namaeYomiText);
					String namaeYomi = namaeYomiText.getText().toString();
					RadioButton sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
					RadioGroup sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
					String sex;
					EditText birthYearText = (EditText)findViewById(R.id.birthYearText);
					String birthYear = birthYearText.getText().toString();
					EditText birthMonthText = (EditText)findViewById(R.id.birthMonthText);
					String birthMonth = birthMonthText.getText().toString();
					EditText birthDayText = (EditText)findViewById(R.id.birthDayText);
					String birthDay = birthDayText.getText().toString();
					EditText deathYearText = (EditText)findViewById(R.id.deathYearText);
					String deathYear = deathYearText.getText().toString();
					EditText deathMonthText = (EditText)findViewById(R.id.deathMonthText);
					String deathMonth = deathMonthText.getText().toString();
					EditText deathDayText = (EditText)findViewById(R.id.deathDayText);
					String deathDay = deathDayText.getText().toString();
					CheckBox deathUnknownCheckBox = (CheckBox)findViewById(R.id.deathUnknownCheckBox);
					Spinner birthCountrySpinner = (Spinner)findViewById(R.id.birthCountrySpinner);
					int birthCountryPosition = birthCountrySpinner.getSelectedItemPosition();
					Spinner birthPrefectureSpinner = (Spinner)findViewById(R.id.birthPrefectureSpinner);
					int birthPrefecturePosition = birthPrefectureSpinner.getSelectedItemPosition();
					EditText birthAddressText = (EditText)findViewById(R.id.birthAddressText);
					String birthAddress = birthAddressText.getText().toString();
					CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
					CheckBox adoptedCheckBox = (CheckBox)findViewById(R.id.adoptedCheckBox);
					EditText jobText = (EditText)findViewById(R.id.jobText);
					String job = jobText.getText().toString();
					EditText commentsText = (EditText)findViewById(R.id.commentsText);
					String comments = commentsText.getText().toString();
					CheckBox unknownCheckBox = (CheckBox)findViewById(R.id.unknownCheckBox);
					// Temporary JPEG files for the portrait and crest parts, deleted after the
					// request.
					File tempFile1 = null;
					File tempFile2 = null;
					EditText relationshipText = (EditText)findViewById(R.id.relationshipText);
					String relationship = relationshipText.getText().toString();
					Spinner relationshipSpinner = (Spinner)findViewById(R.id.relationshipSpinner);
					EditText oldMyojiKanji2Text = (EditText)findViewById(R.id.oldMyojiKanji2Text);
					String oldMyojiKanji2 = oldMyojiKanji2Text.getText().toString();
					EditText realRelationshipText = (EditText)findViewById(R.id.realRelationshipText);
					String realRelationship = realRelationshipText.getText().toString();
					EditText kaimyoText = (EditText)findViewById(R.id.kaimyoText);
					String kaimyo = kaimyoText.getText().toString();
					EditText diedAgeText = (EditText)findViewById(R.id.diedAgeText);
					String diedAge = diedAgeText.getText().toString();
					CheckBox boldCheckBox = (CheckBox)findViewById(R.id.boldCheckBox);

					@Override
					protected void onPreExecute() {
						progressDialog = MyProgressFragment.newInstance("データ保存中…");
						progressDialog.show(getFragmentManager(), "Tag");
						
						// An empty surname is sent as the placeholder 不明, matching how setData
						// shows that placeholder as blank.
						if (myojiKanji.length() == 0) {
							myojiKanji = "不明";
						}
						// relation becomes empty rather than null so it can be wrapped in a
						// StringBody.
						if (relation == null) {
							relation = "";
						}
						// Free text wins; otherwise the spinner label is used, e.g. position 11
						// gives 長女 and position 0 gives the blank first entry.
						if (relationship.length() == 0) {
							relationship = relationshipStrings[relationshipSpinner.getSelectedItemPosition()];
						}
					}

					// バックグラウンドで行う処理
					@Override
					protected Void doInBackground(Void... params) {

						try {
	                    	// Builds a multipart POST to http + serverUrl +
	                    	// /familyTree/insertPerson.htm, naming the client in the ClientName
	                    	// header and the app part, and sharing the cookie store.
	                    	String url = getText(R.string.http).toString();
	                        url += getText(R.string.serverUrl).toString();
		                    url += "/familyTree/insertPerson.htm";
		                    DefaultHttpClient httpClient = new DefaultHttpClient();
		                    HttpPost httpPost = new HttpPost(url);
							httpPost.setHeader("ClientName", "myojiAndroid");
							httpClient.setCookieStore(store.cookieStore);
		                    MultipartEntityBuilder builder=MultipartEntityBuilder.create();

		                    // Text parts are encoded as UTF-8 so Japanese names reach the server
		                    // as typed.
		                    builder.addPart("myojiKanji", new cz.msebera.android.httpclient.entity.mime.content.StringBody(myojiKanji, Charset.forName("UTF-8")));
		                    builder.addPart("oldMyojiKanji", new cz.msebera.android.httpclient.entity.mime.content.StringBody(oldMyojiKanji, Charset.forName("UTF-8")));
		                    builder.addPart("namae", new cz.msebera.android.httpclient.entity.mime.content.StringBody(namae, Charset.forName("UTF-8")));
		                    builder.addPart("myojiYomi", new cz.msebera.android.httpclient.entity.mime.content.StringBody(myojiYomi, Charset.forName("UTF-8")));
		                    builder.addPart("namaeYomi", new cz.msebera.android.httpclient.entity.mime.content.StringBody(namaeYomi, Charset.forName("UTF-8")));
		                    // sex is "0" only when the first radio is checked; no selection also
		                    // sends "1".
		                    if (sexRadio0.isChecked()) {
			                    builder.addPart("sex", new cz.msebera.android.httpclient.entity.mime.content.StringBody("0", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("sex", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    }
							// Portrait: scaled to 240 px wide again (a bitmap already 240 wide
							// keeps its size), compressed to JPEG at quality 60, written to a temp
							// file in getFilesDir and attached as inputFile1. FileBody reads the
							// file when the request executes, which is after out.close has flushed
							// it.
							if (imageChanged1) {
								Bitmap convertedBitmap = Bitmap.createScaledBitmap(bitmap1, 240, bitmap1.getHeight()*240/bitmap1.getWidth(), false);
								tempFile1 = File.createTempFile("temp", ".jpg", getFilesDir());
								ByteArrayOutputStream ostream = new ByteArrayOutputStream();
								convertedBitmap.compress(Bitmap.CompressFormat.JPEG,60,ostream);
								OutputStream out = new FileOutputStream(tempFile1);
								byte[] data1 = ostream.toByteArray();
								out.write(data1, 0, data1.length);
			                    builder.addPart("inputFile1", new cz.msebera.android.httpclient.entity.mime.content.FileBody(tempFile1));
								out.close();
								out = null;
								ostream = null;
								data1 = null;
							}
							// Crest: scaled to 200 px wide, e.g. 240x180 becomes 200x150, then
							// drawn over white on an ARGB canvas so transparent areas turn white
							// in the JPEG, which has no alpha, and attached as inputFile3.
							if (imageChanged3) {
								Bitmap convertedBitmap = Bitmap.createScaledBitmap(bitmap3, 200, bitmap3.getHeight()*200/bitmap3.getWidth(), false);
								tempFile2 = File.createTempFile("temp", ".jpg", getFilesDir());
								ByteArrayOutputStream ostream = new ByteArrayOutputStream();
								//白背景に置き換える
								Bitmap rotateBitmap = Bitmap.createBitmap(convertedBitmap.getWidth(),convertedBitmap.getHeight(),Bitmap.Config.ARGB_8888);
								Canvas tempCanvas = new Canvas(rotateBitmap);
								tempCanvas.drawColor(Color.parseColor("#ffffff"));
								tempCanvas.drawBitmap(convertedBitmap, 0, 0, null);
								rotateBitmap.compress(Bitmap.CompressFormat.JPEG,60,ostream);
								OutputStream out = new FileOutputStream(tempFile2);
								byte[] data2 = ostream.toByteArray();
								out.write(data2, 0, data2.length);
								out.close();
								out = null;
								ostream = null;
								data2 = null;
			                    builder.addPart("inputFile3", new cz.msebera.android.httpclient.entity.mime.content.FileBody(tempFile2));
							}
		                    builder.addPart("birthYear", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthYear, Charset.forName("UTF-8")));
		                    builder.addPart("birthMonth", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthMonth, Charset.forName("UTF-8")));
		                    builder.addPart("birthDay", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthDay, Charset.forName("UTF-8")));
		                    // Era fields are sent blank; dates travel only as the typed year,
		                    // month and day.
		                    builder.addPart("birthEraJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    builder.addPart("birthYearJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    builder.addPart("deathYear", new cz.msebera.android.httpclient.entity.mime.content.StringBody(deathYear, Charset.forName("UTF-8")));
		                    builder.addPart("deathMonth", new cz.msebera.android.httpclient.entity.mime.content.StringBody(deathMonth, Charset.forName("UTF-8")));
		                    builder.addPart("deathDay", new cz.msebera.android.httpclient.entity.mime.content.StringBody(deathDay, Charset.forName("UTF-8")));
		                    builder.addPart("deathEraJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    builder.addPart("deathYearJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    if (deathUnknownCheckBox.isChecked()) {
			                    builder.addPart("deathUnknown", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("deathUnknown", new cz.msebera.android.httpclient.entity.mime.content.StringBody("0", Charset.forName("UTF-8")));
		                    }
		                    // The spinner position indexes countryList, and the first CSV column
		                    // is what the server receives.
		                    Map<String, String> map = countryList.get(birthCountryPosition);
		                    String country = map.get("value");
		                    builder.addPart("birthCountry", new cz.msebera.android.httpclient.entity.mime.content.StringBody(country, Charset.forName("UTF-8")));
		                    // Prefecture position as two digits, e.g. 5 becomes "05"; this part
		                    // carries only digits and is built without a charset.
		                    builder.addPart("birthPrefecture", new cz.msebera.android.httpclient.entity.mime.content.StringBody(String.format("%1$02d", birthPrefecturePosition)));
		                    builder.addPart("birthAddress", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthAddress, Charset.forName("UTF-8")));
		                    // private and adopted are sent only when checked, so an absent part
		                    // stands for unchecked; deathUnknown and bold send 0 or 1 every time.
		                    if (privateCheckBox.isChecked()) {
			                    builder.addPart("private", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    }
		                    if (adoptedCheckBox.isChecked()) {
			                    builder.addPart("adopted", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    }
		                    builder.addPart("job", new cz.msebera.android.httpclient.entity.mime.content.StringBody(job, Charset.forName("UTF-8")));
		                    builder.addPart("comments", new cz.msebera.android.httpclient.entity.mime.content.StringBody(comments, Charset.forName("UTF-8")));
		                    // own comes from the intent or bundle and is sent as given.
		                    builder.addPart("own", new cz.msebera.android.httpclient.entity.mime.content.StringBody(own, Charset.forName("UTF-8")));
							// Zero parent ids mean none and go out as empty parts; non-zero ids
							// are sent as decimal text.
							if (fatherId == 0) {
								builder.addPart("fatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
							} else {
								builder.addPart("fatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(fatherId), Charset.forName("UTF-8")));
							}
							if (motherId == 0) {
								builder.addPart("motherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
							} else {
								builder.addPart("motherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(motherId), Charset.forName("UTF-8")));
							}
							if (realFatherId == 0) {
								builder.addPart("realFatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
							} else {
								builder.addPart("realFatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(realFatherId), Charset.forName("UTF-8")));
							}
							if (realMotherId == 0) {
								builder.addPart("realMotherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
							} else {
								builder.addPart("realMotherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(realMotherId), Charset.forName("UTF-8")));
							}
		                    // relation tells how the new person relates to selectedPersonId, which
		                    // is sent empty when there is no selected person with a personId.
		                    builder.addPart("relation", new cz.msebera.android.httpclient.entity.mime.content.StringBody(relation, Charset.forName("UTF-8")));
							builder.addPart("relationship", new cz.msebera.android.httpclient.entity.mime.content.StringBody(relationship, Charset.forName("UTF-8")));
		                    if (selectedFamilyTreePerson != null && selectedFamilyTreePerson.size() != 0 && selectedFamilyTreePerson.get("personId") != null) {
								builder.addPart("selectedPersonId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(selectedFamilyTreePerson.get("personId").toString(), Charset.forName("UTF-8")));
							} else {
								builder.addPart("selectedPersonId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
							}
		                    // Constant marker sent with every insert; the update request does not
		                    // send it.
		                    builder.addPart("newLogic", new cz.msebera.android.httpclient.entity.mime.content.StringBody("true", Charset.forName("UTF-8")));
		                    builder.addPart("oldMyojiKanji2", new cz.msebera.android.httpclient.entity.mime.content.StringBody(oldMyojiKanji2, Charset.forName("UTF-8")));
		                    builder.addPart("realRelationship", new cz.msebera.android.httpclient.entity.mime.content.StringBody(realRelationship, Charset.forName("UTF-8")));
		                    builder.addPart("kaimyo", new cz.msebera.android.httpclient.entity.mime.content.StringBody(kaimyo, Charset.forName("UTF-8")));
		                    builder.addPart("diedAge", new cz.msebera.android.httpclient.entity.mime.content.StringBody(diedAge, Charset.forName("UTF-8")));
		                    if (boldCheckBox.isChecked()) {
			                    builder.addPart("bold", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("bold", new cz.msebera.android.httpclient.entity.mime.content.StringBody("0", Charset.forName("UTF-8")));
		                    }
							// selectedUserId and treeNo are included only for a non-zero treeNo.
							if (treeNo != 0) {
			                    builder.addPart("selectedUserId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(selectedUserId), Charset.forName("UTF-8")));
			                    builder.addPart("treeNo", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(treeNo), Charset.forName("UTF-8")));
								}
		                    builder.addPart("app", new cz.msebera.android.httpclient.entity.mime.content.StringBody("myojiAndroid", Charset.forName("UTF-8")));

		                    httpPost.setEntity(builder.build());
		                    HttpResponse httpResponse = httpClient.execute(httpPost);
		                    int statusCode = httpResponse.getStatusLine().getStatusCode();

		                    // A non-200 status leaves result empty; an exception anywhere above
		                    // also skips to the temp-file cleanup with result empty.
		                    if (statusCode != HttpStatus.SC_OK) {
		                        String errorMessage = "ERROR:HttpStatus:" + statusCode;
		                    }else {
			                    result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		                    }

						} catch (Exception e) {
						}
						// Temp files are deleted whether the post succeeded or not.
						if (tempFile1 != null) {
							tempFile1.delete();
						}
						if (tempFile2 != null) {
							tempFile2.delete();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void arg) {

						// An empty result or the exact body {"result":"fail"} counts as failure,
						// with a jpg/png hint added when an image was part of the request; any
						// other body counts as success.
						if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
							String temp = "";
							if (imageChanged1 || imageChanged3) {
								temp = "画像はjpgまたはpng形式のみ使用できます。";
							}
		                    new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setMessage("保存できませんでした。しばらくお待ちいただき、再度お試しください。" + temp).setNeutralButton("OK", null).show();
						}
						else {
							// A body containing abnormal clears normalPosition, which
							// SavedListener then passes to FamilyTreeActivity.
							if (result.contains("abnormal")) {
								normalPosition = false;
							}
		                    new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setMessage("保存しました").setNeutralButton("OK", new SavedListener()).show();
						}

						// The progress fragment is dismissed after the result dialog is shown;
						// errors while cancelling it are ignored.
						try {
							if (progressDialog != null) {
								progressDialog.cancel();
							}
                        } catch (Exception e) {
                        }
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else { //更新

				// Captures the same form values as the insert task plus the two image delete
				// checkboxes; relation and this activity's parent id fields play no part in an
				// update.
				new AsyncTask<Void, Void, Void>() {
					
					String result = "";
					EditText myojiKanjiText = (EditText)findViewById(R.id.myojiKanjiText);
					String myojiKanji = myojiKanjiText.getText().toString();
					EditText oldMyojiKanjiText = (EditText)findViewById(R.id.oldMyojiKanjiText);
					String oldMyojiKanji = oldMyojiKanjiText.getText().toString();
					EditText namaeText = (EditText)findViewById(R.id.namaeText);
					String namae = namaeText.getText().toString();
					EditText myojiYomiText = (EditText)findViewById(R.id.myojiYomiText);
					String myojiYomi = myojiYomiText.getText().toString();
					EditText namaeYomiText = (EditText)findViewById(R.id.namaeYomiText);
					String namaeYomi = namaeYomiText.getText().toString();
					RadioButton sexRadio0 = (RadioButton)findViewById(R.id.sexRadio0);
					RadioGroup sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
					String sex;
					EditText birthYearText = (EditText)findViewById(R.id.birthYearText);
					String birthYear = birthYearText.getText().toString();
					EditText birthMonthText = (EditText)findViewById(R.id.birthMonthText);
					String birthMonth = birthMonthText.getText().toString();
					EditText birthDayText = (EditText)findViewById(R.id.birthDayText);
					String birthDay = birthDayText.getText().toString();
					EditText deathYearText = (EditText)findViewById(R.id.deathYearText);
					String deathYear = deathYearText.getText().toString();
					EditText deathMonthText = (EditText)findViewById(R.id.deathMonthText);
					String deathMonth = deathMonthText.getText().toString();
					EditText deathDayText = (EditText)findViewById(R.id.deathDayText);
					String deathDay = deathDayText.getText().toString();
					CheckBox deathUnknownCheckBox = (CheckBox)findViewById(R.id.deathUnknownCheckBox);
					Spinner birthCountrySpinner = (Spinner)findViewById(R.id.birthCountrySpinner);
					int birthCountryPosition = birthCountrySpinner.getSelectedItemPosition();
					Spinner birthPrefectureSpinner = (Spinner)findViewById(R.id.birthPrefectureSpinner);
					int birthPrefecturePosition = birthPrefectureSpinner.getSelectedItemPosition();
					EditText birthAddressText = (EditText)findViewById(R.id.birthAddressText);
					String birthAddress = birthAddressText.getText().toString();
					CheckBox delete1CheckBox = (CheckBox)findViewById(R.id.delete1CheckBox);
					CheckBox delete3CheckBox = (CheckBox)findViewById(R.id.delete3CheckBox);
					File tempFile1 = null;
					File tempFile2 = null;
					CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
					CheckBox adoptedCheckBox = (CheckBox)findViewById(R.id.adoptedCheckBox);
					EditText jobText = (EditText)findViewById(R.id.jobText);
					String job = jobText.getText().toString();
					EditText commentsText = (EditText)findViewById(R.id.commentsText);
					String comments = commentsText.getText().toString();
					EditText oldMyojiKanji2Text = (EditText)findViewById(R.id.oldMyojiKanji2Text);
					String oldMyojiKanji2 = oldMyojiKanji2Text.getText().toString();
					EditText realRelationshipText = (EditText)findViewById(R.id.realRelationshipText);
					String realRelationship = realRelationshipText.getText().toString();
					EditText kaimyoText = (EditText)findViewById(R.id.kaimyoText);
					String kaimyo = kaimyoText.getText().toString();
					EditText diedAgeText = (EditText)findViewById(R.id.diedAgeText);
					String diedAge = diedAgeText.getText().toString();
					CheckBox boldCheckBox = (CheckBox)findViewById(R.id.boldCheckBox);
					EditText relationshipText = (EditText)findViewById(R.id.relationshipText);
					String relationship = relationshipText.getText().toString();
					Spinner relationshipSpinner = (Spinner)findViewById(R.id.relationshipSpinner);

					@Override
					protected void onPreExecute() {
						progressDialog = MyProgressFragment.newInstance("データ保存中…");
						progressDialog.show(getFragmentManager(), "Tag");
						
						// Same surname placeholder and relationship fallback as on insert.
						if (myojiKanji.length() == 0) {
							myojiKanji = "不明";
						}
						if (relationship.length() == 0) {
							relationship = relationshipStrings[relationshipSpinner.getSelectedItemPosition()];
						}
					}

					// バックグラウンドで行う処理
					@Override
					protected Void doInBackground(Void... params) {

						try {
	                    	// Posts to http + serverUrl + /familyTree/updatePerson.htm with the
	                    	// same header, cookie store and text encoding as the insert.
	                    	String url = getText(R.string.http).toString();
	                        url += getText(R.string.serverUrl).toString();
		                    url += "/familyTree/updatePerson.htm";
		                    DefaultHttpClient httpClient = new DefaultHttpClient();
		                    HttpPost httpPost = new HttpPost(url);
							httpPost.setHeader("ClientName", "myojiAndroid");
							httpClient.setCookieStore(store.cookieStore);
		                    MultipartEntityBuilder builder=MultipartEntityBuilder.create();

		                    builder.addPart("myojiKanji", new cz.msebera.android.httpclient.entity.mime.content.StringBody(myojiKanji, Charset.forName("UTF-8")));
		                    builder.addPart("oldMyojiKanji", new cz.msebera.android.httpclient.entity.mime.content.StringBody(oldMyojiKanji, Charset.forName("UTF-8")));
		                    builder.addPart("namae", new cz.msebera.android.httpclient.entity.mime.content.StringBody(namae, Charset.forName("UTF-8")));
		                    builder.addPart("myojiYomi", new cz.msebera.android.httpclient.entity.mime.content.StringBody(myojiYomi, Charset.forName("UTF-8")));
		                    builder.addPart("namaeYomi", new cz.msebera.android.httpclient.entity.mime.content.StringBody(namaeYomi, Charset.forName("UTF-8")));
		                    if (sexRadio0.isChecked()) {
			                    builder.addPart("sex", new cz.msebera.android.httpclient.entity.mime.content.StringBody("0", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("sex", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    }
							if (imageChanged1) {
								Bitmap convertedBitmap = Bitmap.createScaledBitmap(bitmap1, 240, bitmap1.getHeight()*240/bitmap1.getWidth(), false);
								tempFile1 = File.createTempFile("temp", ".jpg", getFilesDir());
								ByteArrayOutputStream ostream = new ByteArrayOutputStream();
								convertedBitmap.compress(Bitmap.CompressFormat.JPEG,60,ostream);
								OutputStream out = new FileOutputStream(tempFile1);
								byte[] data1 = ostream.toByteArray();
								out.write(data1, 0, data1.length);
			                    // A replacement portrait goes out as inputFileUpdate1.
			                    // image1Delete is added on its own when the delete box is ticked,
			                    // so a new image and a delete flag can travel together.
			                    builder.addPart("inputFileUpdate1", new cz.msebera.android.httpclient.entity.mime.content.FileBody(tempFile1));
								out.close();
								out = null;
								ostream = null;
								data1 = null;
							}
							if (delete1CheckBox.isChecked()) {
			                    builder.addPart("image1Delete", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
							}
							// Crest replacement uses the same 200 px white-background encoding as
							// on insert, attached as inputFileUpdate3, with image3Delete handled
							// the same way as image1Delete.
							if (imageChanged3) {
								Bitmap convertedBitmap = Bitmap.createScaledBitmap(bitmap3, 200, bitmap3.getHeight()*200/bitmap3.getWidth(), false);
								tempFile2 = File.createTempFile("temp", ".jpg", getFilesDir());
								ByteArrayOutputStream ostream = new ByteArrayOutputStream();
								//白背景に置き換える
								Bitmap rotateBitmap = Bitmap.createBitmap(convertedBitmap.getWidth(),convertedBitmap.getHeight(),Bitmap.Config.ARGB_8888);
								Canvas tempCanvas = new Canvas(rotateBitmap);
								tempCanvas.drawColor(Color.parseColor("#ffffff"));
								tempCanvas.drawBitmap(convertedBitmap, 0, 0, null);
								rotateBitmap.compress(Bitmap.CompressFormat.JPEG,60,ostream);
								OutputStream out = new FileOutputStream(tempFile2);
								byte[] data2 = ostream.toByteArray();
								out.write(data2, 0, data2.length);
								out.close();
								out = null;
								ostream = null;
								data2 = null;
			                    builder.addPart("inputFileUpdate3", new cz.msebera.android.httpclient.entity.mime.content.FileBody(tempFile2));
							}
							if (delete3CheckBox.isChecked()) {
			                    builder.addPart("image3Delete", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
							}
		                    builder.addPart("birthYear", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthYear, Charset.forName("UTF-8")));
		                    builder.addPart("birthMonth", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthMonth, Charset.forName("UTF-8")));
		                    builder.addPart("birthDay", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthDay, Charset.forName("UTF-8")));
		                    builder.addPart("birthEraJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    builder.addPart("birthYearJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    builder.addPart("deathYear", new cz.msebera.android.httpclient.entity.mime.content.StringBody(deathYear, Charset.forName("UTF-8")));
		                    builder.addPart("deathMonth", new cz.msebera.android.httpclient.entity.mime.content.StringBody(deathMonth, Charset.forName("UTF-8")));
		                    builder.addPart("deathDay", new cz.msebera.android.httpclient.entity.mime.content.StringBody(deathDay, Charset.forName("UTF-8")));
		                    builder.addPart("deathEraJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    builder.addPart("deathYearJpn", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    if (deathUnknownCheckBox.isChecked()) {
			                    builder.addPart("deathUnknown", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("deathUnknown", new cz.msebera.android.httpclient.entity.mime.content.StringBody("0", Charset.forName("UTF-8")));
		                    }
		                    Map<String, String> map = countryList.get(birthCountryPosition);
		                    String country = map.get("value");
		                    builder.addPart("birthCountry", new cz.msebera.android.httpclient.entity.mime.content.StringBody(country, Charset.forName("UTF-8")));
		                    builder.addPart("birthPrefecture", new cz.msebera.android.httpclient.entity.mime.content.StringBody(String.format("%1$02d", birthPrefecturePosition)));
		                    builder.addPart("birthAddress", new cz.msebera.android.httpclient.entity.mime.content.StringBody(birthAddress, Charset.forName("UTF-8")));
		                    if (privateCheckBox.isChecked()) {
			                    builder.addPart("private", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    }
		                    if (adoptedCheckBox.isChecked()) {
			                    builder.addPart("adopted", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    }
		                    builder.addPart("job", new cz.msebera.android.httpclient.entity.mime.content.StringBody(job, Charset.forName("UTF-8")));
		                    builder.addPart("comments", new cz.msebera.android.httpclient.entity.mime.content.StringBody(comments, Charset.forName("UTF-8")));
		                    builder.addPart("oldMyojiKanji2", new cz.msebera.android.httpclient.entity.mime.content.StringBody(oldMyojiKanji2, Charset.forName("UTF-8")));
		                    builder.addPart("realRelationship", new cz.msebera.android.httpclient.entity.mime.content.StringBody(realRelationship, Charset.forName("UTF-8")));
		                    builder.addPart("kaimyo", new cz.msebera.android.httpclient.entity.mime.content.StringBody(kaimyo, Charset.forName("UTF-8")));
		                    builder.addPart("diedAge", new cz.msebera.android.httpclient.entity.mime.content.StringBody(diedAge, Charset.forName("UTF-8")));
		                    if (boldCheckBox.isChecked()) {
			                    builder.addPart("bold", new cz.msebera.android.httpclient.entity.mime.content.StringBody("1", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("bold", new cz.msebera.android.httpclient.entity.mime.content.StringBody("0", Charset.forName("UTF-8")));
		                    }
		                    // "1" when the Delete menu item led here, "0" when Save did.
		                    builder.addPart("delFlg", new cz.msebera.android.httpclient.entity.mime.content.StringBody(delFlg, Charset.forName("UTF-8")));
		                    // personId comes from the loaded person and is required; without it
		                    // the exception ends the request with an empty result, which is shown
		                    // as failure.
		                    builder.addPart("personId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(selectedFamilyTreePerson.get("personId").toString()));
		                    // Parent ids are echoed from the loaded map, and a missing key is sent
		                    // empty.
		                    if (selectedFamilyTreePerson.get("fatherId") == null) {
			                    builder.addPart("fatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("fatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(selectedFamilyTreePerson.get("fatherId").toString(), Charset.forName("UTF-8")));
							}
		                    if (selectedFamilyTreePerson.get("motherId") == null) {
			                    builder.addPart("motherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("motherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(selectedFamilyTreePerson.get("motherId").toString(), Charset.forName("UTF-8")));
							}
		                    if (selectedFamilyTreePerson.get("realFatherId") == null) {
			                    builder.addPart("realFatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("realFatherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(selectedFamilyTreePerson.get("realFatherId").toString(), Charset.forName("UTF-8")));
							}
		                    if (selectedFamilyTreePerson.get("realMotherId") == null) {
			                    builder.addPart("realMotherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody("", Charset.forName("UTF-8")));
		                    } else {
			                    builder.addPart("realMotherId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(selectedFamilyTreePerson.get("realMotherId").toString(), Charset.forName("UTF-8")));
							}
							builder.addPart("relationship", new cz.msebera.android.httpclient.entity.mime.content.StringBody(relationship, Charset.forName("UTF-8")));
							if (treeNo != 0) {
			                    builder.addPart("selectedUserId", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(selectedUserId), Charset.forName("UTF-8")));
			                    builder.addPart("treeNo", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(treeNo), Charset.forName("UTF-8")));
								}
		                    builder.addPart("app", new cz.msebera.android.httpclient.entity.mime.content.StringBody("myojiAndroid", Charset.forName("UTF-8")));

		                    httpPost.setEntity(builder.build());
		                    HttpResponse httpResponse = httpClient.execute(httpPost);
		                    int statusCode = httpResponse.getStatusLine().getStatusCode();

		                    if (statusCode != HttpStatus.SC_OK) {
		                        String errorMessage = "ERROR:HttpStatus:" + statusCode;
		                    }else {
			                    result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		                    }

						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tempFile1 != null) {
							tempFile1.delete();
						}
						if (tempFile2 != null) {
							tempFile2.delete();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void arg) {
						
						// Same failure rule and image hint as the insert task, with update
						// wording.
						if (result == null || result.length() == 0 || result.equals("{\"result\":\"fail\"}")) {
							String temp = "";
							if (imageChanged1 || imageChanged3) {
								temp = "画像はjpgまたはpng形式のみ使用できます。";
							}
		                    new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setMessage("データを更新できませんでした。しばらくお待ちいただき、再度お試しください。" + temp).setNeutralButton("OK", null).show();
						}
						else {
							// The success text and SavedListener both read delFlg to tell a delete
							// from a save.
							String dialogString = "人物を保存しました";
							if (delFlg.equals("1")) {
								dialogString = "人物を削除しました";
							}
		                    new AlertDialog.Builder(FamilyTreeEditPersonActivity.this).setMessage(dialogString).setNeutralButton("OK", new SavedListener()).show();
						}

						try {
							if (progressDialog != null) {
								progressDialog.cancel();
							}
                        } catch (Exception e) {
                        }
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			}
			confirmDialogTapped = false;
				
				
		        break;
		       }
		    }
	}
//保存時に確認ボタン押されたとき-----------------------------------
//-----------------------
	
	
//-----------------------
//更新・新規登録保存後ボタン押されたとき-----------------------------------
	public class SavedListener implements DialogInterface.OnClickListener {
		/**
		 * Acts only on the neutral button. After an insert or delete it returns to
		 * FamilyTreeActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance in the task
		 * comes forward with this intent and the screens above it are closed; it receives the user
		 * and tree ids, newData and normalPosition. After a plain edit it just finishes, going
		 * back to the screen that opened it.
		 */
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				if (delFlg.equals("1") || newData) { //新規登録もしくは削除時
					Intent intent = new Intent(FamilyTreeEditPersonActivity.this, FamilyTreeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("loginUserId", loginUserId);
					intent.putExtra("selectedUserId", selectedUserId);
					intent.putExtra("treeNo", treeNo);
					intent.putExtra("newData", newData);
					intent.putExtra("normalPosition", normalPosition);
					startActivity(intent);
				}
				// finish runs in both cases, after the startActivity above when there is one.
				FamilyTreeEditPersonActivity.this.finish();

				break;
			}
		}
	}
//更新・新規登録保存後ボタン押されたとき-----------------------------------
//-----------------------
	
	
//-----------------------
//Pro会員登録時-----------------------------------
	public class JoinPremiumListener implements DialogInterface.OnClickListener {
		/**
		 * Acts only on the neutral button, opening SetFragmentActivity with JoinPremiumFragment's
		 * class name in the fragment extra.
		 */
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				Intent intent = new Intent(FamilyTreeEditPersonActivity.this, SetFragmentActivity.class);
			    intent.putExtra("fragment", JoinPremiumFragment.class.getName());
			    startActivity(intent);
				break;
			}
		}
	}
//Pro会員登録時-----------------------------------
//-----------------------


	ActivityResultLauncher<PickVisualMediaRequest> pickMedia1 =
			registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
				// Callback is invoked after the user selects a media item or closes the
				// photo picker.
				if (uri != null) {
					// Photo picker result for the portrait. The launchers are created in field
					// initialisers because registerForActivityResult must be called before the
					// activity reaches STARTED. A null uri means the picker closed without a
					// choice. The image is read through a file descriptor and, unlike in
					// onActivityResult, gets no orientation rotation.
					ParcelFileDescriptor pfDescriptor = null;
					try{
						pfDescriptor = getContentResolver().openFileDescriptor(uri, "r");
						bitmap1 = BitmapFactory.decodeFileDescriptor(pfDescriptor.getFileDescriptor());
						pfDescriptor.close();
						ImageView imageView = (ImageView) findViewById(R.id.imageView1);
						// Example: 4000x3000 becomes 240x180. A file that fails to decode gives a
						// null bitmap, the scale call throws, and imageChanged1 keeps its old
						// value.
						bitmap1 = Bitmap.createScaledBitmap(bitmap1, 240, bitmap1.getHeight() * 240 / bitmap1.getWidth(), false);

						imageView.setImageBitmap(bitmap1);
						imageChanged1 = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});


	/**
	 * Crest counterpart of pickMedia1, storing into bitmap3 and imageView3 and setting
	 * imageChanged3. It scales to 240 px wide like the portrait; the save tasks shrink it to 200
	 * px and put it on white before encoding.
	 */
	ActivityResultLauncher<PickVisualMediaRequest> pickMedia3 =
			registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
				// Callback is invoked after the user selects a media item or closes the
				// photo picker.
				if (uri != null) {
					ParcelFileDescriptor pfDescriptor = null;
					try{
						pfDescriptor = getContentResolver().openFileDescriptor(uri, "r");
						bitmap3 = BitmapFactory.decodeFileDescriptor(pfDescriptor.getFileDescriptor());
						pfDescriptor.close();
						ImageView imageView = (ImageView) findViewById(R.id.imageView3);
						bitmap3 = Bitmap.createScaledBitmap(bitmap3, 240, bitmap3.getHeight() * 240 / bitmap3.getWidth(), false);

						imageView.setImageBitmap(bitmap3);
						imageChanged3 = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
}
