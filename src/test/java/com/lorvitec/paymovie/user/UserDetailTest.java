/*
 * Exercises another user's profile against the stub server. It reaches Ben's profile from his post
 * in the Latest feed, records the visit, opens his Facebook page, blocks, unblocks and reports
 * him, and lists the social lists from settings. setUp creates Ben and his post before the app
 * starts, so the feed already holds them. start() launches and logs in Mia. openProfileFromPost
 * and postBy are the shared route to a profile; openOptions opens the profile's options menu for
 * TestSupport.pick.
 */
package com.lorvitec.paymovie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.post.PostRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Another user's profile (reached from a post), blocking and reporting, and the social lists. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    HomeActivity home;
    int me;
    /**
     * Ben's server id, created in setUp before any login.
     */
    int ben;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        ben = StubServer.createUser("886911111111", "secret123", "Ben", UserObject.GENDER_MALE);
        StubServer.addPost(ben, "Ben's post", "ben.jpg");
    }

    private void start() {
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Mia", UserObject.GENDER_FEMALE);
    }

    /** Taps the author's name on their post in the Latest feed and returns the profile that opens. */
    static UserDetailActivity openProfileFromPost(HomeActivity home, String name) {
        TestSupport.openTab(home, HomeActivity.HOME_TAB.POST);
        TestSupport.waitUntil(() -> postBy(home, name) != null);
        postBy(home, name).findViewById(R.id.postRowUserNameTextView).performClick();
        UserDetailActivity detail = (UserDetailActivity) TestSupport.follow(home);
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(detail.userBoardView).contains(name));
        return detail;
    }

    /**
     * Searches the whole window, so it finds a row in any visible part of the feed. It returns
     * null when no row matches yet, which lets waitUntil poll it.
     */
    private static PostRow postBy(HomeActivity home, String name) {
        for (PostRow row : ProfileTest.find(home.getWindow().getDecorView(), PostRow.class)) {
            if (TestSupport.visibleTexts(row).contains(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * action_item0 opens the options dialog; the idle lets it show before pick looks for an item.
     */
    private void openOptions(UserDetailActivity detail) {
        TestSupport.shadow(detail).clickMenuItem(R.id.action_item0);
        TestSupport.idle(10);
    }

    @Test
    public void anotherUsersProfileRecordsTheVisitAndOpensTheirFacebookPage() {
        // Facebook fields are seeded before start() so the first fetch of Ben's profile already
        // has them.
        StubServer.user(ben).facebookID = "4242";
        StubServer.user(ben).canOpenFacebookPage = 1;
        start();
        UserDetailActivity detail = openProfileFromPost(home, "Ben");

        UserBoardView board = detail.userBoardView;
        assertEquals(View.GONE, board.btnEdit.getVisibility());
        // Another user's board hides the edit and point buttons.
        assertEquals(View.GONE, board.btnPoint.getVisibility());
        TestSupport.waitUntil(() -> StubServer.user(ben).visitors.contains(me));
        // One visit makes Mia one of Ben's visitors and sets his count to exactly 1.
        assertEquals(1, StubServer.user(ben).visitCount);

        board.btnFacebook.performClick();
        // Taken from the detail activity's own shadow, not the application queue.
        Intent page = TestSupport.shadow(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page URL is the Facebook base URL followed by Ben's facebookID.
        assertEquals("https://www.facebook.com/4242", page.getDataString());

        // a tab with nothing in it shows one "no data" row; a post tile opens that user's diary
        ProfileTest.showTab(board, UserBoardView.INFO_LAYOUT.REVIEWS);
        assertTrue(TestSupport.visibleTexts(detail.listView).contains(detail.getString(R.string.core_no_data)));
        ProfileTest.showTab(board, UserBoardView.INFO_LAYOUT.POST);
        ProfileTest.find(detail.listView, com.lorvitec.core.view.SquareImageView.class).get(0).performClick();
        Intent diary = ProfileTest.started(UserDiaryActivity.class);
        assertEquals(ben, diary.getIntExtra("userID", 0));
    }

    @Test
    public void aProfileNotYetCachedOpensOnceFetched() {
        start();
        // Cara is created after login, so the app has no cached profile for her and must fetch it.
        int cara = StubServer.createUser("886933333333", "secret123", "Cara", UserObject.GENDER_FEMALE);
        UserDetailActivity detail = TestSupport.launch(UserDetailActivity.class, new Intent().putExtra("userID", cara));
        // a board tab tapped before the fetch answers is the one shown once it does
        ProfileTest.showTab(detail.userBoardView, UserBoardView.INFO_LAYOUT.POST);
        // Waits for either outcome, so a finish caused by a failed fetch fails the assertion below
        // instead of timing out.
        TestSupport.waitUntil(() -> detail.isFinishing() || TestSupport.visibleTexts(detail.userBoardView).contains("Cara"));
        assertFalse(detail.isFinishing());
        // The POST tab, tapped before the fetch answered, is still the selected layout.
        assertEquals(UserBoardView.INFO_LAYOUT.POST, detail.layout);
        TestSupport.waitUntil(() -> StubServer.user(cara).visitors.contains(me));
    }

    @Test
    public void anotherUserIsBlockedUnblockedAndReported() {
        start();
        UserDetailActivity detail = openProfileFromPost(home, "Ben");

        openOptions(detail);
        TestSupport.pick(detail.getString(R.string.userVC_add_to_blacklist));
        // Both the server's block list and the local UserDataManager must change; the toast
        // repeats the option label.
        TestSupport.waitUntil(() -> StubServer.user(me).blocks.contains(ben));
        TestSupport.waitUntil(() -> UserDataManager.get().isBlock(ben));
        assertEquals(detail.getString(R.string.userVC_add_to_blacklist), TestSupport.lastToast());

        openOptions(detail);
        // Once Ben is blocked, the options dialog offers remove_from_blacklist instead of add.
        TestSupport.pick(detail.getString(R.string.userVC_remove_from_blacklist));
        TestSupport.waitUntil(() -> !UserDataManager.get().isBlock(ben));
        assertFalse(StubServer.user(me).blocks.contains(ben));

        openOptions(detail);
        TestSupport.pick(detail.getString(R.string.reportType_user));
        Intent report = ProfileTest.started(ReportActivity.class);
        assertEquals(ReportActivity.REPORT_TYPE.USER.ordinal(), report.getIntExtra("type", 0));
        // A user report carries the USER type and the reported user's id as typeID.
        assertEquals(ben, report.getIntExtra("typeID", 0));
    }

    @Test
    public void theBlockListFollowsTheServer() throws Exception {
        start();
        // Blocked only on the server; the app learns of it through the refresh on restart.
        StubServer.user(me).blocks.add(ben);
        // the start-up refresh loads the block list
        TestSupport.endProcess();
        home = TestSupport.startApp();
        TestSupport.waitUntil(() -> UserDataManager.get().isBlock(ben));
        UserDetailActivity detail = openProfileFromPost(home, "Ben");

        // unblocking while the server cannot be reached leaves Ben blocked
        StubServer.stop();
        openOptions(detail);
        TestSupport.pick(detail.getString(R.string.userVC_remove_from_blacklist));
        // Waits until the failed request's progress dialog has closed, then idles so any late
        // state change would have happened.
        TestSupport.waitUntil(() -> !ProgressUtil.isShowingProgressDialog());
        TestSupport.idle(100);
        assertTrue(UserDataManager.get().isBlock(ben));
        openOptions(detail);
        // The menu still offers removal, which confirms the failed unblock left Ben blocked.
        assertTrue(TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(detail.getString(R.string.userVC_remove_from_blacklist)));
    }

    @Test
    public void socialListsFromSettingsShowTheServersLists() {
        int cara = StubServer.createUser("886933333333", "secret123", "Cara", UserObject.GENDER_FEMALE);
        int dan = StubServer.createUser("886944444444", "secret123", "Dan", UserObject.GENDER_MALE);
        int eve = StubServer.createUser("886955555555", "secret123", "Eve", UserObject.GENDER_FEMALE);
        start();
        // Ben's visit is sent through the server action so it lands in Mia's visitor list.
        JsonObject visit = new JsonObject();
        visit.addProperty("userID", ben);
        visit.addProperty("targetUserID", me);
        visit.addProperty("mode", "VISITOR");
        StubServer.call("sendSocialAction", visit);
        // Cara and Mia are interested in each other (mutual); Mia is also interested in Dan, and
        // Eve is interested in Mia. No one is blocked.
        StubServer.user(cara).interests.add(me);
        StubServer.user(me).interests.add(cara);
        StubServer.user(me).interests.add(dan);
        StubServer.user(eve).interests.add(me);

        ProfileTest.profileTab(home);
        TestSupport.shadow(home).clickMenuItem(R.id.action_item0);
        SettingsActivity settings = (SettingsActivity) TestSupport.follow(home);
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.settingsSocialLayout);
        // Listed in row order: visitors, mutual, my interests, interested in me, blocked. The last
        // list is empty.
        List<List<String>> expected = Arrays.asList(Arrays.asList("Ben"), Arrays.asList("Cara"),
                Arrays.asList("Cara", "Dan"), Arrays.asList("Cara", "Eve"), Arrays.<String>asList());
        UserSocialActivity visitors = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The row's first visible text is its title, which the opened list must use as its
            // action bar title.
            String title = TestSupport.visibleTexts(rows.getChildAt(i)).get(0);
            rows.getChildAt(i).performClick();
            UserSocialActivity list = (UserSocialActivity) TestSupport.follow(settings);
            assertEquals(title, list.getSupportActionBar().getTitle().toString());
            List<String> names = expected.get(i);
            // Waits for the first fetch to end, then idles so the list view lays out its rows
            // before they are counted.
            TestSupport.waitUntil(() -> !list.isFirstFetch);
            TestSupport.idle(100);
            // getChildCount counts laid-out rows, so it equals the number of expected names only
            // while they all fit on screen.
            assertEquals(title, names.size(), list.listView.getChildCount());
            for (int row = 0; row < names.size(); row++) {
                assertEquals(names.get(row), TestSupport.visibleTexts(list.listView.getChildAt(row)).get(0));
            }
            if (names.isEmpty()) {
                // An empty list shows core_no_data in its noDataView.
                assertTrue(TestSupport.visibleTexts(list.noDataView).contains(list.getString(R.string.core_no_data)));
            }
            if (i == 0) {
                // The visitor list is kept open for the check below.
                visitors = list;
            }
        }

        // a row opens that user's profile
        visitors.listView.getChildAt(0).performClick();
        // Tapping Ben's visitor row opens UserDetailActivity with his id.
        Intent profile = ProfileTest.started(UserDetailActivity.class);
        assertEquals(ben, profile.getIntExtra("userID", 0));
    }
}
