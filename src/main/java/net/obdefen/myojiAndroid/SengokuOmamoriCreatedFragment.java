/*
 * Builds a personalised amulet image from a chosen surname, a crest picture and a portrait
 * picture, shows it, and saves it to the device. onCreate shows a progress dialog and starts run
 * on a worker thread, which loads the crest into kamonBmp and posts a message to handler. The
 * handler adds a DrawingView to the layout, waits three seconds on a pool thread, then reveals the
 * view and calls saveImage. saveImage captures the view's drawing cache as a JPEG, writes a
 * private copy plus a history row through SqliteUserData, and, when external storage is mounted, a
 * public copy in shared storage.
 */
package net.obdefen.myojiAndroid;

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
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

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

public class SengokuOmamoriCreatedFragment extends Fragment implements Runnable{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "bushoId";
    /**
     * Argument keys; onSaveInstanceState writes the first three under the same keys, while
     * onCreate reads only getArguments().
     */
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "productId";

    /**
     * Return codes of sdcardWriteReady that select the branch taken in saveImage.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;

    private OnFragmentInteractionListener mListener;

    private int bushoId = 1;
    private String myojiKanji = "";
    /**
     * Selects the portrait asset drawn by DrawingView, e.g. 3 gives "sengoku_img_03.png", and is
     * stored with each history row.
     */
    private int omamoriId;
    private String productId = "";

    View drawingView;

    SqliteUserData sqliteUserData;

    private ProgressDialog progressDialog;
    /**
     * Starts false on every new instance and becomes true only after the image has been shown and
     * saveImage has run, so only a creation that has not yet finished starts the worker thread.
     */
    private boolean omamoriCreated = false;

    Bitmap bmp;
    /**
     * Written by the worker thread in run and read in DrawingView.onDraw on the main thread; the
     * handler message sent after the write orders the two.
     */
    Bitmap kamonBmp;

    /**
     * Set to the public file path on devices below Android 10, just before the media scan is
     * requested.
     */
    String imgFileName;

    Typeface tKaisho;

    public SengokuOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before the worker thread starts because run and onDraw build asset
        // names from bushoId and omamoriId.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bushoId = getArguments().getInt(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            productId = getArguments().getString(ARG_PARAM4);
        }

        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");

        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

        if (!omamoriCreated) {

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("作成中");
            progressDialog.setMessage("武将御守を作成しています。\nしばらくお待ちください・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can cancel the dialog, but an outside touch cannot; the dismiss calls later in
            // the handler check isShowing first.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();


            // Passes this fragment as the Runnable, so run executes off the main thread while the
            // dialog spins.
            new Thread(this).start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_PARAM1, bushoId);
        // Bundle.putString accepts null, so this check only keeps a null name from being stored
        // under the key.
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
        View view = inflater.inflate(R.layout.sengoku_omamori_created, container, false);

        ImageButton omamoriImageButton = (ImageButton) view.findViewById(R.id.omamoriImageButton);
        // Opens the amulet selection screen for the same surname, replacing the container
        // R.id.fragment; because the transaction is on the back stack, Back returns here.
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putString("myojiKanji", myojiKanji);
                SengokuOmamoriSelectFragment fragment = new SengokuOmamoriSelectFragment();
                fragment.setArguments(args);

                transaction.replace(R.id.fragment, fragment, "SengokuOmamoriSelectFragment");
                transaction.addToBackStack(null);

                transaction.commit();

            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart(){
        super.onStart();

        try{
            // Skips the analytics call when the fragment is no longer attached, since
            // getActivity() would then return null.
            if (!isAdded()){
                return;
            }
            FirebaseAnalytics mFirebaseAnalytics;
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class's simple name as both the screen name and the screen class.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            // Hides the activity's shared apps WebView while this screen is in the foreground; a
            // missing view or activity only prints the exception.
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
            appsWebView.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        try{
            WebView appsWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // getActionBar returns the framework action bar; if there is none, the resulting exception
        // is caught and printed.
        try{
            (getActivity().getActionBar()).setTitle("武将御守");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void run(){
        try{
            AssetManager assetManager = getResources().getAssets();
            // Formats the id to two digits, e.g. bushoId 7 opens "sengoku_omamori/busho_07.png".
            InputStream is = assetManager.open("sengoku_omamori/busho_"+String.format("%02d", bushoId)+".png");
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // The soft reference is read back at once while the local strong reference still holds
            // the bitmap, so kamonBmp receives that same bitmap.
            SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap);
            kamonBmp = ref.get();
            is.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Sent even when loading failed; DrawingView then catches the exception its crest step
        // raises and still draws the portrait and text.
        handler.sendEmptyMessage(0);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the thread that creates
     * the fragment and handleMessage runs there rather than on the worker thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            // If the fragment is not visible when the crest is ready, nothing is drawn or saved
            // and only the dialog is dismissed.
            if (isVisible()){
                LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.linearLayout);

                drawingView = new DrawingView(getActivity());
                // Added invisible with a white background so that the captured drawing cache has a
                // white backdrop behind the white text.
                drawingView.setVisibility(View.INVISIBLE);

                linearLayout.addView(drawingView);
                drawingView.refreshDrawableState();
                drawingView.setBackgroundColor(Color.WHITE);
                drawingView.invalidate();

                // wait for the view to be drawn before saving it
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            // The three-second sleep runs on the thread pool so the main thread
                            // can lay out and draw the view before onPostExecute captures it.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The fragment's view can be gone after the delay; the dialog is still
                        // dismissed so it does not stay on screen.
                        if (getView() == null) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }
                        drawingView.setVisibility(View.VISIBLE);
                        TextView textView=(TextView)getView().findViewById(R.id.textView);
                        textView.setVisibility(View.VISIBLE);
                        // The boolean result is ignored, so omamoriCreated becomes true even when
                        // saving failed.
                        saveImage();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        omamoriCreated = true;
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Fetches an image over HTTP GET; any status below 400 is decoded into a Bitmap, and an error
     * status or any exception yields null.
     */
    private Bitmap downloadImage(String imageUrl){
        try{
            HttpClient client = new DefaultHttpClient();
            HttpGet method = new HttpGet();
            method.setURI(new URI(imageUrl));
            HttpResponse response = client.execute(method);

            if (response.getStatusLine().getStatusCode() < 400){
                //ファイルの読み込み
                InputStream is = response.getEntity().getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private boolean saveImage(){
        // sdcardWriteReady reads the storage state afresh on each call, once here and once in the
        // else-if.
        if (sdcardWriteReady() == SAVE_TO_SD){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { //バージョンが9以下
                // On Android 9 and below the public copy goes under the directory "myojiOmamori"
                // at the root of external storage; mkdir creates only that last directory level.
                File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
                if (!dir.exists()) {
                    dir.mkdir();
                }

                String fileName = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                File tempFile = new File(fileName);
                // Each retry takes a new millisecond timestamp until the name is unused, so an
                // earlier image is not overwritten.
                while (tempFile.exists()) {
                    fileName = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    tempFile = new File(fileName);
                }
                try {

                    drawingView.setDrawingCacheEnabled(true);
                    // Copies the cached bitmap so that later changes to the view do not alter bmp.
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();

                    // The private file name has second resolution, e.g. "20240131093005.jpg" for
                    // that time, so two saves in one second write to the same private file.
                    String inputtedFileName = simpleDateFormat.format(date) + ".jpg";

                    FileOutputStream fileOutputStream = getActivity().openFileOutput(inputtedFileName, Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // The history row keeps the private name and the time in epoch seconds,
                    // obtained from the same Date as the name.
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, inputtedFileName, date.getTime() / 1000);

                    drawingView.setDrawingCacheEnabled(false);
                    // Clearing the background after capture changes only the view on screen; bmp
                    // already has the white background.
                    drawingView.setBackgroundColor(Color.TRANSPARENT);


                    FileOutputStream fileOuputStream = new FileOutputStream(fileName);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOuputStream);
                    fileOuputStream.flush();
                    fileOuputStream.close();

                    //onScanCompletedListenerが呼ばれる。
                    imgFileName = fileName;
                    String[] paths = new String[]{fileName};
                    String[] mimeTypes = new String[]{"image/jpeg"};
                    // Registers the public JPEG with the media store so gallery apps can find it;
                    // the listener only logs the path.
                    android.media.MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths,
                            mimeTypes, mScanCompletedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }else{//バージョンが10以上
                String fileName = System.currentTimeMillis() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // IS_PENDING 1 keeps the new entry hidden from other apps until it is set back to
                // 0 after the writes finish.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri item = resolver.insert(collection, values);

                // The output stream is closed by try-with-resources before the entry is published.
                try (OutputStream output = getActivity().getContentResolver().openOutputStream(item)) {
                    drawingView.setDrawingCacheEnabled(true);
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);

                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();

                    String inputtedFileName = simpleDateFormat.format(date) + ".jpg";

                    FileOutputStream fileOutputStream = getActivity().openFileOutput(inputtedFileName, Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, inputtedFileName, date.getTime() / 1000);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the half-written pending entry so no empty image is left in the
                    // collection.
                    resolver.delete(item, null, null);
                    return false;
                }

                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Publishes the entry; this runs only when no IOException was thrown above.
                resolver.update(item, values, null, null);
            }

        }else if (sdcardWriteReady() == SAVE_TO_LOCAL){
            // This name is assigned but not used in this branch; the private file uses the
            // timestamp name below.
            String fileName = System.currentTimeMillis()+".jpg";
            try {
                drawingView.setDrawingCacheEnabled(true);
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();

                String inputtedFileName = simpleDateFormat.format(date)+".jpg";

                FileOutputStream fileOutputStream = getActivity().openFileOutput(inputtedFileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, inputtedFileName, date.getTime()/1000);

                drawingView.setDrawingCacheEnabled(false);
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
            // Shown after the private copy and history row have been written, telling the user
            // that the image could not be saved because external storage is unavailable.
            Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * MEDIA_MOUNTED means read-write external storage and maps to SAVE_TO_SD; every other state,
     * including read-only, maps to SAVE_TO_LOCAL.
     */
    private int sdcardWriteReady(){
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            //sdcard書き込み・読み込み可
            return SAVE_TO_SD;
        }else{
            //sdcard読み込み不可
            return SAVE_TO_LOCAL;
        }
    }

    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
            new MediaScannerConnection.OnScanCompletedListener(){

                @Override
                public void onScanCompleted(String path, Uri uri) {

                    Log.v("OnScanCompletedListener", "Scan completed: path = "+ path);
                }
            };

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Draws the amulet at a fixed layout 320 units wide and 470 units high; one unit is
     * widthPixels/320 pixels, so the image fills the screen width.
     */
    public class DrawingView extends View{
        float viewDensity = 0;

        public DrawingView(Context context){
            super(context);
            //ビットマップのキャッシュを取得可能にする
            setDrawingCacheEnabled(true);
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            int deviceWidth = dm.widthPixels;
            // Scale from layout units to pixels, e.g. a 1080-pixel-wide screen gives 3.375.
            viewDensity = (float)dm.widthPixels/320;

            //武将絵を描く
            try{
                AssetManager assetManager = getResources().getAssets();
                // Assets are reopened and decoded on every draw pass.
                InputStream is = assetManager.open("sengoku_omamori/sengoku_img_"+String.format("%02d", omamoriId)+".png");
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                //*SoftReferenceを使用し、Bitmapをメモリ解放できるようにする
                SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap);

                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Draws the portrait at half its pixel size in units, centred at the top; e.g. a
                // 400x600 image at 3.375 gives left (320-200)/2*3.375=202, right 877 and bottom
                // 1012. getWidth()/2 and getHeight()/2 use integer division.
                Rect dst = new Rect(
                        (int)((deviceWidth/viewDensity - bitmap.getWidth()/2)/2*viewDensity),
                        0,
                        (int)((deviceWidth/viewDensity - bitmap.getWidth()/2)/2*viewDensity + bitmap.getWidth()/2*viewDensity),
                        (int)(bitmap.getHeight()/2*viewDensity)
                );

                canvas.drawBitmap(ref.get(), src, dst, null);

                is.close();
            }catch(Exception e){
                e.printStackTrace();
            }

            try{
                //*SoftReferenceを使用し、Bitmapをメモリ解放できるようにする
                SoftReference<Bitmap> ref = new SoftReference<Bitmap>(kamonBmp);


                Rect src = new Rect(0, 0, kamonBmp.getWidth(), kamonBmp.getHeight());
                // The crest fills a box 180 by 210 units, centred, starting 110 units down; at
                // 3.375 that is left 236, top 371, right 843 and bottom 1080.
                Rect dst = new Rect(
                        (int)(((deviceWidth/viewDensity - 180)/2)*viewDensity),
                        (int)(110*viewDensity),
                        (int)(((deviceWidth/viewDensity - 180)/2)*viewDensity + 180*viewDensity),
                        (int)(110*viewDensity + 210*viewDensity)
                );


                canvas.drawBitmap(ref.get(), src, dst, null);
            }catch(Exception e){
                e.printStackTrace();
            }


            //文字を描く
            Paint paint = new Paint();

            // The final colour is white, because setColor below replaces this opaque black.
            paint.setARGB(0xff, 0, 0, 0);
            paint.setAntiAlias(true);

            paint.setTypeface(tKaisho);//フォントの変更

            paint.setColor(Color.WHITE);

            // Longer names get smaller text: over five characters 25 units, four or five 50,
            // exactly three 70, and two or fewer 90.
            if (myojiKanji.length() > 5){
                paint.setTextSize(25*viewDensity);

                // Centring treats each glyph as square, one text size wide; e.g. two characters at
                // 90 units on 1080 pixels start at 540-303.75*2/2=236.25, with the baseline at 400
                // units.
                canvas.drawText(myojiKanji, deviceWidth/2-25*viewDensity*myojiKanji.length()/2, 400*viewDensity, paint);
            }else if (myojiKanji.length() > 3){
                paint.setTextSize(50*viewDensity);

                canvas.drawText(myojiKanji, deviceWidth/2-50*viewDensity*myojiKanji.length()/2, 400*viewDensity, paint);
            }else if(myojiKanji.length() > 2){
                paint.setTextSize(70*viewDensity);

                canvas.drawText(myojiKanji, deviceWidth/2-70*viewDensity*myojiKanji.length()/2, 400*viewDensity, paint);
            }else{
                paint.setTextSize(90*viewDensity);

                canvas.drawText(myojiKanji, deviceWidth/2-90*viewDensity*myojiKanji.length()/2, 400*viewDensity, paint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            //キャンバスのサイズを指定する。（画像のサイズ指定）
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Computed the same way as the density in onDraw, so the measured size matches the
            // drawing.
            float viewDensity = (float)dm.widthPixels/320;

            int viewWidth = MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY);
            // The incoming specs are ignored: width is exactly the screen width and height is 470
            // units, e.g. 1586 pixels on a 1080-pixel screen.
            int viewHeight = MeasureSpec.makeMeasureSpec((int)(470*viewDensity), MeasureSpec.EXACTLY);
            super.onMeasure(viewWidth, viewHeight);
        }
    }


}
