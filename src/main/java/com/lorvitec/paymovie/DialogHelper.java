package com.lorvitec.paymovie;

import android.content.Context;

import com.lorvitec.core.tool.Callback;
import com.lorvitec.dialog.OKDialog;

import java.util.Arrays;

/**
 * The library DialogHelper (pickers, yes/no dialog and their listener interfaces) plus the forms
 * the app calls it with. Picker indexes are row indexes; no cancel row is added.
 */
public class DialogHelper extends com.lorvitec.dialog.DialogHelper {

    public static void showPickerDialog(Context context, String[] items, OnItemClickListener listener) {
        showPickerDialog(context, Arrays.asList(items), listener);
    }

    /**
     * A picker with one row, index 0.
     */
    public static void showPickerDialog(Context context, String item, OnItemClickListener listener) {
        showPickerDialog(context, Arrays.asList(item), listener);
    }

    /**
     * One OK button; listener may be null.
     */
    public static void showOKDialog(final Context context, String title, String message, final OnOkClickListener listener) {
        new OKDialog(context).title(title).message(message).onOkListener(new Callback<Void>() {
            @Override
            public void execute(Void data) {
                if (listener != null) {
                    listener.didClickOk(context);
                }
            }
        }).show();
    }
}
