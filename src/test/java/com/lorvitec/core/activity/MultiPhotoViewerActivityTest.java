/*
 * Exercises the full-screen multi-photo viewer. Two 640x480 JPEGs and their 64x48 THUMBNAIL_
 * copies are put on the test file host, and PhotoHelper.goFullImageActivity starts the viewer from
 * the home screen. The test then sends synthetic touches to the first page. Helpers find a page by
 * its tag, read its image matrix, and dispatch single touch events. The steps share the pager's
 * state, so their order matters: the double tap must zoom before the drag can pan, and the long
 * drag then turns the page.
 */
package com.lorvitec.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvitec.core.R;
import com.lorvitec.core.tool.PhotoHelper;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.core.view.MyViewPager;
import com.lorvitec.core.view.ScalableImageView;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPhotoViewerActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // The full picture is ten times wider than its thumbnail, so an image width above 64
            // later shows the full picture has replaced the thumbnail.
            TestSupport.putOnFileHost(name, TestSupport.jpeg(640, 480));
            TestSupport.putOnFileHost("THUMBNAIL_" + name, TestSupport.jpeg(64, 48));
        }
    }

    private static ScalableImageView page(MyViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page is found by comparing each child's tag with
            // LoadingImageView.getS3FileUrl(name). If no child matches, an AssertionError naming
            // the picture fails the test.
            if (LoadingImageView.getS3FileUrl(name).equals(pager.getChildAt(i).getTag())) {
                return (ScalableImageView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + name);
    }

    private static float[] matrix(ScalableImageView view) {
        // Matrix.getValues fills the 3x3 matrix in row order, so the MSCALE_X and MTRANS_X indexes
        // read the horizontal scale and translation from this array.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, with meta state 0. Idling 60 ms afterwards
        // lets work posted by the event run before the next touch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        TestSupport.idle(60);
    }

    /**
     * The pager opens at the given picture with its title, without the opening animation when
     * no thumbnail rectangle is given; a double tap zooms in (the pager stops paging), a drag pans
     * and, past the edge, turns to the next picture; back closes.
     */
    @Test
    public void viewerOpensAtThePictureZoomsPansAndTurnsThePage() {
        HomeActivity home = TestSupport.startApp();
        PhotoHelper.goFullImageActivity(home, new String[]{"a.jpg", "b.jpg"}, 0);
        MultiPhotoViewerActivity viewer = (MultiPhotoViewerActivity) TestSupport.follow(home);
        TestSupport.idle(100);
        MyViewPager pager = (MyViewPager) viewer.findViewById(R.id.viewPager);
        // No thumbnail rectangle was passed, so the pending image stays GONE and the pager is
        // fully opaque from the start, meaning no opening animation ran.
        assertEquals(View.GONE, viewer.findViewById(R.id.pendingImageView).getVisibility());
        assertEquals(1f, pager.getAlpha(), 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.titleTextView)).getText().toString());

        ScalableImageView first = page(pager, "a.jpg");
        // Waiting for imageW above 64 and a laid-out view ensures the scale read next is the fit
        // of the full 640-pixel picture, not of the thumbnail.
        TestSupport.waitUntil(() -> first.imageW > 64 && first.getWidth() > 0);
        float fitted = matrix(first)[Matrix.MSCALE_X];

        // Double tap in the middle: twice the fitted size, and the pager no longer takes drags.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        // Two down/up pairs at the same point, 60 ms apart, make a double tap. It must exactly
        // double the fitted horizontal scale.
        touch(first, MotionEvent.ACTION_DOWN, x, y);
        touch(first, MotionEvent.ACTION_UP, x, y);
        touch(first, MotionEvent.ACTION_DOWN, x, y);
        touch(first, MotionEvent.ACTION_UP, x, y);
        assertEquals(2 * fitted, matrix(first)[Matrix.MSCALE_X], 1e-4);
        // The pager's onTouchEvent returning false for a fresh DOWN shows the pager refuses drags
        // while the page is zoomed.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));

        // A drag to the left pans the zoomed picture; dragging on past its right edge shows the next one.
        TestSupport.idle(500);
        // The translation is sampled after the 500 ms idle above. A 20-pixel move to the left must
        // shift it by exactly 20 while the pager stays on item 0, so the zoomed image, not the
        // pager, used the move.
        float before = matrix(first)[Matrix.MTRANS_X];
        touch(first, MotionEvent.ACTION_DOWN, x, y);
        touch(first, MotionEvent.ACTION_MOVE, x - 20, y);
        assertEquals(before - 20, matrix(first)[Matrix.MTRANS_X], 1e-3);
        assertEquals(0, pager.getCurrentItem());
        // At double scale the picture is at most twice the view width, so a further drag of two
        // view widths runs past its right edge. The up event and a one-second idle then let the
        // pager settle on item 1, and the title shows "2/2".
        touch(first, MotionEvent.ACTION_MOVE, x - 20 - first.getWidth() * 2, y);
        touch(first, MotionEvent.ACTION_UP, x - 20 - first.getWidth() * 2, y);
        TestSupport.idle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.titleTextView)).getText().toString());
        // After the page turn the pager accepts a DOWN again, so the new page is not zoomed.
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));

        viewer.findViewById(R.id.backButton).performClick();
        assertTrue(viewer.isFinishing());
    }
}
