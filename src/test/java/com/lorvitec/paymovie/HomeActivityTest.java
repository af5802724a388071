/*
 * Starts the app through its splash and checks the home screen: the tab bar, which fragment shows,
 * the tab kept in preferences across a new launch, leaving on a second back press, and the splash
 * holding off HomeActivity while it is paused.
 */
package com.lorvitec.paymovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import com.lorvitec.core.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /**
     * Finds the one fragment not hidden after a short idle lets pending fragment changes run; it
     * fails if two are shown and returns -1 when none is.
     */
    private static int shownFragment(HomeActivity home) {
        TestSupport.idle(10);
        int shown = -1;
        for (int i = 0; i < home.fragments.size(); i++) {
            Fragment fragment = home.fragments.get(i);
            if (!fragment.isHidden()) {
                assertEquals("one fragment shown at a time", -1, shown);
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void startOpensHomeWithFiveTabsOnWishes() {
        HomeActivity home = TestSupport.startApp();

        // Waiting for the database file shows start-up has run its setup; no toast was shown on
        // the way.
        TestSupport.waitUntil(() -> new File(TestSupport.DATA_DIR, "paymovie.db").exists());
        assertNull(TestSupport.lastToast());
        assertEquals(5, home.tabBar.getChildCount());
        List<String> tabTexts = TestSupport.visibleTexts(home.tabBar);
        assertEquals(Arrays.asList("Posts", "Reviews", "Wishes", "Messages", "Me"), tabTexts);
        // On a fresh device the shown fragment is the one at DATE's ordinal.
        assertEquals(HomeActivity.HOME_TAB.DATE.ordinal(), shownFragment(home));
    }

    @Test
    public void tapSwitchesTabAndIsRemembered() {
        HomeActivity home = TestSupport.startApp();

        home.tabBar.getChildAt(HomeActivity.HOME_TAB.POST.ordinal()).performClick();
        assertEquals(HomeActivity.HOME_TAB.POST.ordinal(), shownFragment(home));
        // The tapped tab's ordinal is stored under HOME_TAB, and the next HomeActivity launched
        // reads it back.
        assertEquals(HomeActivity.HOME_TAB.POST.ordinal(), Helper.getPreferenceInt("HOME_TAB", -1));

        HomeActivity again = TestSupport.launch(HomeActivity.class, new Intent());
        assertEquals(HomeActivity.HOME_TAB.POST.ordinal(), shownFragment(again));
    }

    @Test
    public void backTwiceLeaves() {
        HomeActivity home = TestSupport.startApp();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void leavingTheSplashHoldsHomeUntilItIsBack() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.pause();
        // While paused, 2.5 s pass with no HomeActivity started.
        TestSupport.idle(2500);
        assertNull(TestSupport.shadow(start.get()).getNextStartedActivity());
        start.resume();
        TestSupport.idle(2500);
        assertEquals(HomeActivity.class.getName(),
                TestSupport.shadow(start.get()).getNextStartedActivity().getComponent().getClassName());
        // Only one start is recorded, so the resume does not queue HomeActivity twice.
        assertNull(TestSupport.shadow(start.get()).getNextStartedActivity());
    }
}
