package com.lorvitec.dialog;

import android.content.Context;

import com.lorvitec.core.tool.Callback;

import java.util.List;

/**
 * Static shortcuts over PickerDialog and YesNoDialog that report back through listener
 * interfaces.
 */
public class DialogHelper {

    public interface OnItemClickListener {
        void didClickOnItem(Context context, int index);
    }

    public interface OnOkClickListener {
        void didClickOk(Context context);
    }

    /**
     * One row per option; a tap closes the dialog and reports the row's index.
     */
    public static void showPickerDialog(final Context context, List<String> options, final OnItemClickListener listener) {
        PickerDialog pickerDialog = new PickerDialog();
        for (int i = 0; i < options.size(); i++) {
            final int index = i;
            pickerDialog.addItem(options.get(i), new Callback<Void>() {
                @Override
                public void execute(Void data) {
                    if (listener != null)
                        listener.didClickOnItem(context, index);
                }
            });
        }
        pickerDialog.show(context);
    }

    /**
     * The listener runs only for OK.
     */
    public static void showYesNoDialog(final Context context, String title, String message, final OnOkClickListener listener) {
        new YesNoDialog(context).title(title).message(message).onOkListener(new Callback<Void>() {
            @Override
            public void execute(Void data) {
                if (listener != null)
                    listener.didClickOk(context);
            }
        }).show();
    }
}
