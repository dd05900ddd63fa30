/*
 * Lets a user write the origin of a surname, attach an optional photo, and post both to a server.
 * The photo is picked from the gallery, decoded, scaled to 480 pixels wide, rotated by its EXIF
 * orientation and kept in the shared bitmap field until posting. The submit button checks the text
 * and opens a confirm dialog, whose yes button starts a background task that calls doPostYurai.
 * The task's onPostExecute reports failure or success, and on success the user can go on to
 * SearchResultFragment for the same surname.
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
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import jp.sharakova.android.urlimageview.UrlImageView;

/**
 * Fragment for posting the origin of a surname, optionally with an image.
 */
public class PostYuraiFragment extends Fragment {
    // argument key for the surname
    private static final String ARG_PARAM1 = "myojiKanji";
    /**
     * Flags used as re-entry guards by the two click handlers; each is set at the start of a
     * handler and cleared before it returns.
     */
    boolean submitButtonTapped = false;
    boolean confirmDialogTapped = false;
    /**
     * Holds the picked, scaled and rotated image; when it is non-null it is sent as an "image"
     * part and also adds an image format note to the failure message.
     */
    Bitmap bitmap = null;
    String myojiKanji;
    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    public PostYuraiFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The surname comes only from the fragment arguments, so the field stays null when the
        // fragment is created without them.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) {
                myojiKanji = getArguments().getString(ARG_PARAM1);
            }
        }
    }

    // インスタンスの状態を保存
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key as the creation argument, so the saved bundle and the argument
        // bundle share one shape.
        if (myojiKanji != null) {
            outState.putString(PostYuraiFragment.ARG_PARAM1, myojiKanji);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The submit and image buttons get the listener fields below, so all user actions go
        // through those two handlers.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.post_yurai, container, false);
        TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
        titleTextView.setText(myojiKanji + "さん みんなの名字の由来 投稿");

        Button submitButton = (Button)view.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(editListener);
        Button imageButton = (Button)view.findViewById(R.id.imageButton);
        imageButton.setOnClickListener(imageListener);
        return view;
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
            // Reports the screen under the simple class name; any failure here is printed and
            // ignored so the screen still opens.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // getActionBar may return null for activities without a platform action bar; the
            // resulting exception is caught and only printed.
            getActivity().getActionBar().setTitle("みんなの名字の由来投稿");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /************************************** Button Listenerここから **************************************/

    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any image type may be picked; the result comes back to onActivityResult with request
            // code 1.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent,1);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any successful activity result is handled as an
        // image pick; cancel or error leaves the previous bitmap unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    // The first stream is used up by decoding, which is why a second stream or a
                    // file path is opened below just to read the EXIF data.
                    InputStream input = getActivity().getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    ContentResolver cr = getActivity().getContentResolver();

                    UrlImageView urlImageView = (UrlImageView) getView().findViewById(R.id.imageView);
                    int orientation = 0;
                    try {
                        ExifInterface exifInterface;
                        // From API 24 EXIF can be read straight from a content stream; older
                        // releases need a file path, taken from the media store DATA column of the
                        // picked URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            input = cr.openInputStream(data.getData());
                            exifInterface = new ExifInterface(input);
                            input.close();
                        } else {
                            String[] columns = {MediaStore.Images.Media.DATA};
                            Cursor c = cr.query(data.getData(), columns, null, null, null);
                            try {
                                c.moveToFirst();
                                exifInterface = new ExifInterface(c.getString(0));
                            } finally {
                                c.close();
                            }
                        }
                        // A missing tag yields 0, and any failure while reading EXIF also leaves
                        // orientation at 0, so the image is then not rotated.
                        orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the three pure rotation values map to an angle; mirrored or unknown
                    // orientations fall to the default and keep 0 degrees.
                    int rotate = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        default:
                            break;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // Width is fixed at 480 and height keeps the aspect ratio with integer math,
                    // for example 1200x900 gives 900*480/1200 = 360, so 480x360.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 480, bitmap.getHeight() * 480/bitmap.getWidth(), false);
                    // Rotation runs after scaling, so with a 90 degree tag the 480x360 bitmap
                    // becomes 360x480 and the 480 width limit applies before rotation.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    urlImageView.setImageBitmap(bitmap);
                    break;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
        }
    }
    /**
     * Empty text only shows a notice; otherwise a confirm dialog is shown, and its yes button
     * alone leads to posting.
     */
    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!submitButtonTapped) {
                submitButtonTapped = true;
                EditText editText = (EditText) getView().findViewById(R.id.commentsText);
                String yurai = editText.getText().toString();
                // Only a length of zero is rejected, so text made of spaces passes this check.
                if (yurai.length() == 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("みんなの名字の由来を入力してください").setNeutralButton("OK", null).show();
                } else {
                    new AlertDialog.Builder(getActivity()).setTitle("入力内容を確定").setMessage("この内容で投稿します。").setPositiveButton("はい", new PostYuraiConfirmListener()).setNegativeButton("キャンセル", null).show();
                }
                submitButtonTapped = false;
            }
        }
    };

    /**
     * Runs the upload when the confirm dialog's yes button is pressed; the text is read again from
     * the field at that moment.
     */
    public class PostYuraiConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!confirmDialogTapped) {
                confirmDialogTapped = true;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EditText editText = (EditText) getView().findViewById(R.id.commentsText);
                    String yurai = editText.getText().toString();
                    // 通信はAsyncTaskで行う（実行は以下のクラス）
                    new AsyncTask<Void, Void, Void>() {
                        // Starts as an empty string, so an exception swallowed in doInBackground
                        // leaves a value that onPostExecute treats as failure.
                        String result = "";

                        @Override
                        protected void onPreExecute() {
                            // 非同期処理の前に呼ばれる（通信制御の外）
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("データ投稿中・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // Back can close the spinner, but touches outside it do not; closing
                            // it does not stop the upload.
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Runs on the thread pool, while getText and getActivity inside
                                // doPostYurai still need the fragment to be attached.
                                result = doPostYurai(myojiKanji, yurai);
                            } catch (Exception e) {

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void ignore) {
                            // If the fragment was detached during the upload, no dialog can be
                            // built, so the method leaves at once.
                            if (getActivity() == null) {
                                return;
                            }
                            // Failure covers three cases: null when doPostYurai threw, an empty
                            // string on a non-200 status or a swallowed exception, and a body of
                            // exactly "fail" sent by the server.
                            if (result == null || result.length() == 0 || result.equals("fail")) {
                                String gazouAlert = "";
                                if (bitmap != null) {
                                    gazouAlert = "画像はjpgまたはpng形式のみ使用できます。";
                                }
                                new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage("投稿できませんでした。しばらくお待ちいただき、再度お試しください。" + gazouAlert).setNeutralButton("OK", null).show();
                            } else {
                                // On success, pressing OK replaces this fragment with
                                // SearchResultFragment for the same surname and adds the change to
                                // the back stack, so back returns here.
                                new AlertDialog.Builder(getActivity()).setTitle("投稿完了しました").setMessage("投稿内容が反映されるまで時間がかかります。しばらくお待ちください。").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 現在のFragmentを削除
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("myojiKanji", myojiKanji);
                                        Fragment fragment = new SearchResultFragment();
                                        fragment.setArguments(bundle);
                                        transaction.replace(R.id.fragment, fragment, "SearchResultFragment");
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    }
                                }).show();
                            }
                            // ProgressBarの制御
                            try {
                                // The spinner is closed only after the result dialog is shown;
                                // errors while dismissing are ignored.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss(); // progressBar消す
                                }
                            } catch (Exception e) {
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Cleared right after the task is started, not when it ends, so the guard only
                // covers this one click call.
                confirmDialogTapped = false;
            }
        }
    }

    /************************************** Button Listenerここまで **************************************/
    /************************************** 通信用ここから **************************************/
    public String doPostYurai(String myojiKanji, String yurai) {
        // Declared outside the try so the finally block can delete the temporary image on every
        // exit path.
        File file = null;
        try {
            String https = getText(R.string.https).toString();
            String serverUrl = getText(R.string.serverUrl).toString();
            // The address is the two string resources joined with a fixed path, so both resources
            // must fit together into one valid URL.
            String postURL = https + serverUrl + "/mapp/yuraiPost.htm";
            DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(postURL);
            httpPost.setHeader("ClientName", "myojiAndroid");
            MultipartEntityBuilder meb = MultipartEntityBuilder.create();

            // Every text part is UTF-8 encoded so that the kanji surname and the origin text keep
            // their characters in the multipart form.
            StringBody myojiKanjiBody = new StringBody(myojiKanji, Charset.forName("UTF-8"));
            meb.addPart("myojiKanji", myojiKanjiBody);
            StringBody yuraiBody = new StringBody(yurai, Charset.forName("UTF-8"));
            meb.addPart("yurai", yuraiBody);
            StringBody appNameBody = new StringBody("名字由来Android", Charset.forName("UTF-8"));
            meb.addPart("appName", appNameBody);
            // The email and hashed password come from the app's private preferences; if the keys
            // are missing, empty strings are sent.
            SharedPreferences sp = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            StringBody emailBody = new StringBody(sp.getString(getText(R.string.email).toString(), ""), Charset.forName("UTF-8"));
            meb.addPart("email", emailBody);
            StringBody passwordBody = new StringBody(sp.getString(getText(R.string.hashedPassword).toString(), ""), Charset.forName("UTF-8"));
            meb.addPart("hashedPassword", passwordBody);
            // The bitmap is compressed to JPEG at quality 70 and written to a temporary file in
            // the app's files directory, since FileBody sends from a file.
            if (bitmap != null) {
                file = File.createTempFile("temp", ".jpg", getActivity().getFilesDir());
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(os.toByteArray(), 0, (os.toByteArray()).length);
                } finally {
                    fos.close();
                }
                FileBody fileBody = new FileBody(file);
                meb.addPart("image", fileBody);
            }

            httpPost.setEntity(meb.build());

            HttpResponse response = httpClient.execute(httpPost);
            int httpStatus = response.getStatusLine().getStatusCode();
            // Any status other than 200 returns an empty string and any exception returns null;
            // the caller treats both as failure, and only a 200 body reaches it as text.
            if (httpStatus != HttpStatus.SC_OK) {
                return "";
            } else {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (file != null) {
                // Runs after both return paths and after exceptions, so the temporary JPEG is
                // removed whether or not the request succeeded.
                file.delete();
            }
        }
    }
}
