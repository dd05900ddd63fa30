/*
 * Uploads an image file as a multipart POST on a background thread, together with a user id and
 * the previous image's file name. doPostHttp stores the inputs and starts run on this object. run
 * sends the request, keeps the response body in result, and sets done under the monitor so getData
 * can wait for it. Errors are recorded in errorMseg, which getData does not return.
 */
package net.obdefen.util.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

//イメージアップロードクラス
public class NetworkUtilPostImage implements Runnable{
    // 通信が終わったか (getData が待ち始める前に終わることもある)
    boolean done;

	//Post通信の値変数
	String url ;
	File image;
	String oldImageFileName;
	String userId;
	String responseMesg;

	//result初期化
	String result = "" ;
	String errorMseg;

	//画像アップロード
	//HTTP通信実行
	public void doPostHttp(String url , File image ,String oldImageFileName ,String userId ){
		//スレッドを宣言・実行

		this.url = url;
		this.image = image;
		this.oldImageFileName = oldImageFileName;
		this.userId = userId;
		Thread thread = new Thread(this);
		thread.start();
	}
	//Httpでの通信処理
    synchronized public void run() {

        HttpClient client = new DefaultHttpClient();
        try {
        	HttpPost httpPost = new HttpPost(this.url);
            httpPost.setHeader("ClientName", "myojiAndroid");

        	//送信パラメータ
            //マルチパートでPOST
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();

            reqEntity.addPart("image", new FileBody( image ));
            reqEntity.addPart("userId", new StringBody( userId, Charset.forName("UTF-8")));
            reqEntity.addPart("oldImageFileName", new StringBody( oldImageFileName, Charset.forName("UTF-8")));

            httpPost.setEntity(reqEntity.build());

            HttpResponse res = client.execute(httpPost);

            //ステータス取得
            int statChk = res.getStatusLine().getStatusCode();
            if (statChk != HttpURLConnection.HTTP_OK) {
                // For example, status 500 gives "ERROR:HttpStatus:500", and result keeps its
                // earlier value.
                errorMseg = "ERROR:HttpStatus:" + statChk;
            }else{
                //出力ストリーム作成
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                //データ抽出
                res.getEntity().writeTo( bout );
                //データ抽出
                responseMesg = bout.toString();
                result = responseMesg;

                //エラーチェック
                if(responseMesg.indexOf("ERROR") != -1 ){
                    errorMseg = responseMesg;
                }
            }

        } catch (Exception e) {
        } finally{
            client.getConnectionManager().shutdown();
            done = true;
            notify();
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
