/*
 * Checks MultiFileUploader with three files of different sizes, written to the external media
 * folder and queued through both addFileNames and addFileName, and then with a single missing
 * file. Progress callbacks go into a map keyed by file name, and end callbacks go into a list, so
 * the test can count how often completion or failure was reported. After the first end event, a
 * sleep and an idle give any later callbacks time to arrive before the counts are checked.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MultiFileUploaderTest {

    /**
     * Keeps only the latest percent for each file name, so a file whose final report was 100 shows
     * 100.
     */
    private final Map<String, Double> progress = new HashMap<>();
    /**
     * Every completed or failed call, in the order it arrived; its size counts how many times an
     * end was reported.
     */
    private final List<String> ends = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    private MultiFileUploader.FileUploadCallback recorder() {
        return new MultiFileUploader.FileUploadCallback() {
            @Override
            public void uploadCompleted(String filename) {
                ends.add("completed");
            }

            @Override
            public void uploadFailed(String filename) {
                ends.add("failed " + filename);
            }

            @Override
            public void uploadProgress(String filename, double percent) {
                progress.put(filename, percent);
            }
        };
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Multiplying the index by 31 and casting to byte gives a varied pattern, so the
            // host's copy can be compared byte for byte.
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    /** Every file reaches the file host with its progress at 100 %, and completion is reported once; a missing file fails once. */
    @Test
    public void everyFileIsUploadedAndCompletionIsReportedOnceAfterAll() throws Exception {
        HomeActivity home = TestSupport.startApp();
        Map<String, byte[]> files = new HashMap<>();
        // Sizes of 300000, 40000 and 3000 bytes give uploads of very different lengths in one
        // batch.
        files.put("clip.m4a", bytes(300000));
        files.put("photo.jpg", bytes(40000));
        files.put("THUMBNAIL_photo.jpg", bytes(3000));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            TestSupport.write(new File(Helper.getExternalMediaFolderPath() + file.getKey()), file.getValue());
        }

        new MultiFileUploader(home).addFileNames(new String[]{"clip.m4a", "photo.jpg"}).addFileName("THUMBNAIL_photo.jpg")
                .startUpload(recorder());
        TestSupport.waitUntil(() -> !ends.isEmpty());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // The host must hold an exact copy of each file under the same name.
            assertArrayEquals(file.getKey(), file.getValue(), StubServer.file(file.getKey()));
        }
        // The real 300 ms sleep and 100 ms idle leave time for any later callback, so a second
        // completion or a progress value below 100 would show in the checks below.
        Thread.sleep(300);
        TestSupport.idle(100);
        assertEquals(3, progress.size());
        for (double percent : progress.values()) {
            assertEquals(100, percent, 0);
        }
        // Completion is reported once for the whole batch of three files, not once per file.
        assertEquals(1, ends.size());
        assertEquals("completed", ends.get(0));

        ends.clear();
        // A file that does not exist locally must be reported as failed, by its name, exactly
        // once, and nothing may reach the host.
        new MultiFileUploader(home).addFileName("absent.jpg").startUpload(recorder());
        TestSupport.waitUntil(() -> !ends.isEmpty());
        Thread.sleep(300);
        TestSupport.idle(100);
        assertEquals("[failed absent.jpg]", ends.toString());
        assertTrue(StubServer.file("absent.jpg") == null);
    }
}
