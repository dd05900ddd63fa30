/*
 * Shows a form for posting a yurai text about the kamon given by the kamonId and kamonName
 * arguments, and loads that kamon's image from the server. A submit tap goes to editListener,
 * which checks the comment, the surname and the prefecture, then opens a confirmation dialog. Its
 * PostYuraiConfirmListener starts a background task that calls doPostYurai. doPostYurai sends the
 * form fields, plus the email and hashed password from SharedPreferences, through NetworkUtil and
 * returns the reply text. Any non-empty reply other than "fail" counts as success, and OK then
 * swaps in SearchResultFragment for the entered surname.
 */
package net.obdefen.myojiAndroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;

public class PostKamonYuraiFragment extends Fragment {

    /**
     * Used both as argument keys read in onCreate and as keys written in onSaveInstanceState.
     */
    private static final String ARG_PARAM1 = "kamonId";
    private static final String ARG_PARAM2 = "kamonName";

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    String kamonId;
    /**
     * Defaults to an empty string so the name TextView shows nothing when the argument is absent.
     */
    String kamonName = "";

    /**
     * Spinner entries. Index 0 is a prompt, not a prefecture, so the submit check rejects position
     * 0 and a real choice's position becomes prefectureId. The list has 48 entries, so positions
     * run from 1 to 47.
     */
    private String[] prefectureStrings = {"都道府県を選択してください",
            "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県"
            , "福島県", "茨城県", "栃木県", "群馬県"
            , "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県"
            , "富山県", "石川県", "福井県", "山梨県", "長野県"
            , "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県"
            , "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県"
            , "鳥取県", "島根県", "岡山県", "広島県", "山口県"
            , "徳島県", "香川県", "愛媛県", "高知県", "福岡県"
            , "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県"
            , "鹿児島県", "沖縄県"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is read only when present, so a missing key leaves the field at its default:
        // null for kamonId and "" for kamonName.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1))
                kamonId = getArguments().getString(ARG_PARAM1);
            if (getArguments().containsKey(ARG_PARAM2))
                kamonName = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * configuration change時のbundle保存
     *
     * @param outState : 保存Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null values are skipped, so a missing id or name writes no key at all.
        if (kamonId != null)
            outState.putString(ARG_PARAM1, kamonId);

        if (kamonName != null)
            outState.putString(ARG_PARAM2, kamonName);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.post_kamon_yurai, container, false);

        //spinner
        Spinner spinner = (Spinner) v.findViewById(R.id.prefectureSpinner);
        // The adapter is built straight from prefectureStrings, so spinner positions match the
        // array indexes that are later formatted into prefectureId.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, prefectureStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        //家紋名
        TextView textView = (TextView) v.findViewById(R.id.kamonNameTextView);
        textView.setText(kamonName);

        //push button
        Button button = (Button) v.findViewById(R.id.submitButton);
        button.setOnClickListener(editListener);

        UrlImageView urlImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
        try {
            urlImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png");
        } catch (Exception e) {
            // nothing to do
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Reports this screen to Firebase Analytics, using the simple class name as both the
            // screen name and the class override. Failures are only printed.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // getActionBar() can return null, and the resulting exception is caught and printed,
            // so the title is just not set.
            getActivity().getActionBar().setTitle("みんなの家紋のはなし 投稿");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the AsyncTask worker thread. It builds the URL from the https and serverUrl string
     * resources plus the kamonYuraiPost.htm path ending in "?", and hands the parameters to
     * NetworkUtil.doGetHttp. It returns null if anything throws, including a detached fragment
     * making getActivity() null. Callers treat that the same as an empty or "fail" reply.
     */
    public String doPostYurai(String myojiKanji, String prefectureId, String yurai) {

        String returnData = null;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getText(R.string.https).toString());
        stringBuilder.append(getText(R.string.serverUrl).toString());
        stringBuilder.append("/mapp/kamonYuraiPost.htm?");
        try {
            ArrayList<NameValuePair> paramsPost = new ArrayList<>();
            paramsPost.add(new BasicNameValuePair("kamonId", kamonId));
            paramsPost.add(new BasicNameValuePair("myojiKanji", myojiKanji));
            paramsPost.add(new BasicNameValuePair("prefectureId", prefectureId));
            paramsPost.add(new BasicNameValuePair("yurai", yurai));
            // The app name is sent as a fixed value with every post.
            paramsPost.add(new BasicNameValuePair("appName", "名字由来Android"));

            // login情報にemail等も渡す
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            // Missing login values default to "", so a logged-out user still sends both
            // parameters, just empty.
            String email = sharedPreferences.getString(getText(R.string.email).toString(), "");
            paramsPost.add(new BasicNameValuePair("email", email));

            String hashedPassword = sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "");
            paramsPost.add(new BasicNameValuePair("hashedPassword", hashedPassword));

            NetworkUtil network = new NetworkUtil();
            network.doGetHttp(stringBuilder.toString(), paramsPost);
            returnData = network.getData();
        } catch (Exception e) {
        }
        return returnData;
    }

    /**
     * These flags are set on entry and cleared before each listener returns, so they only block a
     * call that arrives while the same handler is still running.
     */
    boolean submitButtonTapped = false;
    boolean confirmDialogTapped = false;

    /**
     * Checks run in order: comment, then surname, then prefecture. The first failing check shows
     * its own notice, clears the flag and returns, so only one notice appears per tap.
     */
    View.OnClickListener editListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (submitButtonTapped)
                return;

            submitButtonTapped = true;

            final String commentsStr;
            final String myojiKanjiStr;
            final Spinner spinner;
            final int prefecturePos;

            commentsStr = ((EditText) getView().findViewById(R.id.commentsText)).getText().toString();
            myojiKanjiStr = ((EditText) getView().findViewById(R.id.myojiKanjiEditText)).getText().toString();
            // Only the spinner is kept here; its position is read after the two text checks pass.
            spinner = (Spinner) getView().findViewById(R.id.prefectureSpinner);

            // 注:変数にコメントが入っているか確認
            if (commentsStr.length() == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("みんなの家紋のはなしを入力してください")
                        .setNeutralButton("OK", null)
                        .show();
                submitButtonTapped = false;
                return;
            }

            if (myojiKanjiStr.length() == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("名字を入力してください")
                        .setNeutralButton("OK", null)
                        .show();
                submitButtonTapped = false;
                return;
            }

            prefecturePos = spinner.getSelectedItemPosition();
            // Position 0 is the prompt entry, so it counts as no choice made.
            if (prefecturePos == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("お知らせ")
                        .setMessage("都道府県を選択してください")
                        .setNeutralButton("OK", null)
                        .show();
                submitButtonTapped = false;
                return;
            }

            // Only the positive button gets a listener. Cancel just closes the dialog and posts
            // nothing.
            new AlertDialog.Builder(getActivity())
                    .setTitle("入力内容を確定")
                    .setMessage("この内容で投稿します。")
                    .setPositiveButton("はい", new PostYuraiConfirmListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
            // Cleared as soon as the dialog is shown, so a new tap can open another confirmation
            // before this one is answered.
            submitButtonTapped = false;
        }
    };

    /**
     * All three values are read again from the views when the button is pressed, not taken from
     * editListener, so edits made while the dialog is open are what gets posted.
     */
    public class PostYuraiConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (confirmDialogTapped)
                return;
            confirmDialogTapped = true;

            if (which == DialogInterface.BUTTON_POSITIVE) {
                final String commentsStr = ((EditText) getView().findViewById(R.id.commentsText)).getText().toString();
                final String myojiKanjiStr = ((EditText) getView().findViewById(R.id.myojiKanjiEditText)).getText().toString();
                // Zero-pads the spinner position to two digits: position 1 gives "01" and position
                // 13 gives "13".
                final String prefectureId = String.format("%02d", ((Spinner) getView().findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    // Starts as "" so a failure before assignment still counts as an empty reply.
                    // An exception-free null return from doPostYurai also lands here.
                    String result = "";

                    protected void onPreExecute() {
                        // Stored in the fragment field so onPostExecute can dismiss it. The back
                        // key can cancel it, but a touch outside cannot.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("データ投稿中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {

                            result = doPostYurai(myojiKanjiStr, prefectureId, commentsStr);
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        // When the fragment is no longer attached, only the progress dialog is
                        // closed. No result dialog is built, since that would need an Activity.
                        if (getActivity() == null) {
                            try {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                            return;
                        }

                        // 投稿失敗
                        if (result == null || result.length() == 0 || result.equals("fail"))
                            new AlertDialog.Builder(getActivity()).setTitle("お知らせ")
                                    .setMessage("投稿できませんでした。")
                                    .setNeutralButton("OK", null)
                                    .show();
                        else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("投稿完了しました。")
                                    .setMessage("投稿内容が反映されるまで時間がかかります。しばらくお待ちください。")
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Create new fragment and transaction
                                            FragmentTransaction transaction =
                                                    getFragmentManager().beginTransaction();
                                            // pass myoji info
                                            Bundle bundle = new Bundle();
                                            // The surname typed in the form becomes the myojiKanji
                                            // argument of the next screen.
                                            bundle.putString("myojiKanji", myojiKanjiStr);

                                            Fragment newFragment = new SearchResultFragment();
                                            newFragment.setArguments(bundle);
                                            // Replace whatever is in the fragment container view with this fragment,
                                            // and add the transaction to the back stack
                                            transaction.replace(R.id.fragment, newFragment, "SearchResultFragment");
                                            transaction.addToBackStack(null);
                                            // Commit the transaction
                                            transaction.commit();
                                        }
                                    }).show();
                        }
                        // The progress dialog is dismissed only after the result dialog is shown,
                        // and dismiss errors are ignored.
                        try {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                };
                // Uses the thread pool executor, so this post runs without waiting behind other
                // AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Reached right after the task is started, because executeOnExecutor does not wait for
            // the task to finish.
            confirmDialogTapped = false;
        }
    }
    // end: post yurai
}
