/*
 * Downloads an image on a background thread and decodes it into a Bitmap, using the same handshake
 * as the text fetcher. doGetHttp starts run on this object. run stores the decoded image and sets
 * done while holding the monitor, and getData waits until done. On a non-200 status or any
 * exception, result keeps its earlier value, which is null on a fresh instance.
 */
package net.obdefen.util.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;

//画像取得クラス
public class NetworkUtilBitmap implements Runnable{
    // 通信が終わったか (getData が待ち始める前に終わることもある)
    boolean done;
    String url;
    Bitmap result;

    //HTTP通信実行
    public void doGetHttp(String url ){

        //スレッドを宣言・実行
        this.url = url;
        Thread thread = new Thread(this);
        thread.start();
	}
	//Httpでの通信処理
    synchronized public void run() {

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        try {

        	HttpGet httpget = new HttpGet(url);               // HTTP 通信の準備

            HttpResponse res = defaultHttpClient.execute(httpget);

            int staus = res.getStatusLine().getStatusCode();

            if (staus == HttpURLConnection.HTTP_OK) {
                //Httpリクエストの処理
                InputStream content = res.getEntity().getContent();
                try {
                    // decodeStream returns null when the bytes are not a decodable image, so
                    // getData can return null even after a 200 response; the stream is closed
                    // either way.
                    result = BitmapFactory.decodeStream(content);
                } finally {
                    content.close();
                }
            } else {
                //Httpリクエストエラー
                throw new Exception("");
            }
        } catch (Exception ex) {
            //通信例外
        } finally{
            defaultHttpClient.getConnectionManager().shutdown();
            done = true;
            notify();
        }
    }
    synchronized public Bitmap getData() {
        try {
            while (!done) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result ;

    }
}
