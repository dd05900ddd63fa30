package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.UUID;

import standin.server.StandInServer;

/** The family tree (jobs 31-33): tree tab and screen, person info, adding persons and events, search, timeline. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTreeTest {

    /**
     * A new account of the test's own (so that its tree starts with one person, the user, whatever other tests did),
     * registered as the registration screen does, and kept in the preferences as the settings screen's login does.
     */
    static String newAccount(String nickname) throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String email = "tree-" + UUID.randomUUID() + "@mail.example";
        String hashedPassword = StringUtil.encryptionPassword("tree-pass");
        NetworkUtil networkUtil = new NetworkUtil();
        networkUtil.doGetHttp(app.getText(R.string.https).toString() + app.getText(R.string.serverUrl) + "/mapp/userRegist.htm?",
                Arrays.asList(new BasicNameValuePair("email", email), new BasicNameValuePair("nickname", nickname),
                        new BasicNameValuePair("hashedPassword", hashedPassword), new BasicNameValuePair("age", "40"),
                        new BasicNameValuePair("sex", "0"), new BasicNameValuePair("job", "1"),
                        new BasicNameValuePair("emailValidFlg", "0"), new BasicNameValuePair("question1", "1"),
                        new BasicNameValuePair("answer1", "a"), new BasicNameValuePair("question2", "2"),
                        new BasicNameValuePair("answer2", "b"), new BasicNameValuePair("question3", "3"),
                        new BasicNameValuePair("answer3", "c")));
        assertEquals("success", networkUtil.getData());
        app.getSharedPreferences(app.getText(R.string.prefs_name).toString(), Application.MODE_PRIVATE).edit()
                .putString(app.getText(R.string.email).toString(), email)
                .putString(app.getText(R.string.hashedPassword).toString(), hashedPassword)
                .commit();
        return email;
    }

    /** Waits for the app to start an activity of the class, and brings it to the front. */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        assertTrue("starts " + cls.getSimpleName(), AppLauncher.waitUntil(() -> {
            for (Intent intent = shadowOf(app).getNextStartedActivity(); started[0] == null && intent != null;
                    intent = shadowOf(app).getNextStartedActivity()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        }));
        return cls.cast(AppLauncher.launch(started[0]));
    }

    /** A finger's tap on the view. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the family tree as the user does: the tree tab of the main screen. */
    static FamilyTreeActivity openTree() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);
        View treeTab = ((android.view.ViewGroup) top.findViewById(android.R.id.tabs)).getChildAt(3);
        touch(treeTab, 1, 1);
        FamilyTreeActivity tree = next(FamilyTreeActivity.class);
        assertTrue(AppLauncher.waitUntil(() -> !tree.personViews.isEmpty()));
        return tree;
    }

    static PersonView person(FamilyTreeActivity tree, String namae) {
        for (PersonView view : tree.personViews) {
            if (view.getPersonMap().get("namae").equals(namae)) {
                return view;
            }
        }
        return null;
    }

    /** Taps a person of the tree; person info opens and has read the person. */
    static FamilyTreePersonInfoActivity openPerson(FamilyTreeActivity tree, String namae) throws Exception {
        PersonView view = person(tree, namae);
        View layout = tree.findViewById(R.id.familyTreeLayout);
        touch(layout, view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f);
        FamilyTreePersonInfoActivity info = next(FamilyTreePersonInfoActivity.class);
        settle();
        return info;
    }

    static String row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    static void clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Clicks a button of the dialog in front and lets the app work. */
    static void clickDialog(int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        settle();
    }

    /** Lets the app's background work and main looper run for a while. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        AppLauncher.waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aFatherAddedToTheUsersPersonShowsInTheTreeAndInPersonInfo() throws Exception {
        newAccount("たろう");
        FamilyTreeActivity tree = openTree();
        assertEquals(1, tree.personViews.size());
        FamilyTreePersonInfoActivity info = openPerson(tree, "たろう");

        clickRow(info, 1);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        add.getListView().performItemClick(null, 0, 0);
        FamilyTreeEditPersonActivity edit = next(FamilyTreeEditPersonActivity.class);
        ((TextView) edit.findViewById(R.id.myojiKanjiText)).setText("試験");
        ((TextView) edit.findViewById(R.id.namaeText)).setText("一郎");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppLauncher.waitUntil(() -> "保存しました".equals(
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString())));
        clickDialog(AlertDialog.BUTTON_NEUTRAL);

        FamilyTreeActivity newTree = next(FamilyTreeActivity.class);
        assertTrue(AppLauncher.waitUntil(() -> newTree.personViews.size() == 2));
        assertNotNull(person(newTree, "一郎"));
        FamilyTreePersonInfoActivity newInfo = openPerson(newTree, "たろう");
        assertTrue(row(newInfo, 14), row(newInfo, 14).contains("父:試験一郎"));
    }
}
