/*
 * Lets a logged-in user post a crest image to the server as one multipart request, along with a
 * surname, crest name, prefecture, genre flags and description. When the screen starts and stored
 * credentials exist, a background thread fetches the user profile as JSON. A Handler then fills
 * and locks the nickname field on the main thread. The image button checks the media-read
 * permission and opens an image picker, and onActivityResult turns the picked image into a scaled,
 * EXIF-rotated bitmap kept in a shared field. The submit button validates the form and opens a
 * confirmation dialog, whose positive button starts an AsyncTask that calls doPostYurai and
 * reports the outcome.
 */
package net.obdefen.myojiAndroid;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that onStart can run this fragment's own run() on a new Thread for the
 * profile lookup, with handler carrying the result back.
 */
public class PostKamonYuraiImageFragment extends Fragment  implements Runnable {

    private OnFragmentInteractionListener mListener;
    /**
     * Used both as the permission request code and as the image picker's request code.
     */
    static final int REQUEST_CODE = 1;
    /**
     * Shared between the upload task's onPreExecute, which creates and shows it, and its
     * onPostExecute, which dismisses it.
     */
    private ProgressDialog progressDialog;


    /**
     * Index 0 is a prompt, followed by 47 prefectures. The spinner position is sent as a two-digit
     * prefectureId, so position 1 gives "01" and position 47 gives "47". editListener rejects
     * position 0.
     */
    private String[] prefectureStrings = new String[] {
            "都道府県を選択してください", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
            "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県",
            "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"
    };
    /**
     * Re-entry guards for the submit button and the confirm dialog. Each handler sets its flag on
     * entry and clears it again before returning, on every path.
     */
    boolean submitButtonTapped = false;
    boolean confirmDialogTapped = false;

    /** 画像用変数 **/
    Bitmap bitmap = null;

    public PostKamonYuraiImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // オプションメニューを表示させたいとき
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.post_kamon_yurai_image, container, false);


        // The adapter shows prefectureStrings in order and starts on index 0. An untouched spinner
        // therefore fails the prefecture check in editListener.
        Spinner spinner = (Spinner)v.findViewById(R.id.prefectureSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, prefectureStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        // 決定ボタンのリスナー登録
        Button submitButton = (Button) v.findViewById(R.id.submitButton);
        // The submit button only validates the form and asks for confirmation; the upload itself
        // starts from PostYuraiConfirmListener.
        submitButton.setOnClickListener(editListener);

        // 家紋画像ビューの取得
        UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);

        // 投稿画像取得ボタンのリスナー登録
        Button imageButton = (Button)v.findViewById(R.id.imageButton);
        // imageListener handles the permission check before opening the picker, so a first tap may
        // only show a permission request.
        imageButton.setOnClickListener(imageListener);


        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any failure in analytics or preference access is printed and ignored, so the screen
        // still appears.
        try {
            // Firebase　Analytics
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());


            // These are the same preference file and keys that doGet and doPostYurai read. An
            // empty string means the value was never stored.
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String p_email = prefs.getString(getText(R.string.email).toString(), "");
            String p_hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

            // ログイン検証
            if(p_email.length() != 0 && p_hashedPassword.length() != 0) {
                // ニックネームを取得するために呼び出す
                Thread thread = new Thread(this);
                // The profile lookup runs only when both email and hashed password are non-empty.
                // A logged-out user keeps an editable, empty nickname field. run() executes off
                // the main thread and reports back through handler.
                thread.start();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle saveedInstanceState) {
        super.onActivityCreated(saveedInstanceState);

        try {
            // タイトルを明示的に変更
            ActionBar ab = getActivity().getActionBar();
            // getActionBar returns the platform action bar, which is null when the activity has
            // none. The catch keeps that case from stopping the screen.
            ab.setTitle("家紋画像の投稿");
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_post_kamon_yurai_image, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if ( id == R.id.menu_qa ) {
            // フラグメントの差替え
            FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
            // データ引き渡し
            Bundle args = new Bundle();
            // HowToUseFragment receives this screen's identifier under the key "name".
            args.putString("name", "postKamonYuraiImage");

            HowToUseFragment howToUseFragment = new HowToUseFragment();
            howToUseFragment.setArguments(args);
            fragmentTransaction.replace(R.id.fragment,howToUseFragment,"HowToUseFragment");
            // Adding the replacement to the back stack lets Back return to this form instead of
            // leaving the activity.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** 画像投稿ボタンのクリックリスナー **/
    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Permissionのチェック
            String targetPermission;

            // Android 13 (API 33) and later grant gallery access through READ_MEDIA_IMAGES;
            // earlier releases use READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                targetPermission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                targetPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            if (ActivityCompat.checkSelfPermission(getActivity(), targetPermission ) != PackageManager.PERMISSION_GRANTED)
            {
                // 認証ダイアログを出す際に、以前に拒否されている場合は、認証の必要性を説明する
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), targetPermission))
                {
                    // shouldShowRequestPermissionRationale is true after an earlier denial. In
                    // that case the system request is not repeated; OK opens this app's details
                    // page in system settings so the user can grant access there.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("ストレージへのアクセスを許可してください")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivity(intent);
                                }
                            }).show();
                }
                else{
                    // 認証ダイアログを出す
                    ActivityCompat.requestPermissions(getActivity(), new String[]{targetPermission}, REQUEST_CODE);
                }
            }
            else
            {
                // 画像認証の許可済みの場合は、そのまま読み込む
                // 読み出しインテントの作成
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*"); // タイプ（画像）
                // The picked image comes back through onActivityResult. Only RESULT_OK is acted on
                // there, so a cancelled pick changes nothing.
                startActivityForResult(i, REQUEST_CODE);
            }
        }
    };

    /** 編集ボタンのクリックリスナー **/
    View.OnClickListener editListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // The flag blocks a second run while this handler is working. Every branch below
            // clears it again, so the button stays usable after a validation message.
            if(!submitButtonTapped) {
                submitButtonTapped = true;

                // 各テキストのセット
                final String comments = ((EditText) getView().findViewById(R.id.commentsText)).getText().toString();
                final String myojiKanji = ((EditText) getView().findViewById(R.id.myojiKanjiEditText)).getText().toString();
                final String kamonName = ((EditText) getView().findViewById(R.id.kamonNameEditText)).getText().toString();

                Spinner spinner = (Spinner)getView().findViewById(R.id.prefectureSpinner);

                // Checks run in this order and stop at the first failure: surname, crest name,
                // picked image, prefecture, then description. Nickname is not checked here.
                if (myojiKanji.length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("名字を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;

                } else if(kamonName.length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("家紋名を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;

                } else if(bitmap == null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("家紋画像を選択してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;

                } else if(spinner.getSelectedItemPosition() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("都道府県を選択してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;

                } else if(comments.length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("家紋の詳細を入力してください")
                            .setNeutralButton("OK", null)
                            .show();
                    submitButtonTapped = false;

                } else {
                    // ダイアログの表記
                    new AlertDialog.Builder(getActivity())
                            .setTitle("入力内容を確定")
                            .setMessage("この内容で投稿します。")
                            .setPositiveButton("はい", new PostYuraiConfirmListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                    submitButtonTapped = false;
                }
            }
        }
    };

    /** アクティビティの戻り値(トップの画像取得ボタンから) **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // 読み出しが成功したときのみ
        if (resultCode == Activity.RESULT_OK) {
            // in and c are declared outside the try so the finally blocks can close them when any
            // step fails.
            InputStream in = null;
            Cursor c = null;
            try {
                in = getActivity().getContentResolver().openInputStream(intent.getData());
                // The full-size decoded image goes into the shared bitmap field first and is
                // replaced further down by the scaled, rotated copy. If decoding returns null, the
                // scaling step throws, and bitmap stays null.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();

                ContentResolver cr = getActivity().getContentResolver();
                // The DATA column gives a file path, which is only needed for ExifInterface on
                // releases before Android 7.0. The path stays null if the cursor is null, empty or
                // lacks the column.
                String[] columns = { MediaStore.Images.Media.DATA };
                c = cr.query(intent.getData(), columns, null, null, null);
                // まず、moveToFirst()でレコード（カーソルの指す位置）に移動します
                // そして、その画像のファイルパスを取得します
                String path = null;
                if (c != null && c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(columns[0]);
                    if (columnIndex >= 0) {
                        path = c.getString(columnIndex);
                    }
                }

                // This is the same view set up in onCreateView, looked up again through getView
                // because it is not kept in a field.
                UrlImageView kamonImageView = (UrlImageView) getView().findViewById(R.id.kamonImageView);

                // ImageViewの向きを変更
                // 1)ExifInterfaceの呼び出し
                // 2)Orientationの取得
                int orientation = ExifInterface.ORIENTATION_UNDEFINED;
                // orientation stays ORIENTATION_UNDEFINED, meaning no rotation, when EXIF data
                // cannot be read; the error is only printed.
                try {
                    ExifInterface exifInterface;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        in = cr.openInputStream(intent.getData());
                        exifInterface = new ExifInterface(in);
                    } else {
                        exifInterface = new ExifInterface(path);
                    }
                    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

                // The image is first scaled to 480 pixels wide, with height = height*480/width
                // using integer division, and only then rotated. For example, a 4000x3000 photo
                // tagged ROTATE_90 becomes 480x360 and then 360x480. A 3000x4000 NORMAL photo
                // becomes 480x640 with no turn.
                Matrix matrix = new Matrix();
                // 3)orientationの値からdegreesを決定
                int degrees = orientation == ExifInterface.ORIENTATION_NORMAL ? 0 :
                        (orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
                                (orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
                                        (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0)));
                // 4)回転の実行
                matrix.postRotate(degrees);

                // リサイズ
                bitmap = Bitmap.createScaledBitmap(bitmap, 480, bitmap.getHeight()*480/bitmap.getWidth(), false);

                // ImageViewに表示するためにBitmapを変換
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The displayed bitmap is the same object that doPostYurai later compresses and
                // uploads, so the preview matches what is sent.
                kamonImageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                // Errors are only printed. If the image could not be decoded, bitmap remains null
                // and editListener will ask for an image again.
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    // The cursor is closed here whether or not decoding, querying or rotation
                    // failed.
                    c.close();
                }
            }
        }
    }

    /**
     * 投稿確認ダイアログのクリックリスナー
     */
    public class PostYuraiConfirmListener implements DialogInterface.OnClickListener {

        // はい
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // which == -1 is DialogInterface.BUTTON_POSITIVE. This listener is only attached to
            // the "yes" button; the cancel button has a null listener.
            if(!confirmDialogTapped) {
                confirmDialogTapped = true;
                // 「はい」が選択された場合
                if(which == -1) {
                    // 各テキストのセット
                    final String comments = ((EditText) getView().findViewById(R.id.commentsText)).getText().toString();
                    // Field values are read again at confirm time rather than reused from
                    // editListener, so they reflect the form when "yes" is tapped. The nickname
                    // may be the one handler filled in from the profile.
                    final String myojiKanji = ((EditText) getView().findViewById(R.id.myojiKanjiEditText)).getText().toString();
                    final String nickname = ((EditText) getView().findViewById(R.id.nicknameEditText)).getText().toString();
                    final String kamonName = ((EditText) getView().findViewById(R.id.kamonNameEditText)).getText().toString();

                    final Spinner spinner = (Spinner) getView().findViewById(R.id.prefectureSpinner);
                    // %02d left-pads the spinner position with a zero, so position 5 becomes "05".
                    // The code follows the order of prefectureStrings.
                    final String prefectureId = String.format("%02d", spinner.getSelectedItemPosition());
                    // onPreExecute writes the genre flags on the main thread before doInBackground
                    // reads them. AsyncTask guarantees that order. THREAD_POOL_EXECUTOR lets this
                    // task run in parallel rather than queueing behind other AsyncTasks on the
                    // serial executor.
                    new AsyncTask<Void, Void, Void>() {
                        // 投稿結果の文字列
                        String result = "";
                        // ジャンルの選択有無
                        String genrePlants = "0";
                        String genreAnimals = "0";
                        String genreNature = "0";
                        String genreBuildings = "0";
                        String genreItem = "0";
                        String genreCharacter = "0";
                        String genrePattern = "0";


                        @Override
                        protected void onPreExecute() {
                            // ダイアログの表示
                            progressDialog = new ProgressDialog(getActivity());
                            // The progress dialog is created with the current Activity.
                            // onPostExecute dismisses it after reporting the result.
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("データ投稿中・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // Back can cancel this dialog, but a touch outside cannot. Cancelling
                            // only hides the dialog; no cancel listener is set, so the upload
                            // keeps running.
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            // ジャンルCheckBoxの各結果を取得
                            CheckBox plants = (CheckBox) getView().findViewById(R.id.genrePlantsCheckBox);
                            CheckBox animals = (CheckBox) getView().findViewById(R.id.genreAnimalsCheckBox);
                            CheckBox nature = (CheckBox) getView().findViewById(R.id.genreNatureCheckBox);
                            CheckBox buildings = (CheckBox) getView().findViewById(R.id.genreBuildingsCheckBox);
                            CheckBox item = (CheckBox) getView().findViewById(R.id.genreItemCheckBox);
                            CheckBox character = (CheckBox) getView().findViewById(R.id.genreCharacterCheckBox);
                            CheckBox pattern = (CheckBox) getView().findViewById(R.id.genrePatternCheckBox);

                            // チェックボックスのチェック値を元にジャンルを決定
                            if (plants.isChecked()) {
                                // Each genre is sent as "1" when its box is checked and "0"
                                // otherwise, so several genres can be flagged in one post.
                                genrePlants = "1";
                            }
                            if (animals.isChecked()) {
                                genreAnimals = "1";
                            }
                            if (nature.isChecked()) {
                                genreNature = "1";
                            }
                            if (buildings.isChecked()) {
                                genreBuildings = "1";
                            }
                            if (item.isChecked()) {
                                genreItem = "1";
                            }
                            if (character.isChecked()) {
                                genreCharacter = "1";
                            }
                            if (pattern.isChecked()) {
                                genrePattern = "1";
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // 投稿の実行（画像ありの場合）
                            try {
                                // doPostYurai catches its own errors. result is therefore the
                                // response body, an empty string for a non-200 reply, or null
                                // after an exception.
                                result = doPostYurai(myojiKanji, nickname, kamonName, prefectureId,
                                        comments, genrePlants, genreAnimals, genreNature,
                                        genreBuildings, genreItem, genreCharacter, genrePattern);
                            } catch (Exception e) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // The fragment may have been detached during the upload. Without an
                            // Activity, no dialog can be built, so the method stops here.
                            if (getActivity() == null) {
                                return;
                            }
                            // 登録結果をユーザーへ通知
                            if (result != null && result.length() != 0 && !result.equals("fail")) {
                                // The success dialog's OK button pops the back stack, leaving this
                                // form for the previous screen.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("投稿完了しました。")
                                        .setMessage("投稿内容が反映されるまで時間がかかります。しばらくお待ちください。")
                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                FragmentManager fragmentManager = getFragmentManager();
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();

                                                Bundle args = new Bundle();
                                                args.putString("myojiKanji", myojiKanji);
                                                // 選択画面に戻る
                                                getFragmentManager().popBackStack();
                                            }
                                        })
                                        .show();
                            }else{
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("お知らせ")
                                        .setMessage("投稿できませんでした。")
                                        .setNeutralButton("OK", null)
                                        .show();
                            }

                            try {
                                // Any exception raised while dismissing the progress dialog is
                                // ignored.
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            } catch (Exception e) {}
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // キャンセルが選択された場合、何も起こらない
                }
                // The flag is cleared as soon as the task has been started, not when the upload
                // finishes.
                confirmDialogTapped = false;
            }
        }
    }

    // ###############
    // ### 投稿通信 ###
    // ###############

    /**
     * 家紋画像の投稿
     * @return 通信結果（戻り値）
     */
    public String doPostYurai(String myojiKanji, String nickname, String kamonName, String prefectureId, String yurai,
                              String genrePlants, String genreAnimals, String genreNature, String genreBuildings,
                              String genreItem, String genreCharacter, String genrePattern) {
        // 戻り値受け取り用の変数
        String result = "";
        // file is declared outside the try so the finally can delete the temporary image even when
        // the request fails.
        File file = null;
        try {
            // The upload endpoint is built from the R.string.https prefix plus a fixed host and
            // path. doGet uses R.string.serverUrl instead.
            String url = getText(R.string.https) + "upload.example/mapp/kamonYuraiPostImage.htm";

            // 接続及び入出力
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // The "ClientName" header carries the same value that doGet sends.
            HttpPost post = new HttpPost(url);
            // クライアント名の指定
            post.setHeader("ClientName", "myojiAndroid");
            // パラメータの設定(二つ目で文字コード指定)
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Free-text fields carry an explicit UTF-8 charset so Japanese input is encoded
            // predictably. The prefecture code, genre flags and credentials use StringBody's
            // default charset.
            builder.addPart("myojiKanji", new StringBody(myojiKanji, Charset.forName("UTF-8")));
            builder.addPart("nickname", new StringBody(nickname, Charset.forName("UTF-8")));
            builder.addPart("kamonName", new StringBody(kamonName, Charset.forName("UTF-8")));
            builder.addPart("prefectureId", new StringBody(prefectureId));
            builder.addPart("yurai", new StringBody(yurai, Charset.forName("UTF-8")));
            builder.addPart("genrePlants", new StringBody(genrePlants));
            builder.addPart("genreAnimals", new StringBody(genreAnimals));
            builder.addPart("genreNature", new StringBody(genreNature));
            builder.addPart("genreBuildings", new StringBody(genreBuildings));
            builder.addPart("genreItem", new StringBody(genreItem));
            builder.addPart("genreCharacter", new StringBody(genreCharacter));
            builder.addPart("genrePattern", new StringBody(genrePattern));
            builder.addPart("appName", new StringBody("名字Android", Charset.forName("UTF-8")));

            // Credentials are re-read from preferences on the background thread at send time, so
            // the post uses whatever is stored then.
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String p_email = prefs.getString(getText(R.string.email).toString(), "");
            String p_hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

            builder.addPart("email", new StringBody(p_email));
            builder.addPart("hashedPassword", new StringBody(p_hashedPassword));


            //手順１：空のFileオブジェクトをテンポラリファイルとして作成
            FileBody fileBody;
            // FileBody needs a File, so the bitmap is written to a temporary .jpg in the app's
            // internal files directory. The finally block deletes it whether or not the request
            // succeeds.
            file = File.createTempFile("temp", ".jpg", getActivity().getFilesDir());
            //手順２ ：ファイルのOutputStramを作成
            FileOutputStream fos = new FileOutputStream(file);
            //手順３：bitmapに対して圧縮をかけ、出力
            //手順の追加 ：bytearrayoutputstreamからbyteを取り出す
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 70 shrinks the upload. bitmap must be non-null here; editListener
            // checks this before the confirm dialog can appear. A null would throw and end in the
            // catch, which returns null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            fos.write(bos.toByteArray(),0,bos.toByteArray().length);
            fos.close();
            fileBody = new FileBody(file);
            builder.addPart("image", fileBody);

            // builder.build() assembles all text parts and the image part into one
            // multipart/form-data body.
            post.setEntity(builder.build());
            // リクエストを送信しレスポンスを受信
            HttpResponse httpRes = httpClient.execute(post);

            // ステータスコードの確認
            final int statusCode = httpRes.getStatusLine().getStatusCode();
            // Only HTTP 200 yields the body. Any other status leaves result as the empty string,
            // which the caller treats as failure.
            if (statusCode == HttpStatus.SC_OK) {
                // 取得したインターネット上のデータを文字列として取得
                result = EntityUtils.toString(httpRes.getEntity(), "UTF-8");
            } else {
                String error = "ERROR:HttpStatus:" + statusCode;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // null marks an exception, as distinct from the empty string of a non-200 reply;
            // onPostExecute treats both the same way.
            result = null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        return result;
    }

    /**
     * Written by run() on the background thread and read by handler on the main thread after the
     * message arrives.
     */
    String str;
    /**
     * 下記のスレッドにより、UIスレッドとは別にRead処理を行う.
     */
    public void run() {
        // ユーザー情報を取得
        str = doGet();
        //メインスレッドに通知する.
        handler.sendEmptyMessage(0);
    }

    /**
     * 下記のハンドラにより、スレッド確保したread処理の結果をUIに反映する.
     */
    private Handler handler = new Handler() {
        // A Handler built with the no-argument constructor is bound to the Looper of the thread
        // that creates the fragment, normally the main thread, so views can be touched here.
        public void handleMessage(Message msg) {
            try{
                // Only a non-empty body other than "fail" is parsed. A null from doGet, which
                // covers both network errors and non-200 replies, leaves the nickname field
                // editable.
                if(str != null && str.length() != 0 && !str.equals("fail")) {

                    Map<String, String> map = parseJSON(str);

                    EditText nicknameEditText = (EditText) getView().findViewById(R.id.nicknameEditText);
                    // The server's nickname is shown and the field is disabled, so a logged-in
                    // user posts under that name.
                    nicknameEditText.setText(map.get("nickname"));
                    nicknameEditText.setEnabled(false);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    public String doGet() {
        // The page ends in '?', so the encoded pairs below are appended directly as the query
        // string.
        String page = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPageJSON.htm?";
        String result = null;
        try {
            // 検索クエリ
            List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();

            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String p_email = prefs.getString(getText(R.string.email).toString(), "");
            String p_hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
            param.add(new BasicNameValuePair("email", p_email));
            param.add(new BasicNameValuePair("hashedPassword", p_hashedPassword));
            // URLEncodedUtils.format joins the pairs as email=<value>&hashedPassword=<value>,
            // percent-encoding each value as UTF-8.
            String pram2 = URLEncodedUtils.format(param, "UTF-8");

            // HTTP Get生成
            HttpGet httpGet = new HttpGet(page+pram2);
            // パラメーター設定
            httpGet.setHeader("ClientName", "myojiAndroid");
            // HttpClient
            HttpClient httpClient = new DefaultHttpClient();
            // リクエスト送信結果
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 結果取得
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }else {
                // A non-200 status is thrown so it reaches the same catch as network errors, and
                // both return null.
                throw new Exception("");
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Returns a map whose values are the text forms of fixed JSON fields.
     */
    public Map<String, String> parseJSON(String result) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            // Keys are read one after another. A missing key throws JSONException, which is
            // swallowed, so the map keeps only the entries put before it. If "AGE" were absent,
            // only email and nickname would be present. Invalid JSON yields an empty map, and
            // map.get("nickname") then returns null.
            JSONObject obj = new JSONObject(result);

            map.put("email", obj.get("EMAIL").toString());
            map.put("nickname", obj.get("NICKNAME").toString());
            map.put("age", obj.get("AGE").toString());
            map.put("sex", obj.get("SEX").toString());
            map.put("job", obj.get("JOB").toString());
            map.put("imageFileName", obj.get("IMAGEFILENAME").toString());
            map.put("userId", obj.get("USERID").toString());
            map.put("isPremium", obj.get("isPremium").toString());
        } catch (JSONException e) {

        }
        return map;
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
