/*
 * A dialog with a title, one text field and a remaining-character counter. It is built on
 * OKDialog's Dialog but replaces its content view and declares its own cancelButton, which hides
 * the inherited one. Chained setters configure the field before show, which wires Done, the close
 * button and cancel handling, then opens the dialog. Done trims the text and checks the empty rule
 * and the length limit. It then either shows a notice or passes the text to the callback and
 * dismisses. Cancelling while text is present asks for confirmation first.
 */
package com.lorvitec.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.KeyboardUtil;

public class EditTextDialog extends OKDialog {

    TextView titleTExtView;
    EditText editText;
    ImageButton cancelButton;
    Button doneButton;
    Context applicationContext;
    TextView remainingCountTextView;

    public static final int MAX_TEXT_LENGTH_DEFAULT = 250;
    /**
     * The limit used by Done and by the counter. A value of 0 or less skips the length check on
     * Done, and a negative value also hides the counter.
     */
    int maxTextLength = MAX_TEXT_LENGTH_DEFAULT;
    boolean canEmpty = true;
    boolean singleLine = false;

    public EditTextDialog(Context context) {
        super(context);

        this.applicationContext = context.getApplicationContext();
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.edit_text_dialog);

        titleTExtView = (TextView) dialog.findViewById(R.id.titleTextView);
        editText = (EditText) dialog.findViewById(R.id.commentEditText);
        cancelButton = (ImageButton) dialog.findViewById(R.id.cancelButton);
        doneButton = (Button) dialog.findViewById(R.id.recoverPasswordButton);

        remainingCountTextView = (TextView) dialog.findViewById(R.id.remainingCountTextView);

        // Applies the default limit. At 250 this picks the five-line field and installs the
        // counter watcher.
        maxTextLemgth(MAX_TEXT_LENGTH_DEFAULT);
    }


    public void show(final Context context, final Callback<String> finsishCallback) {
        editText.requestFocus();
        KeyboardUtil.showKeyboard(context);

        // Listeners are attached on each show call, so they use this call's context and callback
        // and replace those from any earlier show.
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The value is trimmed, so whitespace-only input counts as empty, and the callback
                // receives the trimmed text.
                String comment = editText.getText().toString().trim();
                // Each failed check opens an OKDialog over this one and reopens the keyboard when
                // it closes, leaving this dialog open for editing.
                if (!canEmpty && comment.length() == 0) {
                    new OKDialog(context).title(Helper.getString(R.string.notice)).message(Helper.getString(R.string.can_not_be_empty)).onOkListener(new Callback<Void>() {
                        @Override
                        public void execute(Void data) {
                            KeyboardUtil.showKeyboard(context);

                        }
                    }).show();
                } else if (maxTextLength > 0 && comment.length() > maxTextLength) {
                    new OKDialog(context).title(Helper.getString(R.string.notice)).message(Helper.getString(R.string.edit_text_dialog_too_long, maxTextLength)).onOkListener(new Callback<Void>() {
                        @Override
                        public void execute(Void data) {
                            KeyboardUtil.showKeyboard(context);
                        }
                    }).show();
                } else {
                    // The callback runs before the dismiss and may be null.
                    if (finsishCallback != null)
                        finsishCallback.execute(comment);
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel, rather than dismiss, is used so the confirmation logic below runs.
                dialog.cancel();
            }
        });

        // Back presses also arrive here, since the dialog is cancelable. The check uses untrimmed
        // text, so spaces alone still trigger the confirmation.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (!editText.getText().toString().isEmpty()) {
                    if (context != null) {
                        new YesNoDialog(context).message(Helper.getString(R.string.edit_text_dialog_exit_conferm)).onOkListener(new Callback<Void>() {

                            @Override
                            public void execute(Void data) {

                                EditTextDialog.this.dialog.dismiss();

                            }
                        })
                                .onCancleListener(new Callback<Void>() {
                                    @Override
                                    public void execute(Void data) {
                                        // Answering no shows this same dialog again, with the text
                                        // it had, and brings the keyboard back.
                                        EditTextDialog.this.dialog.show();
                                        KeyboardUtil.showKeyboard(context);
                                    }
                                }).show();
                    }

                } else {
                    EditTextDialog.this.dialog.dismiss();
                }
            }
        });

        super.show();
    }

    @Override
    public EditTextDialog title(String newTitle) {
        titleTExtView.setText(newTitle);
        return this;
    }

    /**
     * Unlike the parent, the message becomes the field's initial text, and the counter watcher
     * recounts it.
     */
    @Override
    public EditTextDialog message(String message) {
        editText.setText(message);
        return this;
    }

    public EditTextDialog hint(String hint) {
        editText.setHint(hint);
        return this;
    }

    public EditTextDialog editType(int inputType) {
        editText.setInputType(inputType);
        return this;
    }

    public EditTextDialog canNotEmpty() {
        this.canEmpty = false;
        return this;
    }

    public EditTextDialog canEmpty() {
        this.canEmpty = true;
        return this;
    }

    /**
     * Each call with a non-negative limit adds one more TextWatcher. All of them read the current
     * maxTextLength field, so they show the same count.
     */
    public EditTextDialog maxTextLemgth(int maxLength) {
        this.maxTextLength = maxLength;
        if (maxTextLength < 0)
            remainingCountTextView.setVisibility(View.GONE);
        else {
            // Limits under 20 switch to single-line mode, where Enter acts as Done. Limits of 20
            // or more give a fixed five-line field.
            if (maxTextLength < 20) {
                singleLine();
            }else {
            	editText.setSingleLine(false);
                editText.setMaxLines(5);
                editText.setLines(5);
            }
            
            remainingCountTextView.setText(String.valueOf(maxTextLength));
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, a limit of 250 with 260 characters shows -10 in red.
                    int remainingCount = maxTextLength - editText.getText().toString().length();
                    if (remainingCount < 0)
                        remainingCountTextView.setTextColor(Helper.resources
                                .getColor(R.color.red));
                    else
                        remainingCountTextView.setTextColor(Helper.resources
                                .getColor(R.color.text_light));
                    remainingCountTextView.setText(String
                            .valueOf(remainingCount));
                }
            });
        }
        return this;
    }

    public EditTextDialog singleLine() {
        singleLine = true;
        editText.setSingleLine();
        editText.setLines(1);
        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On a single-line field, Enter presses Done once, on its release, instead of
                // inserting a line break.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        doneButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        // Called directly with a limit of 50 or more, the limit drops to 40. The counter shows the
        // new value after the next text change.
        if (maxTextLength >= 50)
            maxTextLength = 40;

        return this;
    }
}
