/*
 * Checks the rules of MultiFileDownloader's static registry, downloadObjectDict. It holds one
 * entry per file name while that file downloads, and every callback passed for the name hears its
 * progress and its end. A 200000-byte random file on the file host is requested twice. A name the
 * host lacks must report a failure with fileNotExist true and leave no file behind.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download itself, as a received chat picture, is in ChatTest; here its rules. */
@RunWith(RobolectricTestRunner.class)
public class MultiFileDownloaderTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /**
     * Each event is tagged with who, so the list shows which listener heard what and in what
     * order. Progress is logged only at exactly 100, so the list does not depend on how many
     * intermediate updates arrive.
     */
    private static FileDownloadTask.FileDownloadCallback recorder(final String who, final List<String> events) {
        return new FileDownloadTask.FileDownloadCallback() {
            @Override
            public void downloadCompleted(String filename) {
                events.add(who + " completed " + filename);
            }

            @Override
            public void downloadFailed(String filename, boolean fileNotExist) {
                events.add(who + " failed " + filename + " " + fileNotExist);
            }

            @Override
            public void downloadProgressChange(String filename, double percent) {
                if (percent == 100) {
                    events.add(who + " 100%");
                }
            }
        };
    }

    /** Asking twice for one name makes one download that reports to both listeners; a missing file fails. */
    @Test
    public void oneDownloadPerNameReportsToEveryListenerAndAMissingFileFails() throws Exception {
        TestSupport.startApp();
        byte[] voice = new byte[200000];
        // The fixed seed 7 gives the same bytes on every run, and the varied content makes a
        // truncated or misordered write show in the byte comparison.
        new java.util.Random(7).nextBytes(voice);
        TestSupport.putOnFileHost("voice.m4a", voice);
        List<String> events = new ArrayList<>();

        MultiFileDownloader.startDownload("voice.m4a", recorder("row", events));
        MultiFileDownloader.startDownload("voice.m4a", recorder("player", events));
        // The second request for the same name joins the first, so the registry holds a single
        // entry.
        assertEquals(1, MultiFileDownloader.downloadObjectDict.size());
        // Four events are expected: one 100% and one completion for each listener. Both 100%
        // events come before both completions, each pair in the order the listeners were added.
        TestSupport.waitUntil(() -> events.size() == 4);
        assertEquals("[row 100%, player 100%, row completed voice.m4a, player completed voice.m4a]", events.toString());
        assertArrayEquals(voice, Files.readAllBytes(new File(Helper.getExternalMediaFolderPath() + "voice.m4a").toPath()));
        // The entry is removed once the download ends, so the registry is empty again.
        assertEquals(0, MultiFileDownloader.downloadObjectDict.size());

        events.clear();
        MultiFileDownloader.startDownload("gone.m4a", recorder("row", events));
        TestSupport.waitUntil(() -> !events.isEmpty());
        // The host has no such file, so the single failure carries fileNotExist true.
        assertEquals("[row failed gone.m4a true]", events.toString());
        assertFalse(new File(Helper.getExternalMediaFolderPath() + "gone.m4a").exists());
    }
}
