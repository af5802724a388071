/*
 * Builder that collects settings for EditTextActivity through chained calls and starts that
 * activity in execute. The caller gets the edited text back under DATA in its onActivityResult.
 */
package com.lorvitec.core.activity;

import android.app.Activity;
import android.content.Intent;

public class EditTextAction {
    public static final String TITLE_TEXT = "TITLE_TEXT";
    public static final String ORIGINAL_TEXT = "ORIGINAL_TEXT";
    public static final String PLACEHOLDER_TEXT = "PLACEHOLDER_TEXT";
    public static final String MAX_LENGTH = "MAX_LENGTH";
    public static final String CAN_BE_EMPTY = "CAN_BE_EMPTY";
    public static final String DATA = "DATA";
    public static final int TEXT_RESULT_CODE = 999;
    private static final Class TEXT_EDITER_ACTIVITY = EditTextActivity.class;
    private boolean singleLine = true;
    private boolean canEmpty = false;
    private String title = "";
    private String hint = "";
    private String oldText = "";
    private int length = 40;
    private int resultCode = TEXT_RESULT_CODE;

    /**
     * EditTextActivity shows one line for lengths below 50 and four lines for 50 or more.
     */
    public EditTextAction length(final int _length) {
        if (_length < 50) {
            singleLine = true;
        }
        length = _length;
        return this;
    }

    /**
     * Caps a length of 50 or more at 40 so the editor goes single-line. For example,
     * length(100).singleLine() sends 40.
     */
    public EditTextAction singleLine() {
        singleLine = true;
        if (length >= 50) {
            length = 40;
        }
        return this;
    }

    public EditTextAction hint(final String _hint) {
        hint = _hint;
        return this;
    }

    public EditTextAction text(final String _text) {
        oldText = _text;
        return this;
    }

    public EditTextAction title(final String _title) {
        title = _title;
        return this;
    }

    /**
     * This value goes in as the request code of startActivityForResult, so it comes back as
     * requestCode, with 999 as the default.
     */
    public EditTextAction resultCode(final int _resultCode) {
        resultCode = _resultCode;
        return this;
    }

    public EditTextAction canEmpty(final boolean _canEmpty) {
        canEmpty = _canEmpty;
        return this;
    }

    /**
     * Settings are read only at this call, so all chained setters must run before it.
     */
    public void execute(final Activity activity) {
        final Intent intent = new Intent().setClass(activity, TEXT_EDITER_ACTIVITY);
        intent.putExtra(TITLE_TEXT, title);
        intent.putExtra(PLACEHOLDER_TEXT, hint);
        intent.putExtra(ORIGINAL_TEXT, oldText);
        intent.putExtra(MAX_LENGTH, length);
        intent.putExtra(CAN_BE_EMPTY, canEmpty);

        activity.startActivityForResult(intent, resultCode);
    }
}
