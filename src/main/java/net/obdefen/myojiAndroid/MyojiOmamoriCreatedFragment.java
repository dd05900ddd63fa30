/*
 * Renders a surname onto a chosen omamori image and saves the result as a JPEG. onCreate reads the
 * arguments, loads the brush font, shows a progress dialog and starts a thread whose only job is
 * to post a message to the handler. The handler adds an invisible DrawingView to the layout, waits
 * three seconds on a pool thread, then shows the view and calls saveImage before dismissing the
 * dialog. saveImage always keeps a private copy in app storage, records it in the SQLite history
 * and, when external storage is mounted, also publishes a public copy.
 */
package net.obdefen.myojiAndroid;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyojiOmamoriCreatedFragment extends Fragment implements Runnable {

    /**
     * Return codes of sdcardWriteReady that pick the branch in saveImage.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;

    /**
     * Argument keys, also reused as keys in onSaveInstanceState.
     */
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "productId";

    private OnFragmentInteractionListener mListener;

    /**
     * Last bitmap captured from drawingView's drawing cache; every saveImage branch overwrites it
     * before compressing.
     */
    Bitmap bmp;

    /**
     * Created in the handler and read by saveImage, so saveImage may only run after the handler
     * has added the view.
     */
    View drawingView;
    private String myojiKanji = "";
    private int omamoriId;
    private String productId = "";

    /**
     * Loaded once in onCreate and applied to the Paint in DrawingView.onDraw.
     */
    Typeface tKaisho;

    private ProgressDialog progressDialog;

    SqliteUserData sqliteUserData;
    /**
     * Only the pre-Q external branch of saveImage writes this field, with the absolute public
     * path; the other branches declare locals of the same name that shadow it.
     */
    String imgFileName;

    public MyojiOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, myojiKanji keeps its empty-string default; a key that is absent from
        // the arguments yields null, and onDraw then calls length() on it.
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            productId = getArguments().getString(ARG_PARAM4);
        }

        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");

        // Shared user database used by saveImage to insert the history row for each created image.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("作成中");
        progressDialog.setMessage("名字御守を作成しています。\nしばらくお待ちください・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can cancel the dialog, but touching outside cannot; the handler and onPostExecute
        // check isShowing() before dismissing.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Started last, after the dialog is shown; run() only posts a message, so the drawing
        // itself happens on the handler's thread.
        Thread t = new Thread(this);
        t.start();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the name and id are stored; onCreate reads its values from getArguments(), not from
        // savedInstanceState.
        if (myojiKanji != null) {
            outState.putString(ARG_PARAM2, myojiKanji);
        }
        outState.putInt(ARG_PARAM3, omamoriId);

        super.onSaveInstanceState(outState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.myoji_omamori_created, container, false);

        ImageButton ib = (ImageButton)rootView.findViewById(R.id.omamoriImageButton);
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the image opens the selection screen for the same surname;
                // addToBackStack lets Back return here.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("myojiKanji", myojiKanji);
                MyojiOmamoriSelectFragment fragment = new MyojiOmamoriSelectFragment();
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment, fragment, "MyojiOmamoriSelectFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        return rootView;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // Firebase アクセス解析
    public void onStart() {
        super.onStart();
        try {
            // Skips reporting when the fragment is not attached; the class's simple name is sent
            // as both the screen name and the class override.
            if (! isAdded()) {
                return;
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Hides the activity's shared web view while this screen is shown; if the view is
            // missing, the resulting exception is only printed.
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
            appsWebView.setVisibility (View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // getActionBar() returns null when the activity has no framework action bar; the
            // resulting exception is caught and printed.
            getActivity().getActionBar().setTitle("名字御守");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructed the fragment, not on the worker thread started in onCreate.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // isVisible() is false unless the fragment is added, has a view and is not hidden; in
            // that case no image is drawn and only the dialog is dismissed.
            if (isVisible()) {

                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linearLayout);

                // 描画用のViewをLinearLayoutに追加し、描画を待ってから保存する
                drawingView = new DrawingView(getActivity());

                // The view is added invisible so the layout reserves its measured size; it becomes
                // visible only after the delay.
                drawingView.setVisibility(View.INVISIBLE);
                layout.addView(drawingView);
                drawingView.refreshDrawableState();
                drawingView.setBackgroundColor(Color.WHITE);
                drawingView.invalidate();

                AsyncTask<Void, Void, Void> asynctek = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // A fixed three-second wait on the thread pool before saving; an
                            // interrupt just ends the wait early.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {

                        // The view may have been destroyed during the wait; in that case nothing
                        // is saved and only the dialog is closed.
                        if (getView() == null) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }

                        // Made visible, together with the caption text, before saveImage captures
                        // the drawing cache.
                        drawingView.setVisibility(View.VISIBLE);

                        TextView t = (TextView) getView().findViewById(R.id.textView);
                        t.setVisibility(View.VISIBLE);

                        //画像の保存
                        saveImage();

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                };

                // THREAD_POOL_EXECUTOR lets the sleep run in parallel with other AsyncTasks
                // instead of queuing behind them on the serial executor.
                asynctek.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    public void run() {
        handler.sendEmptyMessage(0);
    }

    /**
     * Bitmapの描画を行うViewを内部クラスで定義します。
     */
    public class DrawingView extends View {
        /**
         * Scale factor relative to a 320-unit-wide layout; set at the start of each onDraw and
         * used for every position and text size.
         */
        float viewDensity = 0;

        public DrawingView(Context context) {
            super(context);
            setDrawingCacheEnabled(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int targetWidth = metrics.widthPixels;
            // For example, a screen 1080 pixels wide gives a density of 1080 / 320 = 3.375.
            viewDensity = metrics.widthPixels / 320.0f;

            try{
                // The id is zero-padded to two digits, so omamoriId 3 opens
                // myoji_omamori/myoji_img_03.png; if loading fails, the exception is printed and
                // the surname is still drawn.
                InputStream inputStream = getResources().getAssets().open("myoji_omamori/myoji_img_" + String.format("%02d", omamoriId) + ".png");
                Bitmap rawImg = BitmapFactory.decodeStream(inputStream);
                SoftReference softRawImg = new SoftReference(rawImg);

                Rect srcRect = new Rect(0, 0, rawImg.getWidth(), rawImg.getHeight());
                // The image is drawn at half its pixel size in layout units and centred in 320
                // units. With width 600 and density 3.375, left = (320 - 300) / 2 * 3.375 = 33.75,
                // truncated to 33, and right = 33.75 + 300 * 3.375, truncated to 1046.
                Rect distRect = new Rect((int)(((targetWidth / viewDensity - rawImg.getWidth() / 2) / 2) * viewDensity), 0, (int)(((targetWidth / viewDensity - rawImg.getWidth() / 2) / 2) * viewDensity + rawImg.getWidth() / 2 * viewDensity), (int)(rawImg.getHeight() / 2 * viewDensity));
                canvas.drawBitmap((Bitmap) softRawImg.get(), srcRect, distRect, null);

                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            Paint paint = new Paint();
            paint.setARGB( 255, 0, 0, 0);
            paint.setAntiAlias(true);

            paint.setTypeface(tKaisho);
            // setColor replaces the black set by setARGB, so the surname is painted white in the
            // brush font.
            paint.setColor(Color.WHITE);

            // Text size falls as the surname gets longer: more than 5 characters uses 25 units, 4
            // or 5 uses 50, 3 uses 70, and 0 to 2 uses 90, each multiplied by viewDensity.
            if (myojiKanji.length() > 5) {
                paint.setTextSize(25 * viewDensity);
                // Centring assumes each character is about as wide as the text size. For two
                // characters at 90 units and density 3.375, x = 540 - 90 * 2 * 3.375 / 2 = 236.25;
                // every branch uses a baseline of 390 units, which is 1316.25 pixels.
                float x = targetWidth / 2 - 25 * myojiKanji.length() * viewDensity / 2;
                float y = 390 * viewDensity;
                canvas.drawText(myojiKanji, x, y, paint);
            } else if (myojiKanji.length() > 3) {
                paint.setTextSize(50 * viewDensity);
                float x = targetWidth / 2 - 50 * myojiKanji.length() * viewDensity / 2;
                float y = 390 * viewDensity;
                canvas.drawText(myojiKanji, x, y, paint);
            } else if (myojiKanji.length() > 2) {
                paint.setTextSize(70 * viewDensity);
                float x = targetWidth / 2 - 70 * myojiKanji.length() * viewDensity / 2;
                float y = 390 * viewDensity;
                canvas.drawText(myojiKanji, x, y, paint);
            } else {
                paint.setTextSize(90 * viewDensity);
                float x = targetWidth / 2 - 90 * myojiKanji.length() * viewDensity / 2;
                float y = 390 * viewDensity;
                canvas.drawText(myojiKanji, x, y, paint);
            }
        }

        //onMeasure()をOverrideして、Viewサイズを指定します。
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float defaultDensity = metrics.widthPixels / 320.0f;

            // Forces an exact size regardless of the parent: full screen width by 470 units tall,
            // for example 1080 by 1586 pixels. The 390-unit baseline therefore falls inside the
            // view.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)(470 * defaultDensity), View.MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Bitmapを保存するメソッド
     */
    private boolean saveImage(){

        // Only MEDIA_MOUNTED counts as writable; any other state, including read-only, takes the
        // local-only branch.
        int status = sdcardWriteReady();
        if(status == SAVE_TO_SD){
            // SDカードに書き込み
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // mkdir creates just this one folder, relying on the external storage root already
                // existing.
                File dir = new File (Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
                if( dir.exists() == false ){
                    dir.mkdir();
                }

                String path = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";

                File detectDuplicateFile = new File(path);

                // Keeps regenerating the millisecond timestamp until it names a file that does not
                // exist yet.
                while(detectDuplicateFile.exists()) {
                    path = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    detectDuplicateFile = new File(path);
                }

                FileOutputStream fos = null;
                try {

                    drawingView.setDrawingCacheEnabled(true);
                    // Copies the cache so the bitmap still holds the drawing after the cache is
                    // disabled below.
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                    // 内部ストレージに保存する画像名を作成
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date imgDate = new Date();
                    String imgFileName = sdf.format(imgDate) + ".jpg";

                    // The private copy is named by local time to the second, so two saves within
                    // the same second use the same name.
                    fos = getActivity().openFileOutput(imgFileName, Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();
                    // History timestamps are stored in whole seconds since the epoch.
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, imgFileName, imgDate.getTime() / 1000L);

                    // Runs after the capture, so the transparent background does not affect the
                    // saved bitmap.
                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);

                    // The same bitmap is compressed again, at the same quality 80, to the public
                    // path; closeQuietly in finally then closes it a second time, which has no
                    // effect.
                    fos = new FileOutputStream(path);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                    fos.close();

                    this.imgFileName = path;
                    String[] paths = new String[1];
                    paths[0] = path;
                    String[] mimeTypes = new String[1];
                    mimeTypes[0] = "image/jpeg";
                    // Asks the media scanner to index the new JPEG so gallery apps can find it;
                    // the listener only logs the result.
                    MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(fos);
                }
                return false;
            } else {

                String imgFileName = System.currentTimeMillis() + ".jpg";
                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.DISPLAY_NAME, imgFileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // IS_PENDING 1 keeps the new MediaStore entry hidden from other apps until it is
                // cleared after the write succeeds.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
                Uri uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

                // From Q onward, the public copy is written through the content resolver instead
                // of a file path; try-with-resources closes the stream.
                try (OutputStream output = getActivity().getContentResolver().openOutputStream(uri)) {

                    drawingView.setDrawingCacheEnabled(true);
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);

                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);

                    // 内部ストレージに保存する画像名を作成
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date imgDate = new Date();
                    String myojiImgFileName = sdf.format(imgDate) + ".jpg";

                    try (FileOutputStream fos = getActivity().openFileOutput(myojiImgFileName, Context.MODE_PRIVATE)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    }
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, myojiImgFileName, imgDate.getTime() / 1000L);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure, the pending MediaStore row is deleted so no empty image
                    // is left behind, and false is returned.
                    contentResolver.delete(uri, null, null);
                    return false;
                }
                // Clearing IS_PENDING publishes the finished image; the method then falls through
                // to return true.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                contentResolver.update(uri, values, null, null);
            }

        } else if (status == SAVE_TO_LOCAL) {
            String imgFileName = System.currentTimeMillis() + ".jpg";
            FileOutputStream fos = null;
            try {

                drawingView.setDrawingCacheEnabled(true);
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                // 内部ストレージに保存する画像名を作成
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date imgDate = new Date();
                // This assignment targets the local variable declared above, not the field.
                imgFileName = sdf.format(imgDate) + ".jpg";

                fos = getActivity().openFileOutput(imgFileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, imgFileName, imgDate.getTime() / 1000L);

                drawingView.setDrawingCacheEnabled(false);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                closeQuietly(fos);
            }

            // The image is still saved privately and added to history; the long toast only reports
            // that external storage was unavailable.
            Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Called once scanFile has processed the path; it only logs the path.
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.v("OnScanCompletedListener",
                    "Scan completed: path = " + path);
        }
    };

    /**
     * Null streams are ignored, and a failing close is printed instead of thrown, so it can run in
     * finally blocks.
     */
    private void closeQuietly(OutputStream os) {
        if (os == null) {
            return;
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int sdcardWriteReady(){
        String status = Environment.getExternalStorageState();

        // getExternalStorageState() is compared as a string against MEDIA_MOUNTED.
        if(!status.equals(Environment.MEDIA_MOUNTED)){
            return SAVE_TO_LOCAL;
        }else {
            return SAVE_TO_SD;
        }
    }

    private Bitmap downloadImage(String URL) {
        Bitmap bitmap = null;
        InputStream in = null;
        int responseCode = -1;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            request.setURI(new URI(URL));
            HttpResponse response = httpclient.execute(request);
            responseCode = response.getStatusLine().getStatusCode();
            if (responseCode < 400) {
                HttpEntity httpEntity = response.getEntity();
                in = httpEntity.getContent();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

}
