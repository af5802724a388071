/*
 * Checks two ways PhotoHelper's path from a chosen picture to an upload can stop early: a gallery
 * result pointing at a missing file, and an upload whose connections the network drops. Both must
 * end with an error toast and no progress dialog.
 */
package com.lorvitec.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lorvitec.core.R;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoHelperTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /** A picked picture that can't be read shows the error and uploads nothing. */
    @Test
    public void pickedPictureThatCannotBeReadIsNotUploaded() {
        HomeActivity home = TestSupport.startApp();
        // The file is named in the shared pictures folder but never written, so reading it fails.
        Uri picked = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gone.jpg"));
        new PhotoHelper(home).handleOnPhotoPickerResult(PhotoHelper.GALLERY_INTENT_CALLED, new Intent().setData(picked));
        assertEquals(home.getString(R.string.error), TestSupport.lastToast());
        assertFalse(ProgressUtil.isShowingProgressDialog());
    }

    /** An upload cut off by the network says so and takes the progress dialog away. */
    @Test
    public void failedUploadHidesTheProgressDialog() throws Exception {
        HomeActivity home = TestSupport.startApp();
        PhotoHelper helper = new PhotoHelper(home);
        // saveBitmap is given a picture actually on disk; the name it returns is what beginUpload
        // takes.
        String name = helper.saveBitmap(TestSupport.imageFile("beach.jpg").getPath());
        // the network takes both files' connections, then drops them
        try (ServerSocket network = new ServerSocket(0)) {
            network.setSoTimeout(15000);
            // Pointing http.proxyPort at a bare server socket sends the upload's connections
            // there; accepting and closing each one cuts it off with no reply, and useAsProxy
            // afterwards points later requests back at the server.
            System.setProperty("http.proxyPort", String.valueOf(network.getLocalPort()));
            helper.beginUpload(name);
            network.accept().close();
            network.accept().close();
        }
        TestSupport.waitUntil(() -> home.getString(R.string.upload_failed).equals(TestSupport.lastToast()));
        assertFalse(ProgressUtil.isShowingProgressDialog());
        StubServer.useAsProxy();
    }
}
