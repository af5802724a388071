/*
 * Checks the older PhotoHelper flows, driven through handleOnPhotoPickerResult with each request
 * code. They are a gallery pick followed by a crop, a multi pick followed by a camera picture, and
 * empty results in the gallery and crop flows. Each test builds a helper on the home screen and
 * registers an upload callback that collects picture names. It then feeds the helper the results a
 * picker, camera or crop screen would return. Finally it checks what the stub server received and
 * whether the progress dialog is still showing. Two tests reuse one helper across two results,
 * because the helper keeps state between them.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;
import com.soundcloud.android.crop.Crop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The deprecated core.tool.PhotoHelper, which alone has the crop flow (ReportActivity uses it). */
@RunWith(RobolectricTestRunner.class)
public class PhotoHelperTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /**
     * Decodes the bytes the stub server holds under the name. If nothing was uploaded, bytes is
     * null and reading its length throws, which fails the test.
     */
    static Bitmap uploaded(String name) {
        byte[] bytes = StubServer.file(name);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A picked picture goes to the 3:2 crop screen; the crop is resized,
     * saved with a thumbnail, both are uploaded, the callback gets the picture's name once, and
     * the progress dialog is gone.
     */
    @Test
    public void pickedPictureIsCroppedThenSavedUploadedAndReportedOnce() {
        HomeActivity home = TestSupport.startApp();
        PhotoHelper helper = new PhotoHelper(home);
        List<String> names = new ArrayList<>();
        helper.setUploadCompleteCallback(names::add);

        // The pick must be an ACTION_OPEN_DOCUMENT intent. Its request code is later passed back
        // with the picked Uri, as the gallery would return it.
        PhotoHelper.startPickImageWithCropIntent(home);
        ShadowActivity.IntentForResult gallery = TestSupport.shadow(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A 1600x1200 (4:3) picture is written to the public Pictures folder, so the crop step has
        // a real file to point at.
        Uri picked = Uri.fromFile(TestSupport.write(new File(dir, "wide.jpg"), TestSupport.jpeg(1600, 1200)));
        helper.handleOnPhotoPickerResult(gallery.requestCode, new Intent().setData(picked));

        // The crop screen gets the picture and a 3:2 frame, and writes the crop where it was told.
        ShadowActivity.IntentForResult crop = TestSupport.shadow(home).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        assertEquals(3, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(2, crop.intent.getIntExtra("aspect_y", 0));
        // The test writes a 1200x800 (3:2) JPEG to the output Uri the crop screen was given, then
        // returns that Uri as the crop result.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        TestSupport.write(new File(output.getPath()), TestSupport.jpeg(1200, 800));
        helper.handleOnPhotoPickerResult(Crop.REQUEST_CROP, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // The progress dialog must already show once the crop result starts the save and upload,
        // before any upload finishes.
        assertTrue(ProgressUtil.isShowingProgressDialog());

        TestSupport.waitUntil(() -> !names.isEmpty());
        TestSupport.idle(300);
        assertEquals(1, names.size());
        String name = names.get(0);
        assertTrue(name, name.matches("[0-9a-f-]{36}\\.jpg"));
        Bitmap full = uploaded(name), thumbnail = uploaded("THUMBNAIL_" + name);
        // From the 960000-pixel crop, the full picture must end up between 400000 and 480000
        // pixels, and the thumbnail between 40000 and 48000. For example, 848x565 (479120 pixels)
        // passes the first bound.
        assertTrue(full.getWidth() * full.getHeight() <= 480000 && full.getWidth() * full.getHeight() > 400000);
        assertTrue(thumbnail.getWidth() * thumbnail.getHeight() <= 48000 && thumbnail.getWidth() * thumbnail.getHeight() > 40000);
        // A width-to-height ratio within 0.01 of 1.5 shows that the resize kept the 3:2 crop.
        assertEquals(1.5, full.getWidth() / (double) full.getHeight(), 0.01);
        assertFalse(ProgressUtil.isShowingProgressDialog());
    }

    /**
     * One helper handles a multi pick that uploads two pictures, then a camera result. The camera
     * picture must still be uploaded as a third name, so nothing left over from the multi pick may
     * block or replace it.
     */
    @Test
    public void cameraPictureAfterAMultiPickOnTheSameHelperIsUploaded() {
        HomeActivity home = TestSupport.startApp();
        PhotoHelper helper = new PhotoHelper(home);
        List<String> names = new ArrayList<>();
        helper.setUploadCompleteCallback(names::add);
        ArrayList<String> ticked = new ArrayList<>(Arrays.asList(TestSupport.imageFile("beach.jpg").getPath(),
                TestSupport.imageFile("city.jpg").getPath()));
        // The ticked file paths go in the "selectImages" string-list extra of the multi-pick
        // result.
        helper.handleOnPhotoPickerResult(PhotoHelper.CHOOSE_MULTI_REQUEST, new Intent().putStringArrayListExtra("selectImages", ticked));
        TestSupport.waitUntil(() -> names.size() == 2);

        // The camera result carries no intent, so the picture is read from the fixed temp image
        // path; the test writes an image there first.
        TestSupport.writeImage(new File(Helper.getExternalTempImagePath()));
        helper.handleOnPhotoPickerResult(PhotoHelper.TAKE_PICTURE_REQUEST, null);
        TestSupport.waitUntil(() -> names.size() == 3);
        assertTrue(uploaded(names.get(2)) != null);
    }

    /** A later gallery pick that brings back no picture uploads nothing, not the picture before. */
    @Test
    public void emptyGalleryResultAfterACameraPictureUploadsNothing() {
        HomeActivity home = TestSupport.startApp();
        PhotoHelper helper = new PhotoHelper(home);
        List<String> names = new ArrayList<>();
        helper.setUploadCompleteCallback(names::add);
        TestSupport.writeImage(new File(Helper.getExternalTempImagePath()));
        helper.handleOnPhotoPickerResult(PhotoHelper.TAKE_PICTURE_REQUEST, null);
        TestSupport.waitUntil(() -> names.size() == 1);

        // With no data, the handler must return without starting a save, so no progress dialog
        // appears.
        helper.handleOnPhotoPickerResult(PhotoHelper.GALLERY_KITKAT_INTENT_CALLED, null);
        assertFalse(ProgressUtil.isShowingProgressDialog());
    }

    /** In the crop flow, a gallery or crop screen that brings back nothing starts and uploads nothing. */
    @Test
    public void emptyResultsInTheCropFlowStartNothing() {
        HomeActivity home = TestSupport.startApp();
        PhotoHelper helper = new PhotoHelper(home);
        // Both crop-flow request codes arrive with null data. Afterwards every queued started
        // activity is drained, and none may be a crop request.
        helper.handleOnPhotoPickerResult(PhotoHelper.GALLERY_KITKAT_INTENT_CALLED_WITH_CROP, null);
        helper.handleOnPhotoPickerResult(Crop.REQUEST_CROP, null);
        ShadowActivity.IntentForResult next;
        // getNextStartedActivityForResult returns null once the queue is empty, which ends the
        // loop.
        while ((next = TestSupport.shadow(home).getNextStartedActivityForResult()) != null) {
            assertTrue(next.requestCode != Crop.REQUEST_CROP);
        }
        assertFalse(ProgressUtil.isShowingProgressDialog());
    }
}
