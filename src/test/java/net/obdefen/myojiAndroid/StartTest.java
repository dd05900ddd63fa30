package net.obdefen.myojiAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherHandsOnToTheMainScreenWithItsFiveTabsAndHome() throws Exception {
        TopActivity top = AppLauncher.startUntil(TopActivity.class);

        LinearLayout tabs = top.findViewById(android.R.id.tabs);
        assertEquals(5, tabs.getChildCount());
        Fragment home = top.getSupportFragmentManager().findFragmentByTag("TopFragment");
        assertTrue(home instanceof TopFragment && home.isVisible());
    }
}
