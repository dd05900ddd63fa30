/*
 * Checks that MyFcmListenerService turns an incoming message into a notification that opens
 * TopActivity, and that it stores and registers a new token. The service is created by Robolectric
 * and its callbacks are called directly, the way the messaging library calls them. StandInServer
 * is started before each test so that the service's and the screens' network calls get answers. A
 * last test opens a screen that logs its view to Firebase Analytics and checks that it comes up
 * resumed.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import net.obdefen.util.network.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.server.StandInServer;

/**
 * MyFcmListenerService run as Firebase Messaging runs it (the service created, then its callbacks), and the
 * screens' Firebase Analytics calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {
    /**
     * Created again before each test, so state in one test does not carry over to another.
     */
    private MyFcmListenerService service;

    @Before
    public void createService() throws Exception {
        // Started before the service is created so any request it makes on creation already gets
        // an answer.
        StandInServer.start();
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    @Test
    public void aMessageIsShownAsANotificationThatOpensTheApp() {
        // The value under the "message" data key becomes the notification text.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").addData("message", "新しい名字の由来が届きました").build());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("新しい名字の由来が届きました", shadowOf(notification).getContentText().toString());
        assertEquals(service.getText(R.string.app_name).toString(), shadowOf(notification).getContentTitle().toString());
        // The notification must point to a channel that has been created.
        assertTrue(manager.getNotificationChannel(notification.getChannelId()) != null);
        // Tapping the notification opens TopActivity.
        assertEquals(TopActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewTokenReachesThePushServerAndIsKept() throws Exception {
        // A token unique to this run, so the contains check cannot be satisfied by a token from an
        // earlier run.
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);

        // The new token is kept in the app's preferences under "oldregId".
        assertEquals(token, service.getSharedPreferences(service.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE)
                .getString("oldregId", ""));
        // Registration with the push server is asynchronous, so the server's token list is polled
        // until it contains the token.
        assertTrue(AppLauncher.waitUntil(() -> pushTokens().contains(token)));
    }

    @Test
    public void aScreenThatLogsItsViewToAnalyticsComesUp() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        // The third tab; its views are LinearLayouts, hence the casts.
        LinearLayout crestTab = (LinearLayout) ((LinearLayout) top.findViewById(android.R.id.tabs)).getChildAt(2);
        crestTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        SetFragmentActivity screen = (SetFragmentActivity) AppLauncher.launch(shadowOf(top).getNextStartedActivity());
        Fragment kamonTop = screen.getSupportFragmentManager().findFragmentByTag("KamonTopFragment");
        // Passes when the screen, with its Analytics call, reaches the resumed state without
        // throwing.
        assertTrue(kamonTop.isResumed());
    }

    private static String pushTokens() {
        NetworkUtil networkUtil = new NetworkUtil();
        // A GET with no parameters to the push server's token list.
        networkUtil.doGetHttp(RuntimeEnvironment.getApplication().getText(R.string.https) + "push.example/mapp/userPushList.htm?",
                new ArrayList<>());
        String data = networkUtil.getData();
        // A null answer becomes "", so contains is false and waitUntil keeps polling.
        return data == null ? "" : data;
    }
}
