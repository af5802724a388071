/*
 * Shows a notification chat message as a text-only row. reloadContent sizes the text from the
 * stored font size preference, keeps the notification type and action, and hides the image view. A
 * tap on a "post" notification opens PostDetailActivity for the notification's ID, but only when
 * PostDataManager already holds that post.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.post.PostDetailActivity;
import com.lorvitec.paymovie.post.PostObject;

public class ChatNotificationRow extends ChatRow {
    /**
     * Read once from the preferences when the row is built, with 200 as the default. reloadContent
     * maps 300, 200 and 100 to 12, 16 and 20 sp; any other value leaves the text size unchanged.
     */
    int fontSize;

    String type;
    String action;
    Intent intent = new Intent();

    public ChatNotificationRow(Context context) {
        super(context);

        fontSize = Helper.getPreferenceInt("FONT_SIZE", 200);
    }

    @Override
    protected void onClick() {
        int typeID = chatMessageObject.notificationTypeID;

        // CLEAR_TOP means that if the target activity is already in the task, the activities above
        // it are closed instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (type.equals("date")) {

        }
        else if (type.equals("post")) {
            intent.setClass(getContext(), PostDetailActivity.class)
                    .putExtra("postID", chatMessageObject.notificationTypeID);

            // The intent is started only when the post is found locally; otherwise the tap does
            // nothing.
            PostObject o = PostDataManager.get().getPostObject(typeID);

            if (o != null) {
                goActivity();
            }
        }
    }

    private void goActivity() {
        getContext().startActivity(intent);
    }

    @Override
    protected void reloadContent() {
        if (fontSize == 300) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        else if (fontSize == 200) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        else if (fontSize == 100) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        // onClick reads type, so it depends on this having run during reloadCell.
        type = chatMessageObject.notificationType;
        action = chatMessageObject.notificationAction;

        Helper.logD(chatMessageObject.getNotificationMessage());

        contentTextView.setText(chatMessageObject.getNotificationMessage());
        contentImageView.setVisibility(View.GONE);
    }
}
