/*
 * Checks that ProgressUtil keeps one progress dialog at most, that an APITask run with an activity
 * shows it for as long as the request lasts, and that a dialog cancelled on a finished screen is
 * not shown again. freshDevice before each test also drops the dialog ProgressUtil holds.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;

import com.lorvitec.core.activity.WebViewActivity;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProgressUtilTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    /**
     * ShadowDialog lists every dialog ever shown, so only those still showing count, and the set
     * counts a dialog shown twice only once.
     */
    private static int progressDialogsShowing() {
        Set<Dialog> showing = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing.size();
    }

    /** One progress dialog at a time; a call run with a context shows it and hides it when it ends, answered or not. */
    @Test
    public void oneDialogAtATimeHiddenWhenTheWorkEnds() {
        HomeActivity home = TestSupport.startApp();
        ProgressUtil.showProgressDialog(home);
        // Showing again while one is up must not add a second dialog.
        ProgressUtil.showProgressDialog(home);
        assertEquals(1, progressDialogsShowing());
        ProgressUtil.hideProgressDialog();
        assertEquals(0, progressDialogsShowing());

        List<Boolean> ended = new ArrayList<>();
        // Answered (with an error), then failing before any answer.
        for (String url : new String[]{"http://api.example/noSuchMethod", ""}) {
            // The wait below needs this callback to run whether the call is answered or fails,
            // since it keys on ended gaining one entry.
            new APITask<Boolean>(url) {
                @Override
                public boolean onResult(String resultString) {
                    return parseToSuccess(resultString);
                }
            }.setOnCallBackSuccess(ended::add).run(home);
            // The dialog is up as soon as run returns, before the request has ended.
            assertEquals(1, progressDialogsShowing());
            TestSupport.waitUntil(() -> ended.size() == 1);
            assertEquals(0, progressDialogsShowing());
            assertFalse(ProgressUtil.isShowingProgressDialog());
            ended.clear();
        }
    }

    /** A dialog the user cancelled on a screen that closed is not shown again: the next screen shows its own. */
    @Test
    public void theNextScreenShowsItsOwnDialogAfterACancel() {
        HomeActivity home = TestSupport.startApp();
        WebViewActivity web = TestSupport.launch(WebViewActivity.class, new Intent().putExtra("url", "http://files.example/terms.html"));
        ProgressUtil.showProgressDialog(web);
        ShadowDialog.getLatestDialog().cancel();
        web.finish();

        ProgressUtil.showProgressDialog(home);
        assertEquals(1, progressDialogsShowing());
        // A dialog's context wraps the activity in a theme, so the base context is what shows that
        // the new dialog was built on home.
        assertSame(home, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }
}
