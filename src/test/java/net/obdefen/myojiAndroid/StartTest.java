/*
 * Drives the app's screens under Robolectric. AppLauncher.startUntil runs the launcher through to
 * TopActivity. SetFragmentActivity is built directly from an Intent: its "fragment" extra names a
 * class, and an optional "extra" map carries tabIndex. The tests check the five-tab bar, the
 * fragment found by its simple class name as tag, the selected tab's colour and that back finishes
 * the screen. A class that is no screen of the app must lead to TopActivity being started.
 */
package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherHandsOnToTheMainScreenWithItsFiveTabsAndHome() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);

        LinearLayout tabs = top.findViewById(android.R.id.tabs);
        // Each tab is one child of the tabs layout, so five children means five tabs.
        assertEquals(5, tabs.getChildCount());
        Fragment home = top.getSupportFragmentManager().findFragmentByTag("TopFragment");
        assertTrue(home instanceof TopFragment && home.isVisible());
    }

    @Test
    public void aScreenOpensByItsClassNameOnItsTabAndBackLeavesIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        // The fully qualified class name goes into the intent, while the lookup below uses the
        // simple name "OtherFragment" as tag.
        intent.putExtra("fragment", OtherFragment.class.getName());
        HashMap<String, String> extra = new HashMap<>();
        // tabIndex travels as the string "4" inside a serializable HashMap; it selects child 4,
        // the fifth tab, of the tabs layout.
        extra.put("tabIndex", "4");
        intent.putExtra("extra", extra);
        // setup() takes the activity through create, start, resume and visible, so its views and
        // fragment exist before the checks.
        ActivityController<SetFragmentActivity> controller = Robolectric.buildActivity(SetFragmentActivity.class, intent).setup();
        SetFragmentActivity screen = controller.get();

        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("OtherFragment").isVisible());
        LinearLayout otherTab = (LinearLayout) ((LinearLayout) screen.findViewById(android.R.id.tabs)).getChildAt(4);
        // The cast requires the tab background to be a ColorDrawable; its colour is compared as
        // the int from Color.parseColor.
        assertEquals(Color.parseColor("#5abc50"), ((ColorDrawable) otherTab.getBackground()).getColor());

        // A pause and resume round trip comes first, so back is tested on a screen that has been
        // through the lifecycle again.
        controller.pause().resume();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aClassThatIsNoScreenOfTheAppOpensTheMainScreenInstead() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetFragmentActivity.class);
        // java.lang.String resolves as a class but is not a screen of the app.
        intent.putExtra("fragment", "java.lang.String");
        SetFragmentActivity screen = Robolectric.buildActivity(SetFragmentActivity.class, intent).setup().get();

        // getNextStartedActivity yields the intent this screen started, whose component must name
        // TopActivity.
        assertEquals(TopActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
