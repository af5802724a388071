/*
 * Files a suggestion-or-bug report from the settings screen against the stub server. setUp
 * launches the app and logs in before each test; openReport goes home, then to the profile tab,
 * then to settings, then to the report screen; publish taps the send item. The tests cover the
 * empty-message guard, a report stored with a photo, and a send that fails while the server is
 * stopped.
 */
package com.lorvitec.paymovie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

/** A suggestion or bug report, filed from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    HomeActivity home;
    int me;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Mia", UserObject.GENDER_FEMALE);
    }

    /**
     * profileTab must come first so that action_item0 is the profile tab's menu item, the one that
     * opens settings.
     */
    private ReportActivity openReport() {
        ProfileTest.profileTab(home);
        TestSupport.shadow(home).clickMenuItem(R.id.action_item0);
        Activity settings = TestSupport.follow(home);
        settings.findViewById(R.id.settingsReportTextView).performClick();
        return (ReportActivity) TestSupport.follow(settings);
    }

    /**
     * action_item0 sends the report; the short idle lets its toast or dialog appear.
     */
    private static void publish(ReportActivity report) {
        TestSupport.shadow(report).clickMenuItem(R.id.action_item0);
        TestSupport.idle(10);
    }

    /**
     * ShadowDialog keeps dialogs that were shown and later dismissed, so the isShowing check is
     * needed to find a progress dialog that is still open.
     */
    private static boolean progressShowing() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void reportWithAPhotoIsStoredOnTheServer() {
        ReportActivity report = openReport();
        assertEquals(report.getString(R.string.reportType_suggestion_or_bug),
                ((TextView) report.findViewById(R.id.reportTitleTextView)).getText().toString());

        // With an empty message, send shows can_not_be_empty, keeps the screen open and stores no
        // report.
        publish(report);
        assertEquals(report.getString(R.string.can_not_be_empty), TestSupport.lastToast());
        assertFalse(report.isFinishing());
        assertTrue(StubServer.reports().isEmpty());

        ((EditText) report.findViewById(R.id.reportMessageEditText)).setText("The app crashes");
        ImageView photo = (ImageView) report.findViewById(R.id.reportPhotoImageView);
        photo.performClick();
        TestSupport.pick(report.getString(R.string.photo_select_from_lib));
        TestSupport.answer(report, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestSupport.imageFile("bug.jpg"))));
        // The picked image loads asynchronously, so the test waits for the drawable before
        // sending.
        TestSupport.waitUntil(() -> photo.getDrawable() != null);

        publish(report);
        TestSupport.waitUntil(report::isFinishing);
        List<Model.Report> reports = StubServer.reports();
        assertEquals(1, reports.size());
        Model.Report stored = reports.get(0);
        assertEquals(me, stored.userID);
        assertEquals(ReportActivity.REPORT_TYPE.SUGGESTION_OR_BUG.ordinal(), stored.type);
        // The stored reason is the message prefixed by a bracketed Android number and a bracketed
        // App tag; the regex accepts any App text that contains no closing bracket.
        assertTrue(stored.reason, stored.reason.matches("\\[Android \\d+\\] \\[App [^\\]]*\\] The app crashes"));
        assertNotNull(StubServer.file(stored.picture));
        // The photo is uploaded both as a file and with the THUMBNAIL_ prefix.
        assertNotNull(StubServer.file("THUMBNAIL_" + stored.picture));
        assertEquals(report.getString(R.string.finish), TestSupport.lastToast());
    }

    @Test
    public void reportThatCannotBeSentKeepsTheScreenOpen() {
        ReportActivity report = openReport();
        ((EditText) report.findViewById(R.id.reportMessageEditText)).setText("The app crashes");
        // With the server stopped, the send fails: the network_not_stable toast appears, the
        // screen stays open and no progress dialog is left showing.
        StubServer.stop();
        publish(report);
        TestSupport.waitUntil(() -> report.getString(R.string.network_not_stable).equals(TestSupport.lastToast()));
        assertFalse(report.isFinishing());
        assertFalse(progressShowing());
    }
}
