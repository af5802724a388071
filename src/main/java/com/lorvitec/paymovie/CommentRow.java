/*
 * Shows one CommentObject as a row and turns taps into actions. Both click handlers read the
 * comment and callback that reloadUI stores, so a row is bound with reloadUI before it can be
 * tapped. A reused row takes the latest comment and callback each time it is rebound.
 */
package com.lorvitec.paymovie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.dialog.EditTextDialog;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserAvatarView;
import com.lorvitec.paymovie.user.UserViewListener;

/**
 * One comment: avatar, name, text and elapsed time. A tap on the avatar opens the author; a tap on
 * the row opens a comment box whose text goes to the onComment callback.
 */
public class CommentRow extends RelativeLayout {

    UserAvatarView avatarImageView;
    TextView nameTextView;
    TextView messageTextView;
    TextView timestampTextView;

    CommentObject comment;
    Callback<String> onComment;

    public CommentRow(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.comment_row, this);
        avatarImageView = (UserAvatarView) findViewById(R.id.commentAvatarImageView);
        nameTextView = (TextView) findViewById(R.id.commentNameTextView);
        messageTextView = (TextView) findViewById(R.id.commentMessageTextView);
        timestampTextView = (TextView) findViewById(R.id.commentTimestampTextView);

        avatarImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses userID rather than the user object, so the avatar of a comment without user
                // still opens a profile.
                UserViewListener.goViewUser(getContext(), comment.userID);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                writeComment();
            }
        });
    }

    /**
     * A comment without user shows the stranger name and the placeholder picture.
     */
    public void reloadUI(CommentObject comment, Callback<String> onComment) {
        this.comment = comment;
        this.onComment = onComment;

        if (comment.user == null) {
            avatarImageView.reloadUI("");
            nameTextView.setText(getContext().getString(R.string.stranger));
        } else {
            avatarImageView.reloadUI(comment.user.avatar);
            nameTextView.setText(comment.user.screenName);
        }
        messageTextView.setText(comment.content);
        // The timestamp is Unix seconds and is shown relative to now, not as a date.
        timestampTextView.setText(Helper.toElapsedTimeString(comment.timestamp));
    }

    void writeComment() {
        // A null callback makes the row read-only; a failed login check also ends here without a
        // dialog.
        if (onComment == null || !SelfUser.get().checkLoginCompleted(getContext())) {
            return;
        }
        new EditTextDialog(getContext()).title(getContext().getString(R.string.dateVC_wirte_comment)).show(getContext(), new Callback<String>() {
            @Override
            public void execute(String text) {
                // The field is read when the dialog is confirmed, so a row rebound while the
                // dialog was open sends the text to the newer callback.
                onComment.execute(text);
            }
        });
    }
}
