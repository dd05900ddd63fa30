/*
 * Lets a user fill in or edit one person record tied to a myojiKanji value and send it to the
 * server. The flgNewData argument picks the mode. "0" makes onStart fetch the stored record by
 * celebrityId on a worker thread, and the handler then fills the form. Any other value restores an
 * unsent draft that onStop keeps in shared preferences. Submitting validates the form and asks for
 * confirmation, then postData runs celebrityCheck (only when flgNewData is "1") and
 * doCelebrityEdit off the main thread, ending in either the duplicate-candidate dialog,
 * SearchResultFragment or an error alert.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyojiCelebrityEditFragment extends Fragment implements Runnable {

    /**
     * Argument keys read in onCreate; onSaveInstanceState writes the current values back under the
     * same three keys.
     */
    private static final String ARG_PARAM1 = "celebrityId";
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "flgNewData";

    /**
     * celebrityId and myojiKanji come from the arguments; celebrityId is sent both by the fetch in
     * doGet and by the save in doCelebrityEdit.
     */
    String celebrityId= "";
    String myojiKanji = "";
    /**
     * Filled from the form by editListener at submit time and sent by doCelebrityEdit, so their
     * values are those of the last accepted submit, not the live form.
     */
    String name = "";
    String myojiYomi = "";
    String namaeYomi = "";
    String birthYear = "";
    String birthMonth = "";
    String birthDay = "";
    String deathYear = "";
    String deathMonth = "";
    String deathDay = "";
    String genre = "";
    String comment = "";
    String twitterUrl = "";
    String facebookUrl = "";
    String siteUrl = "";
    /**
     * "0" selects fetch mode; every other value, including the empty default when the argument is
     * missing, selects draft mode, and only "1" also turns on the duplicate check.
     */
    String flgNewData = "";
    private OnFragmentInteractionListener mListener;
    /**
     * Shared by the fetch in onStart and the save in postData; each flow creates a new dialog here
     * and later dismisses whatever this field holds.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by the worker thread in run and read by the handler after the message arrives, so
     * the handler must not run before doGet returns.
     */
    String responseData;
    /**
     * Index 0 is blank, so a spinner position equals the month or day number it shows; position 0
     * means "not given" and is sent as "0".
     */
    private String[] monthStrings = new String[]{"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    private String[] dayStrings = new String[]{"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
            "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
            "30", "31"};
    /**
     * Position 0 is blank and rejected by editListener; position n is sent as a two-digit code,
     * e.g. position 5 becomes "05", the same codes celebrityCheck maps back to labels.
     */
    private String[] genreStrings = new String[]{"", "スポーツ選手", "芸能人", "政治家", "経営者", "音楽家", "芸術家", "文学者",
            "研究者", "医学", "歴史", "その他"};

    /**
     * Each of these two flags is set at the start of its click handler and cleared at its end, so
     * it only guards the span of that one call.
     */
    boolean submitButtonTapped = false;
    boolean confirmDialogTapped = false;
    /**
     * Set after a successful save so onStop does not write the just-sent form back into
     * preferences as a draft.
     */
    boolean saved = false;
    /**
     * Makes the fetch in onStart run once per fragment instance; the handler clears it again if
     * the view is gone when the reply arrives.
     */
    boolean dataRequested = false;

    /**
     * Rows built by celebrityCheck, each a map with the keys in FROM plus the URLs; it backs the
     * SimpleAdapter in showCheckDialog.
     */
    List checkList;
    /**
     * Decided at submit from flgNewData and cleared by the OK button of the check dialog, so the
     * resubmitted save skips the check.
     */
    boolean isNeedCheck;
    private SimpleAdapter adapter;
    /**
     * FROM and TO are paired by position: row key "name" fills col1, "birth" col2, "genre" col3,
     * "celebrityId" col4 and "comment" col5.
     */
    private final static String FROM[] = new String[]{"name", "birth", "genre", "celebrityId", "comment"};
    private final static int TO[] = new int[]{
            R.id.col1,
            R.id.col2,
            R.id.col3,
            R.id.col4,
            R.id.col5,
    };

    public MyojiCelebrityEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys leave the field at its "" default, which for flgNewData means draft mode.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) {
                this.celebrityId = getArguments().getString(ARG_PARAM1);
            }
            if (getArguments().containsKey(ARG_PARAM2)) {
                this.myojiKanji = getArguments().getString(ARG_PARAM2);
            }
            if (getArguments().containsKey(ARG_PARAM3)) {
                this.flgNewData = getArguments().getString(ARG_PARAM3);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bundle accepts null strings; these guards just skip writing absent values.
        if(celebrityId != null) {
            outState.putString(ARG_PARAM1, this.celebrityId);
        }
        if(myojiKanji != null) {
            outState.putString(ARG_PARAM2, this.myojiKanji);
        }
        if(flgNewData != null) {
            outState.putString(ARG_PARAM3, this.flgNewData);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        setHasOptionsMenu(true);
        // The layout must contain every view id looked up later in this class, because those
        // lookups are cast and used without null checks.
        View view = inflater.inflate(R.layout.myoji_celebrity_edit, container, false);

        // 月のスピナーを設定
        Spinner spinner = (Spinner) view.findViewById(R.id.monthSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, monthStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // 日のスピナーを設定
        Spinner spinner2 = (Spinner) view.findViewById(R.id.daySpinner);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, dayStrings);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);

        Spinner spinner3 = (Spinner) view.findViewById(R.id.genreSpinner);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genreStrings);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);

        // 月のスピナーを設定
        Spinner spinner4 = (Spinner) view.findViewById(R.id.deathMonthSpinner);
        // The death-date spinners reuse the same adapter objects as the birth-date spinners, so
        // both pairs always offer identical lists.
        spinner4.setAdapter(adapter);
        // 日のスピナーを設定
        Spinner spinner5 = (Spinner) view.findViewById(R.id.deathDaySpinner);
        spinner5.setAdapter(adapter2);

        EditText myojiKanjiText = (EditText) view.findViewById(R.id.myojiKanjiText);
        // Disabled because its text is set by code: from the arguments or draft in onStart, or
        // from the server reply; doCelebrityEdit sends it and the success dialog forwards it.
        myojiKanjiText.setEnabled(false);

        // 変更ボタンリスナー登録
        Button submitButton = (Button) view.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(editListener);

        return view;
    }

    /**
     * 変更ボタンリスナー
     */
    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is reset at the end of this same call, so it only stops re-entry while the
            // handler is still running.
            if(!submitButtonTapped) {
                submitButtonTapped = true;

                // 名前
                EditText nameText = (EditText) getView().findViewById(R.id.nameText);
                name = nameText.getText().toString();
                // 名字読み
                EditText myojiYomiText = (EditText) getView().findViewById(R.id.myojiYomiText);
                myojiYomi = myojiYomiText.getText().toString();
                // 名前読み
                EditText namaeYomiText = (EditText) getView().findViewById(R.id.namaeYomiText);
                namaeYomi= namaeYomiText.getText().toString();
                // 生年月日(年)
                EditText yearText = (EditText) getView().findViewById(R.id.yearText);
                birthYear = yearText.getText().toString();
                // 生年月日(月)
                Spinner monthSpinner = (Spinner) getView().findViewById(R.id.monthSpinner);
                // The position maps straight to the number, e.g. choosing "7" gives position 7 and
                // birthMonth "7"; the blank entry gives "0".
                int month = monthSpinner.getSelectedItemPosition();
                birthMonth = Integer.toString(month);
                // 生年月日(日)
                Spinner daySpinner = (Spinner) getView().findViewById(R.id.daySpinner);
                int day = daySpinner.getSelectedItemPosition();
                birthDay = Integer.toString(day);
                // 没年月日(年)
                EditText deathYearText = (EditText) getView().findViewById(R.id.deathYearText);
                deathYear= deathYearText.getText().toString();
                // 没年月日(月)
                Spinner deathMonthSpinner = (Spinner) getView().findViewById(R.id.deathMonthSpinner);
                int deathMonthPosition = deathMonthSpinner.getSelectedItemPosition();
                deathMonth = Integer.toString(deathMonthPosition);
                // 没年月日(日)
                Spinner deathDaySpinner = (Spinner) getView().findViewById(R.id.deathDaySpinner);
                int deathDayPosition = deathDaySpinner.getSelectedItemPosition();
                deathDay = Integer.toString(deathDayPosition);
                // ジャンル
                Spinner genrenSpinner = (Spinner) getView().findViewById(R.id.genreSpinner);
                int genrePosition = genrenSpinner.getSelectedItemPosition();
                // Zero-padded to two digits, e.g. position 3 gives "03" and position 11 gives
                // "11".
                genre = String.format("%1$02d", genrePosition);

                EditText commentText = (EditText) getView().findViewById(R.id.commentText);
                comment = commentText.getText().toString();

                EditText twitterText = (EditText) getView().findViewById(R.id.twitterText);
                twitterUrl= twitterText.getText().toString();

                EditText facebookText = (EditText) getView().findViewById(R.id.facebookText);
                facebookUrl = facebookText.getText().toString();

                EditText siteText = (EditText) getView().findViewById(R.id.siteText);
                siteUrl = siteText.getText().toString();

                // Rules are checked in order and only the first failing one is shown; any failure
                // skips the confirmation and therefore the save.
                if(name.length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("名前は必須入力です")
                            .setNeutralButton("OK", null)
                            .show();
                } else if (birthYear.length() != 0 && !StringUtil.isNumber(birthYear)) {
                    // An empty year is accepted; a non-empty one must pass StringUtil.isNumber.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("年(西暦)には半角数字を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                } else if (deathYear.length() != 0 && !StringUtil.isNumber(deathYear)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("没年(西暦)には半角数字を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                } else if(genrePosition == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ジャンルは必ず選択して下さい")
                            .setNeutralButton("OK", null)
                            .show();
                } else {
                    // Only the literal "1" enables the duplicate check; fetch mode and other
                    // values save directly.
                    if(flgNewData.equals("1")) {
                        isNeedCheck = true;
                    } else {
                        isNeedCheck = false;
                    }
                    // The positive button routes through MyojiCelebrityEditConfirmListener to
                    // postData; cancel leaves the form as it is.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("入力内容を確定")
                            .setMessage("この内容で保存します。")
                            .setPositiveButton("はい", new MyojiCelebrityEditConfirmListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
                submitButtonTapped = false;
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onStart() {
        super.onStart();

        // Any exception in this method is only printed, so a failure here leaves the screen shown
        // but unfilled.
        try {
            if (isAdded()) {
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
                // Reports the screen under the class's simple name, used both as screen name and
                // class override.
                analytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
                // Runs the fetch only in mode "0" and only once; a later onStart with
                // dataRequested still true does nothing for this mode.
                if(flgNewData.equals("0") && !dataRequested) {
                    dataRequested = true;
                    progressDialog = new ProgressDialog(this.getActivity());
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("データ取得中・・・");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Back can dismiss the dialog, but the worker thread keeps running and the
                    // handler still fills the form when the reply comes.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // The fragment itself is the Runnable: run calls doGet and then posts an empty
                    // message to the handler.
                    Thread thread = new Thread(this);
                    thread.start();
                } else if(!flgNewData.equals("0")) {
                    EditText myojiKanjiText = (EditText) getView().findViewById(R.id.myojiKanjiText);
                    myojiKanjiText.setText(myojiKanji);

                    SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    // A draft belongs to one myojiKanji, e.g. a draft saved under one value is
                    // ignored, not loaded, when this screen opens for a different value.
                    if (myojiKanji.equals(pref.getString("celebrityMyojiKanji", ""))) {
                        EditText nameText = (EditText) getView().findViewById(R.id.nameText);
                        nameText.setText(pref.getString("celebrityName", ""));
                        EditText myojiYomiText = (EditText) getView().findViewById(R.id.myojiYomiText);
                        myojiYomiText.setText(pref.getString("celebrityMyojiYomi", ""));
                        EditText namaeYomiText = (EditText) getView().findViewById(R.id.namaeYomiText);
                        namaeYomiText.setText(pref.getString("celebrityNamaeYomi", ""));
                        EditText birthYearText = (EditText) getView().findViewById(R.id.yearText);
                        birthYearText.setText(pref.getString("celebrityYear", ""));
                        Spinner monthSpinner = (Spinner) getView().findViewById(R.id.monthSpinner);
                        // Spinner drafts are stored as positions, so the default 0 selects the
                        // blank entry.
                        monthSpinner.setSelection(pref.getInt("celebrityMonth", 0));
                        Spinner daySpinner = (Spinner) getView().findViewById(R.id.daySpinner);
                        daySpinner.setSelection(pref.getInt("celebrityDay", 0));
                        EditText deathYearText = (EditText) getView().findViewById(R.id.deathYearText);
                        deathYearText.setText(pref.getString("deathYear", ""));
                        Spinner deathMonthSpinner = (Spinner) getView().findViewById(R.id.deathMonthSpinner);
                        deathMonthSpinner.setSelection(pref.getInt("deathMonth", 0));
                        Spinner deathDaySpinner = (Spinner) getView().findViewById(R.id.deathDaySpinner);
                        deathDaySpinner.setSelection(pref.getInt("deathDay", 0));
                        Spinner genreSpinner = (Spinner) getView().findViewById(R.id.genreSpinner);
                        genreSpinner.setSelection(pref.getInt("celebrityGenre", 0));
                        EditText commentText = (EditText) getView().findViewById(R.id.commentText);
                        commentText.setText(pref.getString("celebrityComment", ""));
                        EditText twitterText = (EditText) getView().findViewById(R.id.twitterText);
                        twitterText.setText(pref.getString("celebrityTwitter", ""));
                        EditText facebookText = (EditText) getView().findViewById(R.id.facebookText);
                        facebookText.setText(pref.getString("celebrityFacebook", ""));
                        EditText siteText = (EditText) getView().findViewById(R.id.siteText);
                        siteText.setText(pref.getString("celebrityUrl", ""));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If the activity has no framework action bar this call throws, and the exception is
            // only printed.
            getActivity().getActionBar().setTitle("有名人情報");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Drafts are kept only outside fetch mode and only until a save succeeds.
        if(!flgNewData.equals("0") && !saved) {
            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            EditText celebrityText = (EditText) getView().findViewById(R.id.myojiKanjiText);
            // These preference keys must match those read in onStart and removed in postData, or
            // drafts will be lost or left behind.
            editor.putString("celebrityMyojiKanji", celebrityText.getText().toString());
            celebrityText = (EditText) getView().findViewById(R.id.nameText);
            editor.putString("celebrityName", celebrityText.getText().toString());
            celebrityText = (EditText) getView().findViewById(R.id.myojiYomiText);
            editor.putString("celebrityMyojiYomi", celebrityText.getText().toString());
            celebrityText = (EditText) getView().findViewById(R.id.namaeYomiText);
            editor.putString("celebrityNamaeYomi", celebrityText.getText().toString());
            celebrityText = (EditText) getView().findViewById(R.id.yearText);
            editor.putString("celebrityYear", celebrityText.getText().toString());
            Spinner celebritySpinner = (Spinner) getView().findViewById(R.id.monthSpinner);
            editor.putInt("celebrityMonth", celebritySpinner.getSelectedItemPosition());
            celebritySpinner = (Spinner) getView().findViewById(R.id.daySpinner);
            editor.putInt("celebrityDay", celebritySpinner.getSelectedItemPosition());
            celebrityText = (EditText) getView().findViewById(R.id.deathYearText);
            editor.putString("deathYear", celebrityText.getText().toString());
            Spinner deathMonthSpinner = (Spinner) getView().findViewById(R.id.deathMonthSpinner);
            editor.putInt("deathMonth", deathMonthSpinner.getSelectedItemPosition());
            deathMonthSpinner = (Spinner) getView().findViewById(R.id.deathDaySpinner);
            editor.putInt("deathDay", deathMonthSpinner.getSelectedItemPosition());
            celebritySpinner = (Spinner) getView().findViewById(R.id.genreSpinner);
            editor.putInt("celebrityGenre", celebritySpinner.getSelectedItemPosition());
            celebrityText = (EditText) getView().findViewById(R.id.commentText);
            editor.putString("celebrityComment", celebrityText.getText().toString());
            celebrityText = (EditText) getView().findViewById(R.id.twitterText);
            editor.putString("celebrityTwitter", celebrityText.getText().toString());
            celebrityText.setText(pref.getString("celebrityTwitter", ""));
            celebrityText = (EditText) getView().findViewById(R.id.facebookText);
            editor.putString("celebrityFacebook", celebrityText.getText().toString());
            celebrityText = (EditText) getView().findViewById(R.id.siteText);
            editor.putString("celebrityUrl", celebrityText.getText().toString());
            // commit writes synchronously, so the draft is on disk before the fragment finishes
            // stopping.
            editor.commit();
        }
        super.onStop();
    }

    // 実処理スレッド
    @Override
    public void run() {
        // 有名人データ読み込み
        responseData = doGet();
        // 成功・失敗に限らず次に進む
        handler.sendEmptyMessage(0);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs there and may touch views.
     */
    private Handler handler = new Handler () {
        public void handleMessage(Message msg) {
            try {
                // Guarded because the user may already have dismissed the cancelable fetch dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // If the view was destroyed meanwhile, nothing is filled and dataRequested is
                // cleared so the next onStart fetches again.
                if (getView() == null) {
                    dataRequested = false;
                    return;
                }
                // Failure is a null from doGet, an empty body, or the literal body "fail"; all
                // three show the load error.
                if (responseData != null && responseData.length() != 0 && !responseData.equals("fail")) {
                    // If parseJSON stopped early, a missing key returns null here and the toString
                    // calls below throw, which the catch turns into the load error after some
                    // fields may already be filled.
                    Map<String, String> recvMap = parseJSON(responseData);
                    EditText myojiText = (EditText) getView().findViewById(R.id.myojiKanjiText);
                    myojiText.setText(recvMap.get("myojiKanji"));
                    EditText nameText = (EditText) getView().findViewById(R.id.nameText);
                    nameText.setText(recvMap.get("name"));
                    EditText myojiYomiText = (EditText) getView().findViewById(R.id.myojiYomiText);
                    myojiYomiText.setText(recvMap.get("myojiYomi"));
                    EditText namaeYomiText = (EditText) getView().findViewById(R.id.namaeYomiText);
                    namaeYomiText.setText(recvMap.get("namaeYomi"));
                    EditText yearText = (EditText) getView().findViewById(R.id.yearText);
                    // The server uses "0" for an unknown date part, and such parts are left blank;
                    // e.g. birthYear "0" keeps the year box empty.
                    if(!recvMap.get("birthYear").toString().equals("0")) {
                        yearText.setText(recvMap.get("birthYear"));
                    }
                    Spinner monthSpinner = (Spinner) getView().findViewById(R.id.monthSpinner);
                    if(!recvMap.get("birthMonth").toString().equals("0")) {
                        // Month numbers equal spinner positions, e.g. "4" selects position 4,
                        // which shows "4".
                        monthSpinner.setSelection(Integer.parseInt(recvMap.get("birthMonth")));
                    }
                    Spinner daySpinner = (Spinner) getView().findViewById(R.id.daySpinner);
                    if(!recvMap.get("birthDay").toString().equals("0")) {
                        daySpinner.setSelection(Integer.parseInt(recvMap.get("birthDay")));
                    }
                    EditText deathYearText = (EditText) getView().findViewById(R.id.deathYearText);
                    if(!recvMap.get("deathYear").toString().equals("0")) {
                        deathYearText.setText(recvMap.get("deathYear"));
                    }
                    Spinner deathMonthSpinner = (Spinner) getView().findViewById(R.id.deathMonthSpinner);
                    if(!recvMap.get("deathMonth").toString().equals("0")) {
                        deathMonthSpinner.setSelection(Integer.parseInt(recvMap.get("deathMonth")));
                    }
                    Spinner deathDaySpinner = (Spinner) getView().findViewById(R.id.deathDaySpinner);
                    if(!recvMap.get("deathDay").toString().equals("0")) {
                        deathDaySpinner.setSelection(Integer.parseInt(recvMap.get("deathDay")));
                    }
                    Spinner genreSpinner = (Spinner) getView().findViewById(R.id.genreSpinner);
                    // Genre has no "0" guard; e.g. "05" parses to 5 and selects the sixth entry,
                    // and a non-numeric value throws into the catch.
                    genreSpinner.setSelection(Integer.parseInt(recvMap.get("genre")));
                    EditText commentText = (EditText) getView().findViewById(R.id.commentText);
                    commentText.setText(recvMap.get("comment"));
                    EditText twitterText = (EditText) getView().findViewById(R.id.twitterText);
                    twitterText.setText(recvMap.get("twitterUrl"));
                    EditText facebookText = (EditText) getView().findViewById(R.id.facebookText);
                    facebookText.setText(recvMap.get("facebookUrl"));
                    EditText siteText = (EditText) getView().findViewById(R.id.siteText);
                    siteText.setText(recvMap.get("siteUrl"));
                } else {
                    showLoadError();
                }
            } catch (Exception ex) {
                // Every exception from filling the form ends in the same user-facing message as a
                // failed fetch.
                showLoadError();

            }
        }
    };

    private void showLoadError() {
        // Skipped when the fragment is no longer attached, since getActivity would have no
        // activity to build the dialog on.
        if (!isAdded()) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("お知らせ")
                .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                .setNeutralButton("OK", null)
                .show();
    }

    // 通信処理
    public String doGet() {
        // Declared outside the try so the finally block can shut down its connection manager on
        // every path.
        HttpClient httpClient = null;
        try {
            // URL設定
            String url = "https://"+getText(R.string.serverUrl)+"/mapp/celebrityJSON.htm?";
            // リクエストデータ設定
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // URLEncodedUtils encodes the id as UTF-8 before it is appended after the "?" already
            // on the URL.
            params.add(new BasicNameValuePair("celebrityId", celebrityId));
            // リクエストlineを生成 クエリ文字列はUTF-8固定
            String paramStr = URLEncodedUtils.format(params, "UTF-8");
            // HttpGetオブジェクト初期化
            HttpGet httpGet = new HttpGet(url + paramStr);
            // Custom header naming the client application; it is sent with every fetch request.
            httpGet.setHeader("ClientName", "myojiAndroid");

            // HttpClientオブジェクト生成
            httpClient = new DefaultHttpClient();
            // リクエスト送信
            HttpResponse httpResponse = httpClient.execute(httpGet);

            // Only status 200 returns the body, decoded as UTF-8.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {//ステータスコード200がかえってきた
                return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } else {//接続失敗
                // Any other status is turned into an exception so it shares the catch below and
                // ends as a null return.
                throw new Exception("");
            }
        } catch (Exception e) {
            //例外が発生した場合はnullを返す
        } finally {
            // Runs after both the return of the body and the caught failure, releasing the
            // client's connections in each case.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Reached only after a caught exception; the handler treats null as a failed fetch.
        return null;
    }

    /*
     * JSON パース
	 */
    public Map<String, String> parseJSON(String aBuf){
        // Values are copied as strings, so numbers in the JSON arrive as their decimal text, e.g.
        // 1960 becomes "1960".
        Map<String, String> ret = new HashMap<String, String>();
        try {
            // Invalid JSON throws here and the method returns an empty map.
            JSONObject jsonObject = new JSONObject(aBuf);
            // Keys are read in this order; the first missing one throws JSONException, which is
            // swallowed, leaving only the keys before it.
            ret.put("celebrityId", jsonObject.get("CELEBRITYID").toString());
            ret.put("myojiKanji", jsonObject.get("MYOJIKANJI").toString());
            ret.put("name", jsonObject.get("NAME").toString());
            ret.put("myojiYomi", jsonObject.get("MYOJIYOMI").toString());
            ret.put("namaeYomi", jsonObject.get("NAMAEYOMI").toString());
            ret.put("birthYear", jsonObject.get("BIRTHYEAR").toString());
            ret.put("birthMonth", jsonObject.get("BIRTHMONTH").toString());
            ret.put("birthDay", jsonObject.get("BIRTHDAY").toString());
            ret.put("deathYear", jsonObject.get("DEATHYEAR").toString());
            ret.put("deathMonth", jsonObject.get("DEATHMONTH").toString());
            ret.put("deathDay", jsonObject.get("DEATHDAY").toString());
            ret.put("genre", jsonObject.get("GENRE").toString());
            ret.put("comment", jsonObject.get("COMMENT").toString());
            ret.put("twitterUrl", jsonObject.get("TWITTERURL").toString());
            ret.put("facebookUrl", jsonObject.get("FACEBOOKURL").toString());
            ret.put("siteUrl", jsonObject.get("SITEURL").toString());
        } catch (JSONException ex) {
        }

        // Never null, but possibly partial or empty; callers must expect absent keys.
        return ret;
    }

    /**
     * Receives clicks from the save confirmation dialog built in editListener.
     */
    public class MyojiCelebrityEditConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reset at the end of the same call, so it only blocks re-entry while this handler
            // runs.
            if(!confirmDialogTapped) {
                confirmDialogTapped = true;
                // ボタン押下時の処理
                switch (which) {
                    // Only the positive button is handled; other button codes fall through and do
                    // nothing.
                    case DialogInterface.BUTTON_POSITIVE:
                        postData();
                        break;
                }
                confirmDialogTapped = false;
            }
        }
    }

    /**
     * Runs the duplicate check and the save off the main thread on the shared thread pool, then
     * picks the outcome on the main thread; showCheckDialog calls it again after turning the check
     * off.
     */
    void postData() {
        new AsyncTask<Void, Void, Void>() {
            String result = "";
            @Override
            protected void onPreExecute() {
                // Unlike the fetch dialog, cancelable is not changed here, so the framework
                // default applies.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ保存中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // ここで重い処理を行う
                try {
                    // The check needs myojiKanji and name, both captured from the form at submit.
                    if(isNeedCheck) {
                        checkList = celebrityCheck(myojiKanji, name);
                    }
                    // The save runs when the check is off, when the check failed and returned
                    // null, or when it found no candidates; with one or more candidates it is
                    // skipped.
                    if(!isNeedCheck || checkList == null || checkList.size() == 0) {
                        result = doCelebrityEdit();
                    }
                } catch (Exception e) {
                }
                // Exceptions leave result at "", which onPostExecute reports as a plain save
                // failure.
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                try {
                    // Dismissal errors are ignored, since the outcome must still be shown.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch(Exception e) {

                }

                // If the fragment was detached during the request, no dialog or preference change
                // is made.
                if (!isAdded()) {
                    return;
                }
                // Candidates take priority: the user must confirm in showCheckDialog before
                // anything is saved.
                if(isNeedCheck && checkList != null && checkList.size() != 0) {
                    showCheckDialog();
                } else if(result != null && result.length() != 0 && result.equals("success")) {
                    // 入力途中のデータをプリファレンスから削除
                    SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    // Removes exactly the draft keys written by onStop, so a later draft-mode
                    // visit starts empty.
                    editor.remove("celebrityMyojiKanji");
                    editor.remove("celebrityName");
                    editor.remove("celebrityMyojiYomi");
                    editor.remove("celebrityNamaeYomi");
                    editor.remove("celebrityYear");
                    editor.remove("celebrityMonth");
                    editor.remove("celebrityDay");
                    editor.remove("deathYear");
                    editor.remove("deathMonth");
                    editor.remove("deathDay");
                    editor.remove("celebrityGenre");
                    editor.remove("celebrityComment");
                    editor.remove("celebrityTwitter");
                    editor.remove("celebrityFacebook");
                    editor.remove("celebrityUrl");
                    editor.commit();

                    // Prevents onStop from writing the sent form back as a new draft.
                    saved = true;

                    // 結果表示画面へ
                    new AlertDialog.Builder(getActivity())
                            .setTitle("投稿完了")
                            .setMessage("投稿内容が反映されるまで時間がかかります。しばらくお待ちください。")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Replaces the fragment in R.id.fragment and adds it to the
                                    // back stack, so Back returns to this form.
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    // Bundleオブジェクトに対してputExtra
                                    Bundle extras = new Bundle();
                                    // Forwards the myojiKanji shown in the form, which in fetch
                                    // mode is the server's value rather than the argument.
                                    EditText editText = (EditText) getView().findViewById(R.id.myojiKanjiText);
                                    extras.putString("myojiKanji", editText.getText().toString());
                                    // フラグメントにBundleオブジェクトをセット
                                    Fragment fragment = new SearchResultFragment();
                                    fragment.setArguments(extras);
                                    transaction.replace(R.id.fragment, fragment, "SearchResultFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            })
                            .show();
                } else if(result != null && result.length() != 0 && result.equals("same")) {
                    // 保存失敗
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("同じ人物が登録済みのため、保存できませんでした")
                            .setNeutralButton("OK", null)
                            .show();
                } else {
                    // 保存失敗
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("保存できませんでした")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sends the whole form plus stored credentials and app version as GET parameters through
     * NetworkUtil and returns the raw reply text; postData looks for "success" and "same".
     */
    public String doCelebrityEdit(){
        // Scheme and host both come from string resources, unlike doGet, which hard-codes the
        // scheme.
        String url = getText(R.string.https).toString()+getText(R.string.serverUrl).toString()+"/mapp/celebrityEdit.htm?";
        try{
            // リクエストデータ設定
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("celebrityId", celebrityId));
            // Reads the view here rather than the myojiKanji field, because in fetch mode the box
            // holds the server's value.
            EditText myojiKanjiText = (EditText) getView().findViewById(R.id.myojiKanjiText);
            params.add(new BasicNameValuePair("myojiKanji", myojiKanjiText.getText().toString()));
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("myojiYomi", myojiYomi));
            params.add(new BasicNameValuePair("namaeYomi", namaeYomi));
            params.add(new BasicNameValuePair("birthYear", birthYear));
            params.add(new BasicNameValuePair("birthMonth", birthMonth));
            params.add(new BasicNameValuePair("birthDay", birthDay));
            params.add(new BasicNameValuePair("deathYear", deathYear));
            params.add(new BasicNameValuePair("deathMonth", deathMonth));
            params.add(new BasicNameValuePair("deathDay", deathDay));
            params.add(new BasicNameValuePair("genre", genre));
            params.add(new BasicNameValuePair("comment", comment));
            params.add(new BasicNameValuePair("twitterUrl", twitterUrl));
            params.add(new BasicNameValuePair("facebookUrl", facebookUrl));
            params.add(new BasicNameValuePair("siteUrl", siteUrl));
            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // The preference keys for both credentials come from string resources; a missing entry
            // sends an empty string.
            params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(),"")));
            params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(),"")));

            PackageManager pmanager = getActivity().getPackageManager();
            // バージョン情報を含んでいるPackageInfoオブジェクトを取得できる。
            PackageInfo packageInfo = pmanager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            // versionName from the installed package; GET_ACTIVITIES is not needed to read it.
            String version = packageInfo.versionName;
            params.add(new BasicNameValuePair("appName", "myojiAndroid"));
            params.add(new BasicNameValuePair("ver", version));

            NetworkUtil networkUtil = new NetworkUtil();
            // NetworkUtil performs the request and keeps the reply, which getData then returns.
            networkUtil.doGetHttp(url, params);
            return networkUtil.getData();
        } catch (Exception ex) {
            // Any exception, including a failed package lookup, gives null, which postData reports
            // as a plain save failure.
            return null;
        }
    }

    /**
     * Asks the server for existing records with the same myojiKanji and name and turns them into
     * display rows for showCheckDialog; returns null on any error.
     */
    List celebrityCheck(String myojiKanji, String name){
        String url = getText(R.string.https).toString()+getText(R.string.serverUrl).toString()+"/mapp/celebrityCheckJSON.htm?";
        try {
            // リクエストデータ設定
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("myojiKanji", myojiKanji));
            params.add(new BasicNameValuePair("name", name));

            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(url, params);
            String responseData = networkUtil.getData();

            List result = new ArrayList<>();

            // An empty or null reply gives an empty list, which postData treats as "no duplicates"
            // and saves.
            if (responseData != null && responseData.length() != 0) {

                JSONObject rootObject = new JSONObject(responseData);
                // The reply must be an object holding a "list" array; otherwise the exception is
                // caught and null is returned.
                JSONArray jsonArray = rootObject.getJSONArray("list");

                // ジャンル対応表
                Map genreMap = new HashMap<String, String>();
                // Codes match the two-digit genre values sent by editListener, e.g. "05" maps back
                // to the fifth non-blank genre label.
                genreMap.put("01", "スポーツ選手");
                genreMap.put("02", "芸能人");
                genreMap.put("03", "政治家");
                genreMap.put("04", "経営者");
                genreMap.put("05", "音楽家");
                genreMap.put("06", "芸術家");
                genreMap.put("07", "文学者");
                genreMap.put("08", "研究者");
                genreMap.put("09", "医学");
                genreMap.put("10", "歴史");
                genreMap.put("11", "その他");

                for (int i = 0; i < jsonArray.length(); i++) {
                    Map innerData = new HashMap();
                    // Row title joins myojiKanji and name with one space.
                    innerData.put("name", jsonArray.getJSONObject(i).getString("myojiKanji") + " " + jsonArray.getJSONObject(i).getString("name"));
                    String birthDate = "";
                    // Parts equal to "0" are dropped, e.g. year "1960", month "0", day "0" gives
                    // "1960年", and year "0", month "4", day "1" gives "4月1日".
                    if (!jsonArray.getJSONObject(i).getString("birthYear").equals("0")) {
                        birthDate = birthDate + jsonArray.getJSONObject(i).getString("birthYear") + "年";
                    }
                    if (!jsonArray.getJSONObject(i).getString("birthMonth").equals("0")) {
                        birthDate = birthDate + jsonArray.getJSONObject(i).getString("birthMonth") + "月";
                    }
                    if (!jsonArray.getJSONObject(i).getString("birthDay").equals("0")) {
                        birthDate = birthDate + jsonArray.getJSONObject(i).getString("birthDay") + "日";
                    }
                    innerData.put("birth", birthDate);
                    // An unknown genre code yields null, which leaves that column without text.
                    innerData.put("genre", genreMap.get(jsonArray.getJSONObject(i).getString("genre")));
                    innerData.put("comment", "【備考】" + jsonArray.getJSONObject(i).getString("comment"));
                    innerData.put("celebrityId", jsonArray.getJSONObject(i).getString("celebrityId"));
                    innerData.put("twitterUrl", jsonArray.getJSONObject(i).getString("twitterUrl"));
                    innerData.put("facebookUrl", jsonArray.getJSONObject(i).getString("facebookUrl"));
                    innerData.put("siteUrl", jsonArray.getJSONObject(i).getString("siteUrl"));
                    result.add(innerData);
                }
            }
            // The list order follows the server's array order.
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Lists the possible duplicates; cancel only closes the dialog, while OK saves anyway with the
     * check turned off.
     */
    void showCheckDialog() {
        // カスタムダイアログのインスタンス生成
        final Dialog customDialog = new Dialog(getActivity());
        customDialog.setContentView(R.layout.celebrity_check_dialog);
        customDialog.setTitle("");
        ListView listView = (ListView)customDialog.findViewById(R.id.listView);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int resId = R.layout.myoji_celebrity_list;
        // Binds checkList rows to the row layout through the FROM and TO mapping.
        adapter = new SimpleAdapter(getActivity().getApplicationContext(), checkList, resId, FROM, TO);
        listView.setAdapter(adapter);

        // Cancel only closes the dialog, so the form stays filled and can be submitted again,
        // which runs the check again.
        final Button cancelButton = (Button)customDialog.findViewById(R.id.cancelButton);
        // リスナ登録
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // カスタムダイアログを閉じる
                customDialog.dismiss();
            }
        });
        // OK must clear isNeedCheck before calling postData; otherwise the new save would run the
        // check again and reopen this dialog.
        Button okButton = (Button)customDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                // 次回チェック不要
                isNeedCheck = false;
                //　投稿処理へ
                postData();
            }
        });

        // Shown over the form; nothing is sent until the user presses OK.
        customDialog.show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
