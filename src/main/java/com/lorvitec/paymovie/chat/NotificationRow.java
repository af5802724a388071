/*
 * List row for one NotificationObject, built through the generated NotificationRow_, which
 * inflates notifaction_row, fills the @ViewById fields and then calls init. reloadUI sets the
 * background by read state, shows the message, the elapsed time and the avatar, and stores the
 * object. The stored object lets an avatar tap open the sender's profile.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.UserAvatarView;
import com.lorvitec.paymovie.user.UserViewListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * 通知的 View<br/>
 * 依據通知類型(type)，顯示相對應的通知內容
 */
@EViewGroup(R.layout.notifaction_row)
public class NotificationRow extends RelativeLayout {
    /**
     * Bound by the generated subclass to the view whose id matches the field name, rootView.
     */
    @ViewById
    View rootView;

    @ViewById(R.id.notificationRowText)
    TextView messageTextView;
    @ViewById(R.id.notificationRowTimestamp)
    TextView timestampTextView;
    @ViewById(R.id.notificationRowAvatar)
    UserAvatarView headImageView;
    @ViewById(R.id.notificationRowButton)
    Button button;

    int userID = 0;

    public NotificationObject notificationObject;

    public NotificationRow(Context context) {
        super(context);
    }

    public NotificationRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Runs after the views are bound. The action button is hidden here and nothing in this class
     * shows it again.
     */
    @AfterViews
    void init() {
        button.setVisibility(GONE);
    }


    @Click(R.id.notificationRowAvatar)
    void visitUser() {
        // Taps before the first successful reloadUI are ignored.
        if (notificationObject == null) {
            return;
        }
        UserViewListener.goViewUser(getContext(), notificationObject.fromUserID);
    }


    public void reloadUI(NotificationObject notificationObject) {
        if (notificationObject  == null) {
            Helper.logE("ReviewsRow get null reviews");
            return;
        }

        // Example: hasRead 0 gives beige, and any other value, including 1, gives white.
        if (notificationObject.hasRead ==0 ) {
            rootView.setBackgroundColor(Helper.getColor(R.color.beige));
        } else {
            rootView.setBackgroundColor(Helper.getColor(R.color.white));
        }

        this.notificationObject = notificationObject;

        messageTextView.setText(this.notificationObject.getMessage());
        timestampTextView.setText(Helper.toElapsedTimeString(this.notificationObject.timestamp));
        headImageView.reloadUI(this.notificationObject.fromUserAvatar);
    }

}
