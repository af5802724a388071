package com.lorvitec.core.tool;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers that need only a Context.
 */
public class KeyboardUtil {

    /**
     * Opens the soft keyboard for the focused field. A keyboard already opened explicitly (by the
     * user or an earlier call) stays open: the hide flag lets the toggle close only an implicit one.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
