/*
 * A single-button YesNoDialog. The cancel button is hidden, OK dismisses and then runs its
 * callback, and back presses or outside taps cannot close it.
 */
package com.lorvitec.dialog;

import android.content.Context;
import android.view.View;

public class OKDialog extends YesNoDialog {

    public OKDialog(Context context) {
        super(context);

        cancelButton.setVisibility(View.GONE);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onYesClick != null)
                    onYesClick.execute(null);
            }
        });
        dialog.setCancelable(false);
    }

}
