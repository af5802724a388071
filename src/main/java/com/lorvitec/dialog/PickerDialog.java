package com.lorvitec.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.core.tool.Callback;

import java.util.ArrayList;

/**
 * List of choices built with chained addItem calls. A tap closes the dialog and runs that item's
 * callback; back or an outside tap closes it without running any.
 */
public class PickerDialog {
    ArrayList<PickerItem> items = new ArrayList<>();

    public PickerDialog() {
    }

    public PickerDialog addItem(String name, Callback<Void> callback) {
        items.add(new PickerItem(name, callback));
        return this;
    }

    public void show(Context context) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.core_picker_dialog);
        dialog.setCanceledOnTouchOutside(true);

        // 80% of the screen width, as in YesNoDialog.
        View rootView = dialog.findViewById(R.id.rootView);
        rootView.getLayoutParams().width = Helper.SCREEN_WIDTH * 8 / 10;

        ViewGroup itemsLayout = (ViewGroup) dialog.findViewById(R.id.pickerItemsLayout);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final PickerItem item : items) {
            TextView row = (TextView) inflater.inflate(R.layout.core_picker_row, itemsLayout, false);
            row.setText(item.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (item.callback != null)
                        item.callback.execute(null);
                }
            });
            itemsLayout.addView(row);
        }

        dialog.show();
    }
}
