/*
 * Launches the app from its launcher against a server started once for the class and checks the
 * main screen. It checks the four tab labels and that the home tab shows first, then clicks each
 * tab in turn and checks which fragment becomes visible. shownTab gathers the visible fragments of
 * the activity's fragment manager and requires exactly one.
 */
package com.netease.gvs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.fragment.GVSGameTabFragment;
import com.netease.gvs.fragment.GVSHomeTabFragment;
import com.netease.gvs.fragment.GVSMineTabFragment;
import com.netease.gvs.fragment.GVSSearchTabFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start: from the launcher to the main screen and its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class GVSStartTest {
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        // Runs after each test so the next launch starts from a shut-down device.
        mDevice.shutdown();
    }

    @Test
    public void launcherReachesMainScreenWithFourTabs() {
        Activity screen = mDevice.launch();

        assertTrue(screen instanceof GVSMainActivity);
        // containsAll lets other texts appear on the screen beside the four labels.
        assertTrue(GVSDevice.visibleTexts(screen).containsAll(Arrays.asList("首页", "游戏", "搜索", "我的")));
        assertTrue(shownTab((GVSMainActivity) screen) instanceof GVSHomeTabFragment);
    }

    @Test
    public void eachTabShowsItsScreen() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // Parallel arrays: clicking tabs[i] must show screens[i]; home comes last, so the loop
        // also checks going back to the first tab.
        int[] tabs = {R.id.main_game, R.id.main_search, R.id.main_mine, R.id.main_home};
        Class<?>[] screens = {GVSGameTabFragment.class, GVSSearchTabFragment.class,
                GVSMineTabFragment.class, GVSHomeTabFragment.class};

        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            mDevice.settle(300);
            // The message is the expected class's name, so a failure says which tab went wrong.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shownTab(main)));
        }
    }

    /** The one tab fragment that is visible. */
    private static Fragment shownTab(GVSMainActivity main) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown.add(fragment);
            }
        }
        // Exactly one visible fragment: none, or two tabs shown at once, fails here.
        assertEquals(1, shown.size());
        return shown.get(0);
    }
}
