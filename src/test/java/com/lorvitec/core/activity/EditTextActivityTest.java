/*
 * Drives the text-editing screen the way the app does. A plain activity fires an EditTextAction,
 * the test captures the intent it started, and EditTextActivity is built from that intent. The
 * test then edits the field and clicks the menu item action_item0 to check the result. It covers
 * trimming of the typed text and the canEmpty option, which decides whether blank text may be
 * returned.
 */
package com.lorvitec.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorvitec.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditTextActivityTest {

    /**
     * Shadow.extract returns the ShadowActivity Robolectric keeps for the activity, which exposes
     * started intents, the result code and intent, and menu clicks.
     */
    private static ShadowActivity shadowOf(Activity activity) {
        return Shadow.extract(activity);
    }

    /**
     * Fires the action from a throwaway caller and builds the screen from the exact intent it
     * started, so the builder's title, text, length and canEmpty reach the screen as extras. The
     * request-code check confirms the action used TEXT_RESULT_CODE.
     */
    private EditTextActivity open(boolean canEmpty) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new EditTextAction().title("About me").text("old text").length(40).canEmpty(canEmpty).execute(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(EditTextAction.TEXT_RESULT_CODE, started.requestCode);
        return Robolectric.buildActivity(EditTextActivity.class, started.intent).setup().get();
    }

    @Test
    public void finishReturnsTheTrimmedTypedText() {
        EditTextActivity activity = open(false);
        EditText field = (EditText) activity.findViewById(R.id.editText);
        assertEquals("old text", field.getText().toString());

        // Leading and trailing spaces are added so that the expected result "a new line" shows the
        // text was trimmed.
        field.setText("  a new line  ");
        shadowOf(activity).clickMenuItem(R.id.action_item0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("a new line", result.getStringExtra(EditTextAction.DATA));
    }

    @Test
    public void emptyTextIsRefusedUnlessAllowed() {
        EditTextActivity refusing = open(false);
        ((EditText) refusing.findViewById(R.id.editText)).setText("   ");
        shadowOf(refusing).clickMenuItem(R.id.action_item0);
        assertFalse(refusing.isFinishing());

        EditTextActivity allowing = open(true);
        ((EditText) allowing.findViewById(R.id.editText)).setText("");
        shadowOf(allowing).clickMenuItem(R.id.action_item0);
        // With canEmpty true, empty text is returned as an empty string extra rather than refused.
        assertEquals("", shadowOf(allowing).getResultIntent().getStringExtra(EditTextAction.DATA));
    }
}
