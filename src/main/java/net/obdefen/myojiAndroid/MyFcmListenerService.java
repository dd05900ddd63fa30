/*
 * Handles Firebase Cloud Messaging for the app. Each incoming message becomes a system
 * notification that opens TopActivity. Each new registration token is sent to the app's server and
 * then saved in shared preferences as the last registered ID.
 */
package net.obdefen.myojiAndroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Sent alongside the token as the appName parameter.
     */
    String appName = "myojiAndroid";

    // tagに設定する文字列
    private static final String TAG = "MyFcmListenerService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", "token received");
        sendRegistrationToServer(token);
    }

    /**
     * FCMのメッセージを受け取った時に呼ばれるメソッドです。
     * @param message FCMから受け取ったメッセージ
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Expects a "message" entry in the data payload; its text becomes the notification body.
        String from = message.getFrom();
        Map data = message.getData();

        Log.d(TAG, "from:" + from);
        Log.d(TAG, "data:" + data.toString());

        // Notificationを作成するメソッドを呼ぶ
        sendNotification(data.get("message").toString());
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, TopActivity.class);
        // CLEAR_TOP brings an existing TopActivity to the front and closes any activities above it
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String title = getResources().getString(R.string.app_name);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "channelId";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.notification_transparent)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
                        .setContentText(messageBody)
                        .setTicker(title + ":" + messageBody)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        // 通知
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 以降は通知チャンネルがないと表示されない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists adds no second channel, so this runs on
            // every message.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Fixed ID 0 means each new notification replaces the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void sendRegistrationToServer(String token) {

        // URL
        String url = getText(R.string.https) + "push.example/mapp/userPushRegist.htm?";

        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // パラメタ設定
            params.add(new BasicNameValuePair("regId", token));
            params.add(new BasicNameValuePair("appName", appName));

            Log.v("regId", "regId POST!");

            // Preferences are updated only if this call returns without throwing; otherwise
            // control jumps straight to the catch.
            new NetworkUtil().doGetHttp(url, params);

            // 送信完了したら前回登録済みIDをアップデートする
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // oldregId records the token last sent, and unRegCheck is reset to empty.
            editor.putString("oldregId", token);
            editor.putString("unRegCheck", "");
            editor.commit();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
