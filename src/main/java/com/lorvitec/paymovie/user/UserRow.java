/*
 * Shows one user as a row with an avatar, the screen name, the UserObject.getInfo summary and an
 * optional elapsed-time label, inflated from the comment row layout. reloadUI fills the views and
 * makes the avatar open that user's page, and withMask can afterwards hide the identity. The
 * timestamp field decides whether the time label shows, so it has to be set before reloadUI.
 */
package com.lorvitec.paymovie.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;

public class UserRow extends RelativeLayout {
    UserAvatarView pictureImageView;
    TextView nameTextView;
    TextView infoTextView;

    /**
     * Zero hides the timestamp label in reloadUI; any other value is shown as elapsed time.
     */
    int timestamp = 0;
    TextView timestampTextView;

    UserObject userObject;

    public UserRow(Context context) {
        super(context);
        init();
    }

    public UserRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.comment_row, this);
        pictureImageView = (UserAvatarView) findViewById(R.id.commentAvatarImageView);
        nameTextView = (TextView) findViewById(R.id.commentNameTextView);
        infoTextView = (TextView) findViewById(R.id.commentMessageTextView);
        timestampTextView = (TextView) findViewById(R.id.commentTimestampTextView);
    }

    public void reloadUI(final UserObject object) {
        // A null user shows a stranger with a blank avatar, while userObject, the timestamp label
        // and the avatar's click listener keep their previous state.
        if (object == null) {
            pictureImageView.reloadUI("");
            nameTextView.setText(getContext().getString(R.string.stranger));
            infoTextView.setText("");
        } else {
            userObject = object;
            pictureImageView.reloadUI(userObject.avatar);
            nameTextView.setText(userObject.screenName);
            infoTextView.setText(userObject.getInfo());
            if (timestamp == 0) {
                timestampTextView.setVisibility(View.GONE);
            } else {
                timestampTextView.setVisibility(View.VISIBLE);
                timestampTextView.setText(Helper.toElapsedTimeString(timestamp));
            }
            pictureImageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the userObject field at click time, which holds the user from the
                    // latest non-null reloadUI.
                    UserViewListener.goViewUser(getContext(), userObject.userID);
                }
            });
        }

    }

    /**
     * Only the avatar, the name and the avatar click are masked; the info and timestamp text stay
     * as last set.
     */
    public void withMask() {
        pictureImageView.reloadUI("");
        nameTextView.setText("***");
        pictureImageView.setOnClickListener(null);

    }

}
