package com.lorvitec.paymovie.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.user.UserDetailActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostFeedTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /** Opens the posts tab and returns the feed page at the given position (0 latest, 1 weekly hot, 2 interested). */
    static PostPageFragment openFeed(HomeActivity home, int position) {
        TestSupport.openTab(home, HomeActivity.HOME_TAB.POST);
        ViewPager pager = (ViewPager) home.findViewById(R.id.postViewPager);
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.postPagerTitle)).getChildAt(0);
        strip.getChildAt(position).performClick();
        TestSupport.idle(100);
        final PostPageFragment page = (PostPageFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        // Every page fetches its feed when built; an answer arriving later would replace the posts.
        TestSupport.waitUntil(() -> page.listView != null
                && Arrays.stream(PostDataManager.POST_MODE.values()).noneMatch(page.dataManager::isFetching));
        TestSupport.idle(100);
        return page;
    }

    static List<Integer> shownIDs(PostPageFragment page) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < page.postAdapter.getCount(); i++) {
            ids.add(page.postAdapter.getItem(i));
        }
        return ids;
    }

    /** The IDs of the posts whose rows the feed's list shows. */
    static List<Integer> rowIDs(PostPageFragment page) {
        TestSupport.idle(100);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < page.listView.getChildCount(); i++) {
            if (page.listView.getChildAt(i) instanceof PostRow) {
                ids.add(((PostRow) page.listView.getChildAt(i)).postObject.postID);
            }
        }
        return ids;
    }

    /** Scrolls the list to its last row and waits for any page it asks for. */
    static void scrollToEnd(PostPageFragment page) {
        page.listView.setSelection(page.postAdapter.getCount() - 1);
        TestSupport.idle(100);
        TestSupport.waitUntil(() -> !page.dataManager.isFetching(page.postMode));
        TestSupport.idle(100);
    }

    @Test
    public void feedsListRefreshAndLoadMoreWithoutDuplicates() throws Exception {
        int alice = StubServer.createUser("886911111111", "secret123", "Alice", UserObject.GENDER_FEMALE);
        for (int i = 1; i <= 13; i++) {
            StubServer.addPost(alice, "post " + i, "p" + i + ".jpg");
        }
        HomeActivity home = TestSupport.startApp();

        // the latest feed's first page, each row with the post, its author and counts.
        PostPageFragment latest = openFeed(home, 0);
        assertEquals(Arrays.asList(13, 12, 11, 10, 9, 8, 7, 6, 5, 4), shownIDs(latest));
        assertEquals(Arrays.asList("Alice", "Female | 0 visits", "just now", "post 13", "0", "0"),
                TestSupport.visibleTexts(latest.listView.getChildAt(0)));

        // a next page that fails is asked for once, not again at every redraw.
        assertEquals(1, TestSupport.offlineToasts(home, () -> latest.listView.setSelection(9)));
        latest.listView.setSelection(0);
        TestSupport.idle(100);

        // near the end the next (short) page is appended once, which ends paging.
        scrollToEnd(latest);
        assertEquals(Arrays.asList(13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), shownIDs(latest));
        assertTrue(latest.dataManager.noMorePost(PostDataManager.POST_MODE.LATEST));
        scrollToEnd(latest);
        assertEquals(13, shownIDs(latest).size());

        // pulling down gives the server's first page again, new post on top, no duplicates.
        int newest = StubServer.addPost(alice, "post 14", "p14.jpg");
        latest.listView.setSelection(0);
        TestSupport.idle(100);
        TestSupport.pullToRefresh(latest.pullToRefresh, () -> !latest.dataManager.isFetching(latest.postMode));
        assertEquals(Arrays.asList(newest, 13, 12, 11, 10, 9, 8, 7, 6, 5), shownIDs(latest));
        assertEquals(View.GONE, latest.noDataView.getVisibility());

        // the interested feed of someone who liked nothing says so.
        PostPageFragment interested = openFeed(home, 2);
        assertEquals(0, interested.postAdapter.getCount());
        assertEquals(Arrays.asList("No data yet"), TestSupport.visibleTexts(interested.noDataView));
    }

    /** Whether the row's like icon is the drawable with this resource ID. */
    static boolean likeIconIs(View row, int drawable) {
        ImageView icon = (ImageView) row.findViewById(R.id.postRowLikeImageView);
        return icon.getDrawable().getConstantState() == row.getContext().getResources().getDrawable(drawable).getConstantState();
    }

    static String likeCount(View row) {
        return ((TextView) row.findViewById(R.id.postRowLikeTextView)).getText().toString();
    }

    @Test
    public void likeAndUnlikeFollowTheServerAndTheInterestedFeedAndTheAuthorOpens() {
        int alice = StubServer.createUser("886922222222", "secret123", "Alice", UserObject.GENDER_FEMALE);
        int postID = StubServer.addPost(alice, "Sunset", "s.jpg");
        HomeActivity home = TestSupport.startApp();
        int me = TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);

        // a like shows at once, the server keeps it, and the post is in the interested feed.
        PostPageFragment latest = openFeed(home, 0);
        latest.listView.getChildAt(0).findViewById(R.id.postRowLikeLayout).performClick();
        TestSupport.idle(100);
        View row = latest.listView.getChildAt(0);
        assertTrue(likeIconIs(row, R.drawable.icon_like_full));
        assertEquals("1", likeCount(row));
        Model.Post post = StubServer.posts().get(0);
        TestSupport.waitUntil(() -> post.likers.contains(me));
        PostPageFragment interested = openFeed(home, 2);
        assertEquals(Arrays.asList(postID), shownIDs(interested));

        // Unliking there takes it out of that feed at once, and off the server.
        View interestedRow = interested.listView.getChildAt(0);
        interestedRow.findViewById(R.id.postRowLikeLayout).performClick();
        assertTrue(likeIconIs(interestedRow, R.drawable.icon_like));
        assertEquals("0", likeCount(interestedRow));
        TestSupport.idle(100);
        assertEquals(0, interested.postAdapter.getCount());
        assertEquals(Arrays.asList("No data yet"), TestSupport.visibleTexts(interested.noDataView));
        TestSupport.waitUntil(() -> post.likers.isEmpty());

        // the author's avatar opens her profile.
        row.findViewById(R.id.postRowUserHeadImageView).performClick();
        Intent profile = TestSupport.shadow(home).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(alice, profile.getIntExtra("userID", 0));
    }

    @Test
    public void rowOptionsDeleteOwnPostAfterConfirmationAndReportAnothers() {
        int alice = StubServer.createUser("886922222222", "secret123", "Alice", UserObject.GENDER_FEMALE);
        int hers = StubServer.addPost(alice, "Hers", "h.jpg");
        HomeActivity home = TestSupport.startApp();
        int me = TestSupport.logIn(home, "Bob", UserObject.GENDER_MALE);
        int mine = StubServer.addPost(me, "Mine", "m.jpg");
        PostPageFragment latest = openFeed(home, 0);
        assertEquals(Arrays.asList(mine, hers), shownIDs(latest));

        // one's own post is deleted once confirmed, and leaves every feed.
        latest.listView.getChildAt(0).findViewById(R.id.postRowMoreLayout).performClick();
        TestSupport.pick("Delete");
        assertEquals(2, StubServer.posts().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        TestSupport.waitUntil(() -> StubServer.posts().size() == 1 && shownIDs(latest).size() == 1);
        TestSupport.idle(100);
        assertEquals(Arrays.asList(hers), shownIDs(latest));
        assertTrue(TestSupport.visibleTexts(latest.listView.getChildAt(0)).contains("Hers"));
        assertEquals(Arrays.asList(hers), rowIDs(openFeed(home, 1)));

        // Another's post is reported (ReportActivity, type POST).
        openFeed(home, 0).listView.getChildAt(0).findViewById(R.id.postRowMoreLayout).performClick();
        TestSupport.pick("Report post");
        Intent report = TestSupport.shadow(home).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(Arrays.asList(ReportActivity.REPORT_TYPE.POST.ordinal(), hers),
                Arrays.asList(report.getIntExtra("type", -1), report.getIntExtra("typeID", -1)));
    }
}
