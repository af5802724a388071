/*
 * Builds a five-page MyViewPager on page 2 and a ScalableImagesPagerView with sizes, zoom, mode
 * and matrix set directly, then calls fixTrans to see the pager turn.
 */
package com.lorvitec.image;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lorvitec.core.view.MyViewPager;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScalableImagesPagerViewTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /** A zoomed picture dragged past its right edge turns to the next page, also in the middle of five. */
    @Test
    public void dragPastTheRightEdgeTurnsToTheNextPage() {
        HomeActivity home = TestSupport.startApp();
        MyViewPager pager = new MyViewPager(home);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 5; }
            public boolean isViewFromObject(View view, Object page) { return view == page; }
            public Object instantiateItem(ViewGroup pages, int position) {
                View page = new View(home);
                pages.addView(page);
                return page;
            }
            public void destroyItem(ViewGroup pages, int position, Object page) { pages.removeView((View) page); }
        });
        // Attached at 100 by 100 so it lays out; idling lets it settle on page 2 before the drag.
        home.addContentView(pager, new ViewGroup.LayoutParams(100, 100));
        pager.setCurrentItem(2, false);
        TestSupport.idle(10);

        ScalableImagesPagerView view = new ScalableImagesPagerView(home);
        view.viewPager = pager;
        view.viewWidth = view.viewHeight = 100;
        view.origWidth = view.origHeight = 100;
        // At scale 2 the 100-wide picture is drawn 200 wide.
        view.saveScale = 2;
        view.mode = ScalableImageView.DRAG;
        // Moved 150 left, the 200-wide picture's right edge ends at 50, leaving 50 of the 100-wide
        // view uncovered on the right; moved 50 up, it still spans 0 to 100 vertically, so only
        // the horizontal overshoot counts.
        view.matrix.setTranslate(-150, -50);
        view.fixTrans();
        assertEquals(3, pager.getCurrentItem());
    }
}
