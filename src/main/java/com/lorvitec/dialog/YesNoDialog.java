/*
 * A two-button confirmation dialog built on a plain Dialog with a fixed layout and style. Chained
 * setters fill in the texts and store the callbacks. The button listeners read the callbacks at
 * click time, so they can be set in any order, before or after show. Subclasses reuse the
 * protected views and the dialog.
 */
package com.lorvitec.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.core.tool.Callback;

public class YesNoDialog {
    protected Button okButton;
    protected Button cancelButton;
    protected TextView titleTextView;
    protected TextView messageTextView;

    protected Callback<Void> onYesClick;
    protected Callback<Void> onNoClick;

    protected Dialog dialog;
    protected View rootView;

    public YesNoDialog(Context context) {

        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.my_dialog);

        rootView = dialog.findViewById(R.id.rootView);
        cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        okButton = (Button) dialog.findViewById(R.id.okButton);
        titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
        messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);

        // Integer arithmetic gives 80 percent of Helper.SCREEN_WIDTH. For example, 1080 gives 864.
        rootView.getLayoutParams().width = Helper.SCREEN_WIDTH * 8 / 10;

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No runs its callback before dismissing, while OK dismisses first. Either
                // callback may be null.
                if (onNoClick != null)
                    onNoClick.execute(null);
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onYesClick != null)
                    onYesClick.execute(null);
            }
        });

        // A cancel only dismisses the dialog; onNoClick is not called.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    public YesNoDialog onOkListener(Callback<Void> callback) {
        this.onYesClick = callback;
        return this;
    }

    /**
     * Stored for the No button only; cancelling does not call it.
     */
    public YesNoDialog onCancleListener(Callback<Void> callback) {
        this.onNoClick = callback;
        return this;
    }

    public YesNoDialog title(String newTitle) {
        titleTextView.setText(newTitle);
        return this;
    }

    public YesNoDialog message(String message) {
        messageTextView.setText(message);
        return this;
    }

    public YesNoDialog yesString(String yesString) {
        okButton.setText(yesString);
        return this;
    }

    public YesNoDialog noString(String noString) {
        cancelButton.setText(noString);
        return this;
    }

    /**
     * OKDialog turns this off in its constructor, while EditTextDialog turns it on.
     */
    public YesNoDialog cancelable(boolean isCancelable) {
        dialog.setCancelable(isCancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
