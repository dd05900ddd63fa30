/*
 * Runs the screen that creates, edits or deletes one dated life event (kind, name, spouse, date,
 * image, comments, private flag) of a family-tree person, and sends it to the server as a
 * multipart form post. onCreate reads the person map, the event list, the spouse candidate lists
 * and several ids and flags from the intent extras, builds both spinners, and when the event
 * already exists fills the form from the stored event map. The save and delete handlers validate
 * the date fields, set delFlg and show a confirmation dialog whose UpdateConfirmListener starts an
 * AsyncTask posting to the insert or the update endpoint. The photo picker callback stores a
 * 240-pixel-wide bitmap and sets imageChanged, which the upload task later reads to attach a JPEG.
 * A reply other than an empty string or the exact fail JSON shows a dialog whose SavedListener
 * finishes the activity.
 */
package net.obdefen.myojiAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;
import net.obdefen.util.widget.GreToJpnDialog;
import net.obdefen.util.widget.MyProgressFragment;

public class FamilyTreeEditPersonEventActivity extends TemplateFamilyTreeActivity {

    /**
     * True when the event is being created. It chooses the insert endpoint, the insert menu and a
     * hidden delete-image checkbox, and it skips prefilling the form. It stays false unless the
     * "newData" extra is present.
     */
    boolean newData;
    /**
     * Person map supplied by the caller. Keys read here are "sex" (which decides the spouse
     * candidate list) and "personId" (sent with every request).
     */
    Map selectedFamilyTreePerson;
    /**
     * List of event maps. It is read only when editing, at position eventIndex, and it is not
     * written into the saved instance state.
     */
    ArrayList familyTreePersonEvent;
    /**
     * Each element is a Map whose values are spouse display labels and whose keys are spouse ids.
     * Spinner position k+1 stands for element k because position 0 is a blank entry.
     */
    ArrayList familyTreePersonMenCombo;
    ArrayList familyTreePersonWomenCombo;
    String myojiKanji = "";
    /**
     * Sent together with treeNo, and only when treeNo is non-zero.
     */
    int selectedUserId;
    /**
     * Sent as "branchNo" by the update request only.
     */
    int branchNo;
    /**
     * Index into familyTreePersonEvent of the event being edited. It must be in range when newData
     * is false.
     */
    int eventIndex;

    /**
     * Set while a save or delete click is being validated and cleared on every exit path,
     * including right after the confirmation dialog is shown.
     */
    boolean submitButtonTapped = false;
    boolean confirmDialogTapped = false;

    /**
     * Copied from the intent and carried through the saved instance state.
     */
    String isPremium = "0";
    int loginUserId = 0;
    /**
     * Zero means no tree id was passed; in that case neither treeNo nor selectedUserId is added to
     * the request.
     */
    int treeNo = 0;
    String savedText;
    /**
     * "0" for save and "1" for delete. Every save path resets it to "0" before confirming, so a
     * cancelled delete does not turn the next save into a delete. Only the update request sends
     * it.
     */
    String delFlg = "0";

    /**
     * Image picked by the user, already scaled to 240 pixels wide. The upload task reads it only
     * when imageChanged is true.
     */
    Bitmap bitmap = null;
    static final int REQUEST_CODE = 1;
    /**
     * Set only after a picked image has been decoded and scaled without error. It adds the image
     * file part to the request and appends an image-format hint to the failure message.
     */
    boolean imageChanged = false;

    private SerializableCookieStore store = new SerializableCookieStore();

    /**
     * Shared by both upload tasks. onPreExecute creates and shows it, and onPostExecute cancels
     * whichever instance the field holds at that time.
     */
    private MyProgressFragment progressDialog;

    /*
     * 登録ボタンクリック時の処理
     */
    View.OnClickListener editListener = new View.OnClickListener() {
        // Checks the three date fields in a fixed order: all emptiness checks first, then the
        // numeric checks. The first failure shows its notice, clears the tap guard and returns, so
        // only one message ever appears. For example, year "1990" with an empty month stops at the
        // month-required notice without looking at the day.
        @Override
        public void onClick(View view) {
            if (!submitButtonTapped) {
                submitButtonTapped = true;
                EditText eventYearText = (EditText) findViewById(R.id.eventYearText);
                String eventYear = eventYearText.getText().toString();
                EditText eventMonthText = (EditText) findViewById(R.id.eventMonthText);
                String eventMonth = eventMonthText.getText().toString();
                EditText eventDayText = (EditText) findViewById(R.id.eventDayText);
                String eventDay = eventDayText.getText().toString();
                if (eventYear.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("お知らせ")
                            .setMessage("年は必須です").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return;
                }
                if (eventMonth.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("お知らせ")
                            .setMessage("月は必須です").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return;
                }
                if (eventDay.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("お知らせ")
                            .setMessage("日は必須です").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return;
                }
                // Numeric validity is left to StringUtil.isNumber, so which inputs pass depends on
                // that helper. Year, month and day are each checked separately, each with the same
                // message.
                if (!StringUtil.isNumber(eventYear)) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("お知らせ")
                            .setMessage("年月日は半角数字で入力してください").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return;
                }
                if (!StringUtil.isNumber(eventMonth)) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("お知らせ")
                            .setMessage("年月日は半角数字で入力してください").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return;
                }
                if (!StringUtil.isNumber(eventDay)) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("お知らせ")
                            .setMessage("年月日は半角数字で入力してください").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return;
                }
                // Resets the delete flag so this save sends delFlg "0" even if a delete was
                // confirmed-and-cancelled earlier.
                delFlg = "0";
                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("入力内容を確定").setMessage("この内容で保存します")
                        .setPositiveButton("はい", new FamilyTreeEditPersonEventActivity.UpdateConfirmListener()).setNegativeButton("キャンセル", null).show();
                // show() does not block, so the guard is released at once. The request itself
                // starts only when the user presses the positive button of the dialog.
                submitButtonTapped = false;
            }
        }
    };

    /*
     * 削除ボタンクリック時の処理
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        // Delete needs no validation. It marks delFlg "1" and asks for confirmation, and the same
        // UpdateConfirmListener performs the post.
        @Override
        public void onClick(View view) {
            if (!submitButtonTapped) {
                submitButtonTapped = true;
                // Only the update task sends delFlg, so a delete reaches the server only when
                // newData is false; the insert task ignores the flag.
                delFlg = "1";
                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("削除").setMessage("人物を削除します")
                        .setPositiveButton("はい", new FamilyTreeEditPersonEventActivity.UpdateConfirmListener()).setNegativeButton("キャンセル", null).show();
                submitButtonTapped = false;
            }
        }
    };


    /*
     * Activityの生成
     * - Bundleから値取得
     * - 画面描画処理
     */
    @Override
    public void onCreate(Bundle icicle) {
        // The soft keyboard stays hidden when the screen opens, until the user taps a field.
        super.onCreate(icicle);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.familytree_edit_person_event);
        // A non-empty saved state only blanks savedText. All fields are re-read from the intent
        // below, and onRestoreInstanceState, which the framework calls after onCreate, then
        // overwrites them with the saved values.
        if(icicle!=null && !icicle.isEmpty()){
            savedText = "";
        }
        // The intent must carry extras; a null bundle would throw on the next line.
        // selectedFamilyTreePerson and both combo lists are needed further down.
        Bundle extras = getIntent().getExtras();
        selectedFamilyTreePerson = (Map) extras.get("selectedFamilyTreePerson");
        if (extras.get("familyTreePersonEvent") != null) {
            familyTreePersonEvent = (ArrayList) extras.get("familyTreePersonEvent");
        }
        isPremium = extras.getString("isPremium");
        loginUserId = extras.getInt("loginUserId");
        // Without the "treeNo" key the field stays 0, which later keeps the tree fields out of the
        // request.
        if (extras.containsKey("treeNo")) {
            treeNo = extras.getInt("treeNo");
        }
        if (extras.containsKey("selectedUserId")) {
            selectedUserId = extras.getInt("selectedUserId");
        }

        // Both lists must be non-null, because the spouse spinner loop and the upload task call
        // size() and get() on them.
        familyTreePersonMenCombo = (ArrayList)extras.get("familyTreePersonMenCombo");
        familyTreePersonWomenCombo = (ArrayList)extras.get("familyTreePersonWomenCombo");

        // A non-null get() here means the key exists, so getInt reads a real value; absent keys
        // leave the field at 0 or false.
        if (extras.get("branchNo") != null) {
            branchNo = extras.getInt("branchNo");
        }
        if (extras.get("eventIndex") != null) {
            eventIndex = extras.getInt("eventIndex");
        }
        if(extras.get("newData") != null){
            newData = extras.getBoolean("newData");
        }

        //スピナーの設定
        Spinner eventKindSpinner = (Spinner) findViewById(R.id.eventKindSpinner);
        // Fills the event kind spinner from eventStrings, whose seven labels sit at positions 0 to
        // 6. Those positions map to the server codes 01 to 06 and then 99, so the order of that
        // array must match both the prefill mapping and the upload mapping.
        ArrayAdapter<String> adapter
                = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, eventStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventKindSpinner.setAdapter(adapter);

        // The spouse spinner offers only candidates of the other sex, taken from the combo lists
        // passed in.
        Spinner spouseSpinner = (Spinner) findViewById(R.id.spouseSpinner);
        //スピナーの設定
        if (selectedFamilyTreePerson.get("sex").equals("0")) {
            // For sex "0" the women list is used; any other value uses the men list.
            ArrayList<String> wspos = new ArrayList<>();
            // The blank first entry means "no spouse". It shifts every candidate up by one, which
            // is why prefill uses k+1 and upload uses spousePosition-1.
            wspos.add(" ");
            for (int i = 0; i < familyTreePersonWomenCombo.size(); i++) {
                Map map = (Map) familyTreePersonWomenCombo.get(i);
                // Every value of each map is added. The one-to-one match between spinner positions
                // and list elements therefore holds only while each map has exactly one entry.
                for (Object moji : map.values()) {
                    wspos.add((moji).toString());
                }
            }
            String spos[] = wspos.toArray(new String[0]);
            ArrayAdapter<String> adapter1
                    = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spos);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spouseSpinner.setAdapter(adapter1);
        } else {
            ArrayList<String> mspos = new ArrayList<>();
            mspos.add(" ");
            for (int i = 0; i < familyTreePersonMenCombo.size(); i++) {
                Map map = (Map) familyTreePersonMenCombo.get(i);
                for (Object moji : map.values()) {
                    mspos.add((moji).toString());
                }
            }
            String spos[] = mspos.toArray(new String[0]);
            ArrayAdapter<String> adapter1
                    = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spos);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spouseSpinner.setAdapter(adapter1);
        }

        if(!newData){
            // Editing an existing event: the stored map at eventIndex supplies every field. Keys
            // read with toString() must be present, or the call throws.
            Map eventData = (Map) familyTreePersonEvent.get(eventIndex);
            // Maps the stored kind code back to a spinner position, for example "05" to 4 and "99"
            // to 6. Any unknown code leaves the spinner at position 0.
            if(eventData.get("eventKind").toString().equals("01")){
                eventKindSpinner.setSelection(0);
            }else if(eventData.get("eventKind").toString().equals("02")){
                eventKindSpinner.setSelection(1);
            }else if(eventData.get("eventKind").toString().equals("03")){
                eventKindSpinner.setSelection(2);
            }else if(eventData.get("eventKind").toString().equals("04")){
                eventKindSpinner.setSelection(3);
            }else if(eventData.get("eventKind").toString().equals("05")){
                eventKindSpinner.setSelection(4);
            }else if(eventData.get("eventKind").toString().equals("06")){
                eventKindSpinner.setSelection(5);
            }else if(eventData.get("eventKind").toString().equals("99")){
                eventKindSpinner.setSelection(6);
            }
            EditText eventNameText = (EditText)findViewById(R.id.eventNameText);
            eventNameText.setText(eventData.get("eventName").toString());
            // Pre-selects the spouse only when a non-empty spouseId is stored. It scans the
            // matching combo list for a map whose key equals that id; if the id sits in the third
            // map (k = 2), position 3 is selected, and a later match would override an earlier
            // one.
            if(eventData.get("spouseId") != null && eventData.get("spouseId").toString().length() != 0 ){
                if(selectedFamilyTreePerson.get("sex").equals("0")){
                    for(int k=0; k<familyTreePersonWomenCombo.size(); k++){
                        Map map = (Map) familyTreePersonWomenCombo.get(k);
                        Set keyset = map.keySet();
                        if(keyset.contains(eventData.get("spouseId").toString())){
                            spouseSpinner.setSelection(k+1);
                        }
                    }
                }else{
                    for(int k=0; k<familyTreePersonMenCombo.size(); k++){
                        Map map = (Map) familyTreePersonMenCombo.get(k);
                        Set keyset = map.keySet();
                        if(keyset.contains(eventData.get("spouseId").toString())){
                            spouseSpinner.setSelection(k+1);
                        }
                    }
                }
            }
            EditText eventYearText = (EditText)findViewById(R.id.eventYearText);
            // The date fields are filled with the stored strings as they are, so the values go
            // straight back through the same validation on save.
            eventYearText.setText(eventData.get("eventYear").toString());
            EditText eventMonthText = (EditText)findViewById(R.id.eventMonthText);
            eventMonthText.setText(eventData.get("eventMonth").toString());
            EditText eventDayText = (EditText)findViewById(R.id.eventDayText);
            eventDayText.setText(eventData.get("eventDay").toString());
            if (eventData.get("image1") != null && eventData.get("image1").toString().length() != 0) {
                try {
                    // 画像表示
                    String raw_url;
                    // The stored image name is appended to the server base URL built from string
                    // resources. Any exception while loading is swallowed, leaving the view
                    // unchanged.
                    raw_url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/";
                    String image_url= raw_url  + eventData.get("image1").toString();
                    UrlImageView urlImageView	= (UrlImageView)findViewById(R.id.event1ImageView);
                    urlImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    urlImageView.setImageUrl(image_url);

                } catch (Exception e) {
                }
            } else {
                // With no stored image, a placeholder drawable is shown instead.
                ImageView imageView = (ImageView)findViewById(R.id.event1ImageView);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setMaxHeight(30);
                imageView.setImageResource(R.drawable.noimage);
            }
            EditText commentsText = (EditText)findViewById(R.id.commentsText);
            commentsText.setText(eventData.get("comments").toString());
            CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
            // Only "1" checks the box; any other value leaves the checkbox as the layout defines
            // it.
            if (eventData.get("privateFlg").toString().equals("1")){
                privateCheckBox.setChecked(true);
            }
        }

//画像選択ボタンの設定
        Button btn = findViewById(R.id.image1Button);
        // Opens the system photo picker through pickMedia.
        btn.setOnClickListener(imageListener);
        // Opens a Japanese-era date dialog seeded with the current year, month and day text.
        // setDate is called after show(), and the OK button copies the dialog's values back into
        // the three fields before dismissing it. Cancelling changes nothing.
        final View.OnClickListener yearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final GreToJpnDialog greToJpnDialog = new GreToJpnDialog(FamilyTreeEditPersonEventActivity.this);
                greToJpnDialog.setTitle("和暦入力");
                final EditText eventYearText = (EditText)findViewById(R.id.eventYearText);
                final EditText eventMonthText = (EditText)findViewById(R.id.eventMonthText);
                final EditText eventDayText = (EditText)findViewById(R.id.eventDayText);
                greToJpnDialog.show();
                greToJpnDialog.setDate(eventYearText.getText().toString(),eventMonthText.getText().toString(),eventDayText.getText().toString());

                // The OK button is looked up inside the dialog's own view tree, which is populated
                // once the dialog has been shown.
                greToJpnDialog.findViewById(R.id.okButton).setOnClickListener(new
                                                                                      View.OnClickListener() {
                                                                                          @Override
                                                                                          public void onClick(View view) {
                                                                                              eventYearText.setText(greToJpnDialog.getYear());
                                                                                              eventMonthText.setText(greToJpnDialog.getMonth());
                                                                                              eventDayText.setText(greToJpnDialog.getDay());
                                                                                              greToJpnDialog.dismiss();
                                                                                          }
                                                                                      });
            }
        };
        final View yearBtn = findViewById(R.id.eventJpnYearButton);
        yearBtn.setOnClickListener(yearListener);

        //新規登録時は画像削除チェックを非表示
        if (newData){
            // New events have no stored image to remove. The checkbox is hidden but still takes
            // its space, and the insert task never reads it.
            CheckBox deleteCheckBox = (CheckBox)findViewById(R.id.deleteCheckBox);
            deleteCheckBox.setVisibility(View.INVISIBLE);
        }
        // Uses the framework action bar; if the theme provides none, this call throws.
        this.getActionBar().setTitle("イベント");

    }

    /*
    * Activity終了時にBundleに設定
	*/
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the same values that onCreate reads from the intent, except the event list. The
        // cast requires selectedFamilyTreePerson to actually be a HashMap.
        if(selectedFamilyTreePerson!=null){
            savedInstanceState.putSerializable("selectedFamilyTreePerson", (HashMap) selectedFamilyTreePerson);
        }
        if(isPremium!=null){
            savedInstanceState.putString("isPremium", isPremium);
        }
        savedInstanceState.putInt("loginUserId", loginUserId);
        savedInstanceState.putInt("selectedUserId", selectedUserId);
        savedInstanceState.putInt("treeNo", treeNo);
        if(familyTreePersonMenCombo!=null){
            savedInstanceState.putSerializable("familyTreePersonMenCombo", familyTreePersonMenCombo);
        }
        if(familyTreePersonWomenCombo!=null){
            savedInstanceState.putSerializable("familyTreePersonWomenCombo", familyTreePersonWomenCombo);
        }
        savedInstanceState.putInt("branchNo", branchNo);
        savedInstanceState.putInt("eventIndex", eventIndex);
        savedInstanceState.putBoolean("newData",newData);
        super.onSaveInstanceState(savedInstanceState);
    }

    /*
	 * Activity再開時にBundleから戻す
	 */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState){
        // Runs after onCreate, so these values replace the ones just read from the intent. Missing
        // keys come back as null, 0 or false.
        super.onRestoreInstanceState(savedInstanceState);
        selectedFamilyTreePerson = (HashMap) savedInstanceState.getSerializable("selectedFamilyTreePerson");
        isPremium = (String)savedInstanceState.getString("isPremium");
        loginUserId = savedInstanceState.getInt("loginUserId");
        selectedUserId = savedInstanceState.getInt("selectedUserId");
        treeNo = savedInstanceState.getInt("treeNo");
        familyTreePersonMenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonMenCombo");
        familyTreePersonWomenCombo = (ArrayList)savedInstanceState.getSerializable("familyTreePersonWomenCombo");
        branchNo = savedInstanceState.getInt("branchNo");
        eventIndex = savedInstanceState.getInt("eventIndex");
        newData = savedInstanceState.getBoolean("newData");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // New events get the insert menu; existing ones get the update menu, which holds the
        // delete item handled below.
        MenuInflater inflater = getMenuInflater();
        if (newData) {
            inflater.inflate(R.menu.menu_insert, menu);
        } else {
            inflater.inflate(R.menu.menu_update, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu path mirroring the two button listeners. Delete confirms at once, without the tap
        // guard; save validates first.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_delete) {
            delFlg = "1";
            new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this)
                    .setTitle("削除")
                    .setMessage("イベントを削除します")
                    .setPositiveButton("はい", new FamilyTreeEditPersonEventActivity.UpdateConfirmListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
        } else if (itemId == R.id.menu_save) {
            // Same validation as the save button, but emptiness shares one date-required message
            // and the three numeric checks are combined into one condition. Each failure still
            // returns the superclass result after clearing the guard.
            if (!submitButtonTapped) {
                submitButtonTapped = true;
                EditText eventYearText = (EditText) findViewById(R.id.eventYearText);
                String eventYear = eventYearText.getText().toString();
                EditText eventMonthText = (EditText) findViewById(R.id.eventMonthText);
                String eventMonth = eventMonthText.getText().toString();
                EditText eventDayText = (EditText) findViewById(R.id.eventDayText);
                String eventDay = eventDayText.getText().toString();
                if (eventYear.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("おしらせ")
                            .setMessage("日付は必須です").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return super.onOptionsItemSelected(item);
                }
                if (eventMonth.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("おしらせ")
                            .setMessage("日付は必須です").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return super.onOptionsItemSelected(item);
                }
                if (eventDay.length() == 0) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("おしらせ")
                            .setMessage("日付は必須です").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return super.onOptionsItemSelected(item);
                }
                if (!(StringUtil.isNumber(eventYear) && StringUtil.isNumber(eventMonth) && StringUtil.isNumber(eventDay))) {
                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("おしらせ")
                            .setMessage("日付は半角数字で入力してください").setNeutralButton("OK", null).show();
                    submitButtonTapped = false;
                    return super.onOptionsItemSelected(item);
                }
                // Clears any delete flag left by a cancelled delete before the save confirmation.
                delFlg = "0";
                new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setTitle("入力内容を確定").setMessage("この内容で保存します")
                        .setPositiveButton("OK", new FamilyTreeEditPersonEventActivity.UpdateConfirmListener()).setNegativeButton("キャンセル", null).show();
                submitButtonTapped = false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /*
     * スピナーの値設定
     */
    private String[] eventStrings = {"入学", "卒業", "就職", "退職", "結婚", "離婚", "その他"};

    /*
     * 更新ボタンクリック時の処理
     */
    public class UpdateConfirmListener implements  DialogInterface.OnClickListener {
        /**
         * Only the positive button does anything. The negative buttons of the confirmation dialogs
         * pass a null listener, so they never reach this code. newData chooses between the insert
         * task and the update task, and either is run on the thread-pool executor so it does not
         * queue behind other tasks.
         */
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // OKの時
                case DialogInterface.BUTTON_POSITIVE:
                    if (newData) {
                        // The field initializers of this anonymous task run when it is
                        // constructed, on the UI thread. Every form value is captured there,
                        // before doInBackground reads them off the UI thread, so the views are
                        // never touched from the background.
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {

                            Spinner eventKindSpinner = (Spinner)findViewById(R.id.eventKindSpinner);
                            int eventKindPosition = eventKindSpinner.getSelectedItemPosition();
                            EditText eventNameText = (EditText) findViewById(R.id.eventNameText);
                            String eventName = eventNameText.getText().toString();
                            Spinner spouseSpinner = (Spinner)findViewById(R.id.spouseSpinner);
                            int spousePosition = spouseSpinner.getSelectedItemPosition();
                            EditText eventYearText = (EditText)findViewById(R.id.eventYearText);
                            String eventYear = eventYearText.getText().toString();
                            EditText eventMonthText = (EditText)findViewById(R.id.eventMonthText);
                            String eventMonth = eventMonthText.getText().toString();
                            EditText eventDayText = (EditText)findViewById(R.id.eventDayText);
                            String eventDay = eventDayText.getText().toString();
                            CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
                            EditText commentsText = (EditText)findViewById(R.id.commentsText);
                            String comments = commentsText.getText().toString();
                            String result = "";
                            String spouseId = "";
                            File file = null;

                            // Shows a modal progress fragment before the background post starts;
                            // onPostExecute cancels it.
                            @SuppressWarnings("unchecked")
                            //画面表示前処理
                            protected void onPreExecute () {
                                // プログレスダイアログ実装
                                progressDialog =
                                        MyProgressFragment.newInstance("データ保存中…");
                                progressDialog.show(getFragmentManager(), "Tag");
                            }

                            // Builds and sends the insert request. Every exception is swallowed,
                            // which leaves result as "" so onPostExecute reports failure.
                            @SuppressWarnings("unchecked")
                            @Override
                            protected Void doInBackground (Void...params){
                                // 非同期で処理の実行
                                try {
                                    // URL作成
                                    String urlStr = "";
                                    // The endpoint is built from the protocol and server string
                                    // resources plus the insert path.
                                    urlStr = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/insertPersonEvent.htm";
                                    // http通信
                                    DefaultHttpClient client = null;
                                    HttpPost post = null;
                                    HttpResponse response = null;
                                    client = new DefaultHttpClient();
                                    post = new HttpPost(urlStr);
                                    post.setHeader("ClientName", "myojiAndroid");
                                    // Uses the static cookie store shared across the app, so the
                                    // request carries the logged-in session cookies.
                                    client.setCookieStore(SerializableCookieStore.cookieStore);
                                    MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
                                    //イベント種別取得
                                    if(eventKindPosition == 0){
                                        // Spinner position to kind code: 0 to 5 become "01" to
                                        // "06", and any other position, including 6, becomes "99".
                                        reqEntity.addPart("eventKind", new StringBody("01",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 1){
                                        reqEntity.addPart("eventKind", new StringBody("02",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 2){
                                        reqEntity.addPart("eventKind", new StringBody("03",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 3){
                                        reqEntity.addPart("eventKind", new StringBody("04",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 4){
                                        reqEntity.addPart("eventKind", new StringBody("05",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 5){
                                        reqEntity.addPart("eventKind", new StringBody("06",Charset.forName("UTF-8")));
                                    }else{
                                        reqEntity.addPart("eventKind", new StringBody("99",Charset.forName("UTF-8")));
                                    }
                                    reqEntity.addPart("eventName", new StringBody(eventName,Charset.forName("UTF-8")));
                                    // A spouse id is resolved only for positions 4 and 5, the
                                    // labels 結婚 and 離婚. For any other kind the "spouse" part is
                                    // still sent, as an empty string.
                                    if(eventKindPosition == 4 || eventKindPosition == 5){
                                        if(spousePosition == 0){
                                            spouseId = "";
                                        }else{
                                            if(selectedFamilyTreePerson.get("sex").toString().equals("1")){
                                                // spousePosition-1 undoes the blank first entry. The
                                                // loop keeps the last key of that map, which is the
                                                // spouse id when the map holds one entry. For
                                                // example, position 2 reads combo element 1 and
                                                // sends its key.
                                                Map map = (Map) familyTreePersonMenCombo.get(spousePosition-1);
                                                Iterator iterator = map.keySet().iterator();
                                                while(iterator.hasNext()){
                                                    spouseId = iterator.next().toString();
                                                }
                                            }else{
                                                Map map = (Map) familyTreePersonWomenCombo.get(spousePosition-1);
                                                Iterator iterator = map.keySet().iterator();
                                                while(iterator.hasNext()){
                                                    spouseId = iterator.next().toString();
                                                }
                                            }
                                        }
                                    }
                                    reqEntity.addPart("spouse", new StringBody(spouseId,Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventYear", new StringBody(eventYear,Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventMonth", new StringBody(eventMonth,Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventDay", new StringBody(eventDay,Charset.forName("UTF-8")));
                                    // Both Japanese-era parts are always sent empty; the dialog
                                    // writes Gregorian values into the date fields.
                                    reqEntity.addPart("eventEraJpn", new StringBody("",Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventYearJpn", new StringBody("",Charset.forName("UTF-8")));
                                    // The picked bitmap is rescaled to 240 wide with height =
                                    // height * 240 / width using integer division; 1200x900 gives
                                    // 240x180. It is written as JPEG at quality 60 to a temp file
                                    // in the app files directory, and that file is attached as the
                                    // image part.
                                    if (imageChanged) {
                                        //画像参照
                                        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 240, bitmap.getHeight() * 240 / bitmap.getWidth(), false);
                                        file = File.createTempFile("temp", ".jpg", getFilesDir());
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        bitmap2.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                                        FileOutputStream outputStream = new FileOutputStream(file);
                                        outputStream.write(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
                                        reqEntity.addPart("inputFileEvent1", new FileBody(file));
                                    }
                                    // The "private" part is added only when checked; otherwise the
                                    // form has no such field at all.
                                    if (privateCheckBox.isChecked()) {
                                        reqEntity.addPart("private", new StringBody("1",Charset.forName("UTF-8")));
                                    }
                                    reqEntity.addPart("comments", new StringBody(comments,Charset.forName("UTF-8")));
                                    reqEntity.addPart("personId", new StringBody(selectedFamilyTreePerson.get("personId").toString(),Charset.forName("UTF-8")));
                                    reqEntity.addPart("sex", new StringBody(selectedFamilyTreePerson.get("sex").toString(),Charset.forName("UTF-8")));
                                    // Tree context is sent only for a non-zero treeNo. The insert
                                    // request carries no branchNo or delFlg.
                                    if (treeNo != 0) {
                                        reqEntity.addPart("selectedUserId", new StringBody(Integer.toString(selectedUserId),Charset.forName("UTF-8")));
                                        reqEntity.addPart("treeNo", new StringBody(Integer.toString(treeNo),Charset.forName("UTF-8")));
                                    }
                                    post.setEntity(reqEntity.build());
                                    response = client.execute(post);

                                    // Status取得
                                    final int status = response.getStatusLine().getStatusCode();
                                    // A non-200 status leaves result at "", so onPostExecute shows
                                    // the failure dialog.
                                    if (status != HttpStatus.SC_OK) {
                                        String errorMsg = "ERROR:HttpStatus:" + status;
                                    } else {
                                        result = EntityUtils.toString(response.getEntity(), "UTF-8");
                                    }
                                } catch (Exception e) {}
                                // Sits outside the try block, so the temp image file is deleted
                                // whether the request succeeded or threw.
                                if (file != null) {
                                    file.delete();
                                }
                                return null;
                            }
                            //表示処理
                            @SuppressWarnings("unchecked")
                            @Override
                            protected void onPostExecute (Void tmp){
                                // Success means a non-empty body that is not exactly
                                // {"result":"fail"}. For example, {"result":"ok"} succeeds, while
                                // "" (after an exception or a non-200 status) fails.
                                if (result != null && result.length() != 0 && result.equals("{\"result\":\"fail\"}") == false) {
                                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setMessage("保存しました")
                                            .setNeutralButton("OK", new FamilyTreeEditPersonEventActivity.SavedListener()).show();
                                } else {
                                    String imageErrorMsg = "";
                                    // The image-format hint is added whenever an image was picked
                                    // in this session, whatever the actual cause of the failure.
                                    if (imageChanged) {
                                        imageErrorMsg = "画像はjpgまたはpng形式のみ使用できます。";
                                    }
                                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setMessage("保存できませんでした。しばらくお待ちいただき、再度お試しください。" + imageErrorMsg).setNeutralButton("OK", null).show();
                                }
                                // Errors while cancelling the progress fragment are ignored, so
                                // the result dialog above still stands.
                                try{
                                    if(progressDialog != null){
                                        progressDialog.cancel();
                                    }
                                }catch(Exception e){}
                            }
                        };

                        // タスク実行
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Update task. It matches the insert task except for the endpoint, the
                        // image part name, and the extra delete-image, branchNo and delFlg parts.
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {

                            Spinner eventKindSpinner = (Spinner)findViewById(R.id.eventKindSpinner);
                            int eventKindPosition = eventKindSpinner.getSelectedItemPosition();
                            EditText eventNameText = (EditText) findViewById(R.id.eventNameText);
                            String eventName = eventNameText.getText().toString();
                            Spinner spouseSpinner = (Spinner)findViewById(R.id.spouseSpinner);
                            int spousePosition = spouseSpinner.getSelectedItemPosition();
                            EditText eventYearText = (EditText)findViewById(R.id.eventYearText);
                            String eventYear = eventYearText.getText().toString();
                            EditText eventMonthText = (EditText)findViewById(R.id.eventMonthText);
                            String eventMonth = eventMonthText.getText().toString();
                            EditText eventDayText = (EditText)findViewById(R.id.eventDayText);
                            String eventDay = eventDayText.getText().toString();
                            CheckBox privateCheckBox = (CheckBox)findViewById(R.id.privateCheckBox);
                            // Captured only in this branch, because the delete-image checkbox is
                            // hidden for new events.
                            CheckBox deleteCheckBox = (CheckBox)findViewById(R.id.deleteCheckBox);
                            EditText commentsText = (EditText)findViewById(R.id.commentsText);
                            String comments = commentsText.getText().toString();
                            String result = "";
                            String spouseId = "";
                            File file = null;

                            @SuppressWarnings("unchecked")
                            //画面表示前処理
                            protected void onPreExecute () {
                                // プログレスダイアログ実装
                                progressDialog =
                                        MyProgressFragment.newInstance("データ保存中…");
                                progressDialog.show(getFragmentManager(), "Tag");
                            }

                            // Builds and sends the update or delete request; as with the insert
                            // task, every exception leaves result empty.
                            @SuppressWarnings("unchecked")
                            @Override
                            protected Void doInBackground (Void...params){
                                // 非同期で処理の実行
                                try {
                                    // URL作成
                                    String urlStr = "";
                                    // The same base URL as the insert task, with the update path.
                                    urlStr = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/updatePersonEvent.htm";
                                    // http通信
                                    DefaultHttpClient client = null;
                                    HttpPost post = null;
                                    HttpResponse response = null;
                                    client = new DefaultHttpClient();
                                    post = new HttpPost(urlStr);
                                    post.setHeader("ClientName", "myojiAndroid");
                                    client.setCookieStore(SerializableCookieStore.cookieStore);
                                    MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
                                    //イベント種別取得
                                    if(eventKindPosition == 0){
                                        // Identical position-to-code mapping to the insert task;
                                        // the two must be kept in step with eventStrings.
                                        reqEntity.addPart("eventKind", new StringBody("01",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 1){
                                        reqEntity.addPart("eventKind", new StringBody("02",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 2){
                                        reqEntity.addPart("eventKind", new StringBody("03",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 3){
                                        reqEntity.addPart("eventKind", new StringBody("04",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 4){
                                        reqEntity.addPart("eventKind", new StringBody("05",Charset.forName("UTF-8")));
                                    }else if(eventKindPosition == 5){
                                        reqEntity.addPart("eventKind", new StringBody("06",Charset.forName("UTF-8")));
                                    }else{
                                        reqEntity.addPart("eventKind", new StringBody("99",Charset.forName("UTF-8")));
                                    }
                                    reqEntity.addPart("eventName", new StringBody(eventName,Charset.forName("UTF-8")));
                                    // The spouse is resolved exactly as on insert: empty unless
                                    // the kind is at position 4 or 5 and a non-blank spouse is
                                    // selected.
                                    if(eventKindPosition == 4 || eventKindPosition == 5){
                                        if(spousePosition == 0){
                                            spouseId = "";
                                        }else{
                                            if(selectedFamilyTreePerson.get("sex").toString().equals("1")){
                                                Map map = (Map) familyTreePersonMenCombo.get(spousePosition-1);
                                                Iterator iterator = map.keySet().iterator();
                                                while(iterator.hasNext()){
                                                    spouseId = iterator.next().toString();
                                                }
                                            }else{
                                                Map map = (Map) familyTreePersonWomenCombo.get(spousePosition-1);
                                                Iterator iterator = map.keySet().iterator();
                                                while(iterator.hasNext()){
                                                    spouseId = iterator.next().toString();
                                                }
                                            }
                                        }
                                    }
                                    reqEntity.addPart("spouse", new StringBody(spouseId,Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventYear", new StringBody(eventYear,Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventMonth", new StringBody(eventMonth,Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventDay", new StringBody(eventDay,Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventEraJpn", new StringBody("",Charset.forName("UTF-8")));
                                    reqEntity.addPart("eventYearJpn", new StringBody("",Charset.forName("UTF-8")));
                                    // Same 240-pixel JPEG temp file as on insert, but sent under
                                    // the update image part name.
                                    if (imageChanged) {
                                        //画像参照
                                        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 240, bitmap.getHeight() * 240 / bitmap.getWidth(), false);
                                        file = File.createTempFile("temp", ".jpg", getFilesDir());
                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        bitmap2.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                                        FileOutputStream outputStream = new FileOutputStream(file);
                                        outputStream.write(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
                                        reqEntity.addPart("inputFileUpdateEvent1", new FileBody(file));
                                    }
                                    // Asks the server to remove the stored image. It is sent
                                    // independently of any new image attached above.
                                    if (deleteCheckBox.isChecked()) {
                                        reqEntity.addPart("image1Delete", new StringBody("1",Charset.forName("UTF-8")));
                                    }
                                    if (privateCheckBox.isChecked()) {
                                        reqEntity.addPart("private", new StringBody("1",Charset.forName("UTF-8")));
                                    }
                                    reqEntity.addPart("comments", new StringBody(comments,Charset.forName("UTF-8")));
                                    reqEntity.addPart("personId", new StringBody(selectedFamilyTreePerson.get("personId").toString(),Charset.forName("UTF-8")));
                                    reqEntity.addPart("sex", new StringBody(selectedFamilyTreePerson.get("sex").toString(),Charset.forName("UTF-8")));
                                    // branchNo and delFlg tell the server which stored event to
                                    // change and whether to delete it.
                                    reqEntity.addPart("branchNo", new StringBody(Integer.toString(branchNo),Charset.forName("UTF-8")));
                                    reqEntity.addPart("delFlg", new StringBody(delFlg,Charset.forName("UTF-8")));
                                    // On delete, the resolved spouse id is also sent as
                                    // "spouseId". It is empty unless the kind spinner sits at
                                    // position 4 or 5 with a spouse chosen.
                                    if(delFlg.equals("1")){
                                        reqEntity.addPart("spouseId", new StringBody(spouseId,Charset.forName("UTF-8")));
                                    }
                                    if (treeNo != 0) {
                                        reqEntity.addPart("selectedUserId", new StringBody(Integer.toString(selectedUserId),Charset.forName("UTF-8")));
                                        reqEntity.addPart("treeNo", new StringBody(Integer.toString(treeNo),Charset.forName("UTF-8")));
                                    }
                                    post.setEntity(reqEntity.build());
                                    response = client.execute(post);

                                    // Status取得
                                    final int status = response.getStatusLine().getStatusCode();
                                    // Non-200 replies are treated like a thrown exception: result
                                    // stays "".
                                    if (status != HttpStatus.SC_OK) {
                                        String errorMsg = "ERROR:HttpStatus:" + status;
                                    } else {
                                        result = EntityUtils.toString(response.getEntity(), "UTF-8");
                                    }
                                } catch (Exception e) {}
                                // Always removes the temp image file after the request attempt.
                                if (file != null) {
                                    file.delete();
                                }
                                return null;
                            }
                            //表示処理
                            @SuppressWarnings("unchecked")
                            @Override
                            protected void onPostExecute (Void tmp){
                                // The same success test and dialogs as the insert task; only the
                                // success dialog leads to finish().
                                if (result != null && result.length() != 0 && result.equals("{\"result\":\"fail\"}") == false) {
                                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setMessage("保存しました")
                                            .setNeutralButton("OK", new FamilyTreeEditPersonEventActivity.SavedListener()).show();
                                } else {
                                    String imageErrorMsg = "";
                                    if (imageChanged) {
                                        imageErrorMsg = "画像はjpgまたはpng形式のみ使用できます。";
                                    }
                                    new AlertDialog.Builder(FamilyTreeEditPersonEventActivity.this).setMessage("保存できませんでした。しばらくお待ちいただき、再度お試しください。" + imageErrorMsg).setNeutralButton("OK", null).show();
                                }
                                try{
                                    if(progressDialog != null){
                                        progressDialog.cancel();
                                    }
                                }catch(Exception e){}
                            }
                        };

                        // タスク実行
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Runs right after the task is queued, not after it completes, because
                    // execution is asynchronous.
                    confirmDialogTapped = false;
                    break;
            }
        }
    }
    /*
     *  更新完了ボタンクリック時の処理
     */
    public class SavedListener implements  DialogInterface.OnClickListener {
        /**
         * The neutral OK on the "saved" dialog closes this activity. The negative case is never
         * produced by that dialog, which only sets a neutral button.
         */
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // OKの時
                case DialogInterface.BUTTON_NEUTRAL:
                    finish();
                    break;
                // キャンセルの時
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     *
     * メディア取得ランチャーの呼び出し
     *
     */
    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Requests images only. pickMedia is a field initializer, so it is registered during
            // construction, before the activity is started, as registerForActivityResult requires.
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        }
    };
    //ActivityResultLauncherの初期化
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if (uri != null) {
                    // The callback receives null when the picker is closed without a choice, which
                    // changes nothing.
                    try {
                        // Opens the chosen image read-only and decodes it at full size. Any
                        // failure here or in scaling is only printed, and imageChanged is then
                        // left as it was.
                        ParcelFileDescriptor parcelFileDescriptor =
                                getContentResolver().openFileDescriptor(uri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                        // The preview is shown in imageView1.
                        ImageView mImg=(ImageView)findViewById(R.id.imageView1);

                        // Keeps the aspect ratio at 240 pixels wide using integer division; a
                        // 4000x3000 photo becomes 240x180. The upload tasks scale it again to the
                        // same width.
                        bitmap = Bitmap.createScaledBitmap(bitmap, 240, bitmap.getHeight() * 240 / bitmap.getWidth(), false);
                        mImg.setImageBitmap(bitmap);
                        imageChanged = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

    /*
     * 画像結果取得
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from startActivityForResult-style launches. requestCode is not checked,
        // and only RESULT_OK is processed.
        if (resultCode == Activity.RESULT_OK) {
            // Bitmapへ変換
            try {
                // Decodes the returned content URI, then queries it for the "_data" column, whose
                // first row is read below.
                InputStream is = getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                ContentResolver cr = this.getContentResolver();
                String[] columns = {"_data"};
                Cursor c = cr.query(data.getData(), columns, null, null, null);
                c.moveToFirst();
                ImageView mImg;
                // 結果をImageViewへセット
                mImg = (ImageView) findViewById(R.id.event1ImageView);

                // The int read from the first column is applied as a rotation in degrees. The
                // image is scaled to 240 wide first, then rotated with filtering, so 90 degrees
                // turns 240x180 into 180x240.
                int rotation = c.getInt(0);
                Matrix mat = new Matrix();
                mat.postRotate(rotation);
                bitmap = Bitmap.createScaledBitmap(bitmap, 240, bitmap.getHeight() * 240 / bitmap.getWidth(), false);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

                mImg.setImageBitmap(bitmap);
                // Reached only if every step above succeeded; any exception is printed and skips
                // this line.
                imageChanged = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
