/*
 * Runs an HTTP GET on a background thread and lets a caller block until the response body is
 * ready. doGetHttp stores the URL and parameters and starts a thread on this object. run builds
 * the request, stores the body in result on status 200, and sets done while holding the object's
 * monitor. getData waits on that monitor until done and returns result. Because result is only set
 * on a 200 response, any failure leaves it unchanged, which is null on a fresh instance.
 */
package net.obdefen.util.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.HttpURLConnection;
import java.util.List;

public class NetworkUtil implements Runnable{
    // 通信が終わったか (getData が待ち始める前に終わることもある)
    boolean done;
    String url;
    String result;
    //パラメータ
    List<NameValuePair> params;

    //HTTP通信実行
    public void doGetHttp(String url,  List<NameValuePair> params ){

        //スレッドを宣言・実行
        this.url = url;
        this.params = params;
        Thread thread = new Thread(this);
        thread.start();
	}
	//Httpでの通信処理
    synchronized public void run() {
        DefaultHttpClient defaultHttpClient = null;

        try {

            //パラメータ
            String queryStr = URLEncodedUtils.format(params, "UTF-8");
            //url＋パラメータ
            HttpGet httpget = new HttpGet(url + queryStr);
            //ヘッダー追加
            httpget.setHeader("ClientName", "myojiAndroid");

            // パラメーターをセット
            HttpParams googLoadParams = new BasicHttpParams();
            //タイムアウト時間を60秒に設定(ミリ単位)
            HttpConnectionParams.setConnectionTimeout(googLoadParams, 60 * 1000);
            HttpConnectionParams.setSoTimeout(googLoadParams, 60 * 1000);

            defaultHttpClient = new DefaultHttpClient(googLoadParams);

            HttpResponse res = defaultHttpClient.execute(httpget);

            int staus = res.getStatusLine().getStatusCode();

            if (staus == HttpURLConnection.HTTP_OK) {
                //Httpリクエストの処理
                result = EntityUtils.toString(res.getEntity(),"utf-8");
            } else {
                //Httpリクエストエラー
                throw new Exception("");
            }
        } catch (Exception ex) {
            //通信例外
        } finally{
            done = true;
            // Wakes a waiting getData caller, which cannot resume until run leaves the
            // synchronized method, so the client below is shut down before getData returns.
            notify();
            if (defaultHttpClient != null) {
                defaultHttpClient.getConnectionManager().shutdown();
            }
        }
    }
    synchronized public String getData() {
        try {
            while (!done) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result ;

    }
}
