/*
 * Exercises the app's dialogs on a home screen started fresh before each test: yes/no and OK
 * dialogs, the picker, and EditTextDialog with its counter, checks and leave prompt. Each check
 * reads the dialog ShadowDialog saw shown last, finds views by id, and compares the order of what
 * callbacks recorded.
 */
package com.lorvitec.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    private HomeActivity home;
    /**
     * Callback names in the order they ran; whole lists are compared, so an extra or repeated
     * callback fails a test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        home = TestSupport.startApp();
    }

    /**
     * The latest dialog is the one opened last, including a notice opened over another dialog.
     */
    private static Dialog shown() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** 80 %-wide dialogs; only the tapped button's callback runs; back runs none (and cannot close an OK dialog). */
    @Test
    public void yesNoAndOkDialogsRunOnlyTheTappedButtonsCallback() {
        YesNoDialog yesNo = new YesNoDialog(home).title("Leave?").message("Your draft is lost")
                .onOkListener(d -> calls.add("yes")).onCancleListener(d -> calls.add("no"));
        yesNo.show();
        Dialog dialog = shown();
        // Width is 80 % of Helper.SCREEN_WIDTH with integer division: a 1080-wide screen gives
        // 864.
        assertEquals(Helper.SCREEN_WIDTH * 8 / 10, dialog.findViewById(R.id.rootView).getLayoutParams().width);
        assertEquals("Leave?", text(dialog, R.id.titleTextView));
        assertEquals("Your draft is lost", text(dialog, R.id.messageTextView));
        dialog.findViewById(R.id.cancelButton).performClick();
        assertFalse(dialog.isShowing());
        yesNo.show();
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        yesNo.show();
        dialog.onBackPressed();
        // Ten ms on the looper lets anything the back press posts run before the list is checked.
        TestSupport.idle(10);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("no", "yes"), calls);

        com.lorvitec.paymovie.DialogHelper.showOKDialog(home, "Saved", "All done", c -> calls.add("ok"));
        Dialog ok = shown();
        // The OK dialog has the same view ids, with its cancel button hidden.
        assertEquals(View.GONE, ok.findViewById(R.id.cancelButton).getVisibility());
        ok.onBackPressed();
        TestSupport.idle(10);
        assertTrue(ok.isShowing());
        ok.findViewById(R.id.okButton).performClick();
        assertFalse(ok.isShowing());

        // An empty message is accepted; cancel on the first dialog must not run its callback, so
        // deleted appears once.
        DialogHelper.showYesNoDialog(home, "Delete?", "", c -> calls.add("deleted"));
        shown().findViewById(R.id.cancelButton).performClick();
        DialogHelper.showYesNoDialog(home, "Delete?", "", c -> calls.add("deleted"));
        shown().findViewById(R.id.okButton).performClick();
        assertEquals(Arrays.asList("no", "yes", "ok", "deleted"), calls);
    }

    /** A picker shows one row per option and reports the tapped row's index; back reports nothing. */
    @Test
    public void pickerReportsTheTappedIndex() {
        List<Integer> picked = new ArrayList<>();
        com.lorvitec.paymovie.DialogHelper.showPickerDialog(home, new String[]{"Copy", "Report", "Delete"}, (c, i) -> picked.add(i));
        Dialog picker = shown();
        assertEquals(Helper.SCREEN_WIDTH * 8 / 10, picker.findViewById(R.id.rootView).getLayoutParams().width);
        assertEquals(Arrays.asList("Copy", "Report", "Delete"), TestSupport.visibleTexts(picker.findViewById(R.id.pickerItemsLayout)));
        // pick taps the row whose text matches, so index 2 for Delete is what reaches the
        // listener.
        TestSupport.pick("Delete");
        assertFalse(picker.isShowing());

        DialogHelper.showPickerDialog(home, Arrays.asList("Copy", "Report"), (c, i) -> picked.add(i));
        shown().onBackPressed();
        TestSupport.idle(10);
        // Back adds no entry, so picked holds only the 2 from Delete.
        assertFalse(shown().isShowing());
        assertEquals(Arrays.asList(2), picked);
    }

    /**
     * The counter counts down from the limit; "done" refuses empty and too-long text with the
     * matching notice and otherwise returns the trimmed text; leaving with typed text asks first.
     */
    @Test
    public void editTextDialogRefusesEmptyAndTooLongTextAndConfirmsLeaving() {
        EditTextDialog editor = new EditTextDialog(home).title("Comment").canNotEmpty().maxTextLemgth(20);
        editor.show(home, calls::add);
        Dialog dialog = shown();
        EditText field = (EditText) dialog.findViewById(R.id.commentEditText);
        View done = dialog.findViewById(R.id.recoverPasswordButton);
        assertEquals("Comment", text(dialog, R.id.titleTextView));
        // With the field empty the counter shows the whole limit of 20.
        assertEquals("20", text(dialog, R.id.remainingCountTextView));

        done.performClick();
        // Done with an empty field opens a notice dialog over the editor; its OK closes only the
        // notice.
        assertEquals(Helper.getString(R.string.can_not_be_empty), text(shown(), R.id.messageTextView));
        shown().findViewById(R.id.okButton).performClick();

        field.setText("far too long for this box");
        // The text has 25 characters, so the counter shows 20 - 25 = -5.
        assertEquals("-5", text(dialog, R.id.remainingCountTextView));
        done.performClick();
        assertEquals(Helper.getString(R.string.edit_text_dialog_too_long, 20), text(shown(), R.id.messageTextView));
        shown().findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(calls.isEmpty());

        // Leading and trailing spaces are trimmed before the text is passed back, leaving 10
        // characters, within the limit.
        field.setText("  Great film  ");
        done.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Great film"), calls);

        // Leaving with text asks; "no" brings the editor back, "yes" closes it with nothing returned.
        editor.show(home, calls::add);
        field.setText("draft");
        // Cancel with text typed asks before leaving; the idle lets the prompt appear.
        dialog.findViewById(R.id.cancelButton).performClick();
        TestSupport.idle(10);
        Dialog ask = shown();
        assertEquals(Helper.getString(R.string.edit_text_dialog_exit_conferm), text(ask, R.id.messageTextView));
        ask.findViewById(R.id.cancelButton).performClick();
        assertTrue(dialog.isShowing());
        // Back also asks; this time OK on the prompt closes the editor without calling the
        // callback, so calls is unchanged.
        dialog.onBackPressed();
        TestSupport.idle(10);
        shown().findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Great film"), calls);
    }
}
