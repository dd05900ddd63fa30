/*
 * Builds a personalised charm image from a family crest and a surname, shows it on screen and
 * saves it as a JPEG. onCreate reads the arguments, shows a spinner and starts a worker thread
 * that runs run() to download the crest PNG into kamonBmp. That thread then signals the handler,
 * which adds a DrawingView that paints a bundled background, the crest and the surname. After a
 * fixed three-second wait, onPostExecute reveals the view and calls saveImage. saveImage snapshots
 * the view's drawing cache, stores the JPEG privately and publicly, and records a history row.
 */
package net.obdefen.myojiAndroid;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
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

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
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

/**
 * Implements Runnable so that the fragment itself is the body of the download thread started in
 * onCreate; kamonBmp and drawingView are the state that thread, the handler and saveImage share.
 */
public class KamonOmamoriCreatedFragment extends Fragment implements Runnable {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "kamonId";
    /**
     * Keys read from the argument bundle in onCreate; onSaveInstanceState writes its own literal
     * keys and leaves productId out.
     */
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "productId";

    /**
     * Becomes the last path segment of the crest URL; onCreate replaces the default with the
     * bundle value, which is null if the key is absent.
     */
    private String kamonId = "0";
    /**
     * Its character count picks the font size and centring in onDraw, and it is stored with each
     * history row.
     */
    private String myojiKanji = "";
    private String productId = "";
    /**
     * Formatted as two digits to pick the background asset, so 3 becomes omamori/img_03.png.
     */
    private int omamoriId;

    /**
     * Holds the last drawing-cache snapshot taken by saveImage.
     */
    Bitmap bmp;
    Typeface tKaisho;
    /**
     * Written by the worker thread and read in onDraw; stays null when the download fails or
     * returns status 400 or above.
     */
    Bitmap kamonBmp;
    /**
     * Created only by the handler, and only while the fragment is visible; saveImage captures it.
     */
    View drawingView;
    SqliteUserData sqliteUserData;
    /**
     * Set only by the pre-API-29 external-storage branch of saveImage.
     */
    String imgFileName;
    /**
     * Shown in onCreate and dismissed on every path of the handler and of onPostExecute.
     */
    private ProgressDialog progressDialog;

    /**
     * Return codes of sdcardWriteReady, compared in saveImage to pick a storage branch.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;

    public KamonOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the field defaults stay: kamonId "0", an empty surname, omamoriId 0
        // and an empty productId.
        if (getArguments() != null) {
            this.kamonId = getArguments().getString(ARG_PARAM1);
            this.myojiKanji = getArguments().getString(ARG_PARAM2);
            this.omamoriId = getArguments().getInt(ARG_PARAM3);
            this.productId = getArguments().getString(ARG_PARAM4);
        }
        //フォント設定
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
        // Used only by saveImage, to record each saved image in the history table.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

        // Created and shown before the thread starts, so the spinner covers both the download and
        // the later three-second wait; back cancels it, touches outside do not.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("作成中");
        progressDialog.setMessage("家紋御守を作成しています。\n" +
                "しばらくお待ちください・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The thread runs run() on this fragment; the handler message at its end carries control
        // back to the handler's thread.
        Thread kamonThread = new Thread(this);

        kamonThread.start();
    }

    /**
     * 画面回転時にFragmentが破棄される前に、現在の状態をBundleに格納する (=状態を保持する)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the values under the same names the arguments use.
        if (null != kamonId) {
            outState.putString("kamonId", kamonId);
        }
        if (null != myojiKanji) {
            outState.putString("myojiKanji", myojiKanji);
        }
        outState.putInt("omamoriId", omamoriId);

        // Fragmentが破棄される前に、現在の状態をBundleに格納している
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets the hosting activity's options menu include entries from this fragment.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.kamon_omamori_created, container, false);
        // Goes back to the selection screen and passes only kamonId, so the chosen crest is kept.
        ImageButton homeImageButton = (ImageButton) view.findViewById(R.id.omamoriImageButton);
        homeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Bundle articleKamonSelectArg = new Bundle();
                articleKamonSelectArg.putString("kamonId", kamonId);

                KamonOmamoriSelectFragment articleKamonSelectFragment = new KamonOmamoriSelectFragment();
                articleKamonSelectFragment.setArguments(articleKamonSelectArg);

                // Replaces whatever is in the container R.id.fragment; the tag lets the new
                // fragment be looked up later by name.
                fragmentTransaction.replace(R.id.fragment, articleKamonSelectFragment, "KamonOmamoriSelectFragment");

                // Fragmentのバックスタックに入れる → [戻るボタン] で前画面へ戻れるようにする
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        return view;
    }

    public void onDetach() {
        super.onDetach();
        // Drops the listener when the fragment leaves its activity.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        //FireBaseAnalytics 画面遷移履歴用
        try {
            // getActivity() would be null when detached, so analytics is skipped in that case.
            if ( !isAdded() ) {
                return;
            }

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class's simple name both as the screen name and as the screen class.
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        super.onResume();
        try {
            // Hides the activity's WebView while this screen shows; a missing view or activity
            // ends in the catch.
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
            appsWebView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();
        try {
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // アクションバーのタイトルを変更
        try {
            // Uses the framework action bar; if it is null, the NullPointerException is caught and
            // the title stays unchanged.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("家紋御守");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        try {
            String fileName = "https://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId +  ".png";
            kamonBmp = downloadImage(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent whether or not the download worked, so the handler always runs and can dismiss the
        // spinner; a failed download leaves only the crest out of the drawing.
        handler.sendEmptyMessage(0);
    }
    /**
     * Blocking GET on the calling thread. It returns the decoded bitmap for any status below 400,
     * and null for 400 and above, for any exception, or when the body cannot be decoded.
     */
    private Bitmap downloadImage(String URL) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet();

            // Set the URL
            request.setURI(new URI(URL));

            HttpResponse response = httpClient.execute(request);

            // Check the status code
            final int statusCode = response.getStatusLine().getStatusCode();
            // SC_BAD_REQUEST is 400, so only statuses 400 and above are rejected here.
            if (statusCode < HttpStatus.SC_BAD_REQUEST) {
                in = response.getEntity().getContent();

                // Get the bitmap
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Built with no looper argument, so it uses the looper of the thread that constructs the
     * fragment, and handleMessage runs there rather than on the download thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // If the fragment is no longer visible, for example because the user left or rotated
            // the screen, nothing is drawn or saved; the spinner is only dismissed.
            if (isVisible()) {
                // レイアウトのリニアレイアウトのインスタンス
                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                // サンプルビューのインスタンス
                drawingView = new DrawingView(getActivity());
                //描画が終わるまで表示させない
                drawingView.setVisibility(View.INVISIBLE);
                // サンプルビューをリニアレイアウトに追加
                layout.addView(drawingView);
                // サンプルビューの状態を更新
                drawingView.refreshDrawableState();
                drawingView.setBackgroundColor(Color.WHITE);
                // サンプルビューを再描画
                drawingView.invalidate();

                // Sleeps three seconds on a pool thread, then onPostExecute runs on the UI thread.
                // The fixed delay gives the new view time to be measured, laid out and drawn
                // before saveImage reads its drawing cache.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // 描画が終わるまで待つ
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                        return null;
                    }


                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // The view was destroyed during the wait, so nothing is shown or saved.
                        if (getView() == null) {
                            if (null != progressDialog && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }
                        drawingView.setVisibility(View.VISIBLE);
                        TextView textView = (TextView) getView().findViewById(R.id.textView);
                        textView.setVisibility(View.VISIBLE);
                        // Runs before the dismiss, so the spinner stays up while files are
                        // written; the returned success flag is ignored.
                        saveImage();

                        if (null != progressDialog && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            }
        }

    };


    /*
     * キャンバスのViewクラス
     */
    public class DrawingView extends android.view.View {

        /**
         * Scale from the 320-unit layout to pixels, recomputed on every draw from the display
         * width; for example, 1080 px gives 3.375.
         */
        float viewDensity = 0;

        public DrawingView(Context context) {
            super(context);
            // Lets saveImage read this view's pixels through getDrawingCache.
            setDrawingCacheEnabled(true);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float offset = 0;
            int width;

            DisplayMetrics metrics = new DisplayMetrics();
            // Uses the whole display width, not this view's width, for all horizontal placement.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            viewDensity = metrics.widthPixels/320.0f;

            //Canvas(キャンバス)に描画
            try {
                //御守背景
                AssetManager assetManager = getResources().getAssets();
                InputStream is = assetManager.open("omamori/img_" + String.format("%02d", omamoriId) + ".png");
                Bitmap bmp = BitmapFactory.decodeStream(is);

                // The local bmp still holds the bitmap strongly, so get() cannot return null
                // before drawBitmap.
                SoftReference<Bitmap> _soft_bitmap = new SoftReference<Bitmap>(bmp);
                Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight()); // 変数 bmp に予め Bitmap イメージを読み込んでおく。

                // Draws the background at half its pixel size in 320-unit space, centred. With a
                // 1080 px display, a 400 px-wide image takes 200 units and gives offset
                // (320-200)/2*3.375 = 202.5 px.
                offset = ((width / viewDensity) - bmp.getWidth() / 2) / 2 * viewDensity;

                Rect rectDst = new Rect((int) offset, 0, (int) (offset + bmp.getWidth() / 2 * viewDensity), (int) (bmp.getHeight() / 2 * viewDensity));
                canvas.drawBitmap(_soft_bitmap.get(), rectSrc, rectDst, null);
                // Reached only when drawing succeeded; an exception skips the close.
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                SoftReference<Bitmap> _soft_bitmap2 = new SoftReference<Bitmap>(kamonBmp);
                Rect rectSrc2 = new Rect(0, 0, kamonBmp.getWidth(), kamonBmp.getHeight()); // bmp に予め Bitmap イメージを読み込んでおく。
                // Places the crest as a 145-unit square, centred across, with its top at 121
                // units. At density 3.375 that gives left 295, top 408, right 784 and bottom 897
                // after the int casts.
                Rect rectDst2 = new Rect((int) (((width / viewDensity) - 145) / 2 * viewDensity), (int) (121 * viewDensity), (int) (((width / viewDensity) - 145) / 2 * viewDensity + 145 * viewDensity), (int) (121 * viewDensity + 145 * viewDensity));
                // When kamonBmp is null, the exception from getWidth is caught and only the crest
                // is left out.
                canvas.drawBitmap(_soft_bitmap2.get(), rectSrc2, rectDst2, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Paintオブジェクトのインスタンス作成
            Paint paint = new Paint();
            // The black set here is replaced by setColor(WHITE) below; the surname is drawn in
            // white.
            paint.setARGB(255, 0, 0, 0);
            paint.setAntiAlias(true);
            //フォント設定
            paint.setTypeface(tKaisho);
            //ペンの色指定
            paint.setColor(Color.WHITE);
            //テキストの描画



            //String 文字
            if (myojiKanji.length() > 5) {
                // Font size by character count: 6 or more gives 25 units, 4–5 gives 50, 3 gives
                // 70, and up to 2 gives 90. x centres the text as if each character were one em
                // wide; for a two-character name at density 3.375 the size is 303.75 and x = 540 -
                // 303.75 = 236.25. The baseline is always 365 units.
                paint.setTextSize(25 * viewDensity);
                canvas.drawText(myojiKanji, width / 2 - 25 * viewDensity * myojiKanji.length() / 2, 365 * viewDensity, paint);
            } else if (myojiKanji.length() > 3) {
                paint.setTextSize(50 * viewDensity);
                canvas.drawText(myojiKanji, width / 2 - 50 * viewDensity * myojiKanji.length() / 2, 365 * viewDensity, paint);
            } else if (myojiKanji.length() > 2) {
                paint.setTextSize(70 * viewDensity);
                canvas.drawText(myojiKanji, width / 2 - 70 * viewDensity * myojiKanji.length() / 2, 365 * viewDensity, paint);
            } else {
                paint.setTextSize(90 * viewDensity);
                canvas.drawText(myojiKanji, width / 2 - 90 * viewDensity * myojiKanji.length() / 2, 365 * viewDensity, paint);
            }
        }

        /**
         * 画面の縦横のサイズを端末にあった大きさに調整する
         * 幅320を基準に画面幅に合わせて大きさを調整している
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's specs: the width is exactly the display width and the height is
            // exactly 470 units, so 1080 px gives 1586 px.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.widthPixels/320.0f;
            int viewWidthSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY);
            int viewHeightSpec = MeasureSpec.makeMeasureSpec((int)(470*density), MeasureSpec.EXACTLY);
            super.onMeasure(viewWidthSpec, viewHeightSpec);
        }

    }


    /**
     * メディアスキャン完了時のリスナー
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Only logs; the saved path and URI are not used further.
                    Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
                }
            };

    /**
     * 画像を保存する
     */
    private boolean saveImage() {
        // Each call re-reads the storage state, and the else-if below reads it again; a state
        // outside the two codes cannot occur, since sdcardWriteReady returns only those.
        if (sdcardWriteReady() == SAVE_TO_SD) {
            // Below API 29, the file is written straight into the shared external directory; from
            // 29 on, it goes through a MediaStore insert.
            if (Build.VERSION.SDK_INT < 29) {
                //SDカードに保存
                File saveDir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
                if (!saveDir.exists()) {
                    // Creates one directory level; the mkdir result is not checked.
                    saveDir.mkdir();
                }

                // Names the file by millisecond time and keeps re-reading the clock until the name
                // is unused.
                File file = new File(saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
                // ファイル存在チェック
                while (file.exists()) {
                    file = new File(saveDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
                }

                try {
                    drawingView.setDrawingCacheEnabled(true);
                    // getDrawingCache returns null for a view that cannot be drawn, and
                    // createBitmap then throws; the catch turns that into a false return.
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                    //とりあえず、端末のメモリに保存。
                    String filePath = file.getPath();
                    //SimpleDateFormatでフォーマットを決めて、formatメソッドにDateオブジェクトを渡す
                    //取得（保存）した時間を履歴のファイル名にする。
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    // The private copy is named by a to-the-second timestamp, so two saves in the
                    // same second share one name.
                    String fileName = sdf.format( date ) + ".jpg";
                    // Private app storage; this file name, not the public path, is what the
                    // history row records.
                    FileOutputStream fOut = getActivity().openFileOutput(fileName,Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                    fOut.close();



                                    //履歴に保存
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, (date.getTime()/1000));


                    // The history row is already written by now, even if the public write below
                    // fails.
                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);
                    // Writes the same snapshot a second time, to the public file, at JPEG quality
                    // 80.
                    FileOutputStream fout = new FileOutputStream(filePath);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                    fout.flush();
                    fout.close();
                    imgFileName = filePath;

                    String[] paths = new String[]{filePath.toString()};
                    String[] mimeTypes = new String[]{"image/jpeg"};

                    // Asks the media scanner to index the new file so that gallery apps can list
                    // it.
                    MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);


                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure, false is returned and the caller still dismisses the
                    // spinner.
                    return false;
                }
            } else {
                String fileName = "";
                //ファイル名を現在時刻に
                fileName = System.currentTimeMillis() + ".jpg";

                ContentValues contentValues = new ContentValues();
                // These column constants come from MediaColumns, so through MediaStore.Audio they
                // still name the display-name, MIME-type and pending columns of the image row.
                contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Audio.Media.MIME_TYPE, "image/jpeg");
                // IS_PENDING 1 hides the new row from other apps until it is cleared below, after
                // the bytes are written.
                contentValues.put(MediaStore.Audio.Media.IS_PENDING, 1);
                Context context = getActivity().getApplicationContext();
                ContentResolver contentResolver = context.getContentResolver();
                Uri uriSavedImage = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                // try-with-resources closes the MediaStore stream before the pending flag is
                // cleared.
                try (OutputStream os = getActivity().getContentResolver().openOutputStream(uriSavedImage)) {
                    drawingView.setDrawingCacheEnabled(true);
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    fileName = sdf.format( date ) + ".jpg";
                    FileOutputStream fOut = getActivity().openFileOutput(fileName,Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                    fOut.close();
                    //履歴に保存
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, (date.getTime()/1000));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the pending row so that no empty image entry is left behind.
                    contentResolver.delete(uriSavedImage, null, null);
                    return false;
                }
                // Clearing IS_PENDING publishes the finished image.
                contentValues.clear();
                contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                contentResolver.update(uriSavedImage, contentValues, null, null);
            }
        } else if (sdcardWriteReady() == SAVE_TO_LOCAL) {
            //ファイル名を現在時刻に
            String fileName = System.currentTimeMillis() + ".jpg";
            // Runs when external storage is not mounted writable: only the private copy and the
            // history row are written, then the toast tells the user that external saving failed.
            try {
                drawingView.setDrawingCacheEnabled(true);
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));


                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                fileName = sdf.format( date ) + ".jpg";
                FileOutputStream fOut = getActivity().openFileOutput(fileName,Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.close();
                //履歴に保存
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, (date.getTime()/1000));
                drawingView.setDrawingCacheEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Shown only after the private copy succeeded, since both failure paths return before
            // this.
            Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();
        }

        // True when the branch finished without a caught exception.
        return true;
    }


    /**
     * ExternalStorage（外部ストレージ）が書き込み可能かどうか確認する
     * @return 書き込み可能ならSAVE_TO_SD、そうでなければSAVE_TO_LOCAL
     */
    private int sdcardWriteReady(){
        // Only MEDIA_MOUNTED counts as writable; read-only, removed or unmounted states all give
        // SAVE_TO_LOCAL.
        String state = Environment.getExternalStorageState();

        int result = SAVE_TO_SD;
        if (!Environment.MEDIA_MOUNTED.equals(state)){
            result = SAVE_TO_LOCAL;
        }

        return result;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback meant to be implemented by the host activity, with a Uri argument.
         */
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Set to null in onDetach.
     */
    private OnFragmentInteractionListener mListener;
}
