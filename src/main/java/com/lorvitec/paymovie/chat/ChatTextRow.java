/*
 * Shows one text chat message: the text is sized from a stored font preference, emoji in it are
 * parsed, and the image view is hidden. A long press copies the message text to the clipboard and
 * confirms it with a toast.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.R;

public class ChatTextRow extends ChatRow {
    /**
     * Read once when the row is created, so a changed preference affects only rows built after the
     * change; the default of 200 gives 16sp.
     */
    int fontSize = Helper.getPreferenceInt("FONT_SIZE", 200);

    public ChatTextRow(Context context) {
        super(context);
    }

    /**
     * Text rows do nothing on a plain click.
     */
    @Override
    protected void onClick() {
    }

    @Override
    protected void reloadContent() {
        // 300 gives 12sp, 200 gives 16sp and 100 gives 20sp; any other value leaves the text size
        // as it is.
        if (fontSize == 300) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (fontSize == 200) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else if (fontSize == 100) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        contentTextView.setText(Helper.parseEmojiText(this.chatMessageObject.content));
        contentImageView.setVisibility(View.GONE);
        messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String text = chatMessageObject.content;
                // The old text clipboard API is used before Honeycomb, and ClipData on later
                // versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                }
                FaceToast.showToast(getContext(), getResources().getString(R.string.chatRoomVC_has_copied_text_to_clipboard), R.drawable.happy);
                // Returning false leaves the long press unconsumed, so the view can still treat it
                // as a click when the finger is lifted.
                return false;
            }
        });
    }
}
