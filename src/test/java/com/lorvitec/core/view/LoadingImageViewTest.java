/*
 * Drives LoadingImageView against the file host reached through the test proxy and against files
 * in the app's internal folder. It checks the spinner, the picture finally shown, the scale type
 * set by code or layout, a later device picture against an earlier host load, and a retry after
 * failure. Widths of the one-colour JPEGs tell the pictures apart.
 */
package com.lorvitec.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoadingImageViewTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /**
     * Each test gives its pictures different widths, so this width names which one is shown; the
     * drawable must be a BitmapDrawable.
     */
    private static int shownWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /**
     * A name on the image host shows the spinner, then the full picture (a late thumbnail
     * never covers it) in the caller's scale type; a device path is decoded directly, keeping the
     * scale type too.
     */
    @Test
    public void loadsFromTheImageHostOrTheDeviceAndKeepsTheScaleType() {
        HomeActivity home = TestSupport.startApp();
        TestSupport.putOnFileHost("poster.jpg", TestSupport.jpeg(200, 100));
        // The thumbnail is 20 wide and the full picture 200, so a thumbnail shown after the full
        // picture would bring the width down to 20.
        TestSupport.putOnFileHost("THUMBNAIL_poster.jpg", TestSupport.jpeg(20, 10));
        LoadingImageView view = new LoadingImageView(home);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);

        view.loadImage("poster.jpg");
        assertEquals(LoadingImageView.getS3FileUrl("poster.jpg"), view.getTag());
        assertTrue(view.isPlayingAnimation());
        TestSupport.waitUntil(() -> view.imageW == 200);
        // Extra time after imageW reaches 200 lets a slower thumbnail load land and the spinner
        // stop before the checks.
        TestSupport.idle(300);
        assertFalse(view.isPlayingAnimation());
        assertEquals(200, shownWidth(view));
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());

        File local = TestSupport.write(new File(Helper.INTERNAL_PATH + "draft.jpg"), TestSupport.jpeg(30, 40));
        view.loadImage(local.getPath());
        assertEquals(30, shownWidth(view));
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
    }

    /** A layout's scale type stays for a device picture, also when its file is gone while the spinner shows. */
    @Test
    public void devicePathKeepsTheLayoutScaleTypeEvenWhenTheFileIsGone() {
        HomeActivity home = TestSupport.startApp();
        LoadingImageView view = new LoadingImageView(home,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.scaleType, "fitCenter").build());
        File local = TestSupport.write(new File(Helper.INTERNAL_PATH + "draft.jpg"), TestSupport.jpeg(30, 40));
        view.loadImage(local.getPath());
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());

        // A name never put on the host starts the spinner, and the missing device file is asked
        // for while it shows; FIT_CENTER from the layout must still hold afterwards.
        view.loadImage("coming.jpg");
        view.loadImage(Helper.INTERNAL_PATH + "gone.jpg");
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
    }

    /** A device picture asked for while a host picture is still on its way stays shown. */
    @Test
    public void devicePictureStaysWhenAnEarlierHostPictureArrives() throws Exception {
        HomeActivity home = TestSupport.startApp();
        // Clearing the memory cache makes late.jpg come over the network, so it lands after the
        // device picture was asked for.
        ImageLoader.getInstance().clearMemoryCache();
        TestSupport.putOnFileHost("late.jpg", TestSupport.jpeg(200, 100));
        File local = TestSupport.write(new File(Helper.INTERNAL_PATH + "draft.jpg"), TestSupport.jpeg(30, 40));
        LoadingImageView view = new LoadingImageView(home);
        view.loadImage("late.jpg", LoadingImageView.LOADING_MODE.NO_THUMB);
        view.loadImage(local.getPath());
        // The host picture counts as arrived once it is in the memory cache; settle then lets work
        // it posts to the main looper run before the width is read.
        TestSupport.waitUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(LoadingImageView.getS3FileUrl("late.jpg"),
                ImageLoader.getInstance().getMemoryCache()).isEmpty());
        TestSupport.settle();
        assertEquals(30, shownWidth(view));
    }

    /** A picture that failed to load is fetched when asked for again. */
    @Test
    public void failedLoadIsTriedAgain() {
        HomeActivity home = TestSupport.startApp();
        ImageLoader.getInstance().clearMemoryCache();
        LoadingImageView view = new LoadingImageView(home);
        view.loadImage("later.jpg", LoadingImageView.LOADING_MODE.NO_THUMB);
        // The first load fails as nothing is on the host yet; the spinner stopping marks that this
        // attempt is over.
        TestSupport.waitUntil(() -> !view.isPlayingAnimation());
        TestSupport.putOnFileHost("later.jpg", TestSupport.jpeg(50, 20));
        view.loadImage("later.jpg", LoadingImageView.LOADING_MODE.NO_THUMB);
        TestSupport.waitUntil(() -> view.imageW == 50);
    }
}
