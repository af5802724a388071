/*
 * Renders one entry of the chat thread list from a ChatThreadObject and routes taps on it. A tap
 * on the row opens ChatActivity for the thread's user, and a tap on the avatar opens that user's
 * profile unless the user is an admin. Every constructor calls init, which inflates the layout and
 * caches the child views. reloadUI must run before any tap, because the row click handler reads
 * the thread object that reloadUI stores. reloadUI also writes a missing timestamp and message
 * type back into the thread's last message, so later readers see defined values.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.UserAvatarView;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.user.UserViewListener;

/**
 * 聊天訊息列表的 View
 */
public class ChatThreadRow extends RelativeLayout {
    TextView nameTextView;
    TextView timestampTextView;
    TextView signatureTextView;
    UserAvatarView pictureImageView;
    TextView badgeTextView;

    /**
     * Set by reloadUI and read by the row click handler. It stays null until the first reloadUI
     * call.
     */
    ChatThreadObject chatThreadObject;

    public ChatThreadRow(Context context) {
        super(context);
        init();
    }

    public ChatThreadRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatThreadRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each constructor funnels here, so each instance inflates chat_thread_row into itself and
     * looks up its children once.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.chat_thread_row, this);

        pictureImageView = (UserAvatarView) findViewById(R.id.userRowAvatarImageView);
        nameTextView = (TextView) findViewById(R.id.userRowNameTextView);
        timestampTextView = (TextView) findViewById(R.id.userRowTimestampTextView);
        signatureTextView = (TextView) findViewById(R.id.userRowSignatureTextView);
        badgeTextView = (TextView) findViewById(R.id.userRowBadgeTextView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //點到聊天訊息列表，修改badge，並清空之，進入該聊天視窗
                chatThreadObject.badge = 0;
                // The badge is cleared on the shared thread object before launching, so the list
                // shows no badge when it next rebinds this row. FLAG_ACTIVITY_CLEAR_TOP finishes
                // any activities above an existing ChatActivity in the task instead of stacking a
                // new one on top.
                getContext().startActivity(new Intent()
                        .setClass(getContext(), ChatActivity.class)
                        .putExtra("userID", chatThreadObject.userID)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
    }
    /**
     * Binds the row to a thread. A null thread is logged and leaves the previous binding and views
     * as they were. screenName and avatar are compared with equals, so they must be non-null.
     */
    public void reloadUI(final ChatThreadObject chatThreadObject) {
        if (chatThreadObject == null) {
            Helper.logE("chatThreadObject is null");
            return;
        }
        this.chatThreadObject = chatThreadObject;

        // Example: a badge of 3 shows "3", while a badge of 0 hides the view so it takes no space.
        if (chatThreadObject.badge == 0) {
            badgeTextView.setVisibility(GONE);
        } else {
            badgeTextView.setVisibility(VISIBLE);
            badgeTextView.setText(String.valueOf(chatThreadObject.badge));
        }

        if (chatThreadObject.screenName.equals("")) {
            nameTextView.setText(getContext().getString(R.string.stranger)); //螢幕名為空字串時，顯示為陌生人
        } else {
            nameTextView.setText(chatThreadObject.screenName);
        }

        if (chatThreadObject.avatar.equals("")) {
            pictureImageView.reloadUI("");
            // A recycled row drops the previous thread's avatar click.
            pictureImageView.setOnClickListener(null);
            pictureImageView.setClickable(false);
        } else {
            pictureImageView.reloadUI(chatThreadObject.avatar);
            // The handler captures this call's thread object. Binding another thread replaces the
            // listener, so the avatar opens the user who is currently bound.
            pictureImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UserDataManager.get().isAdminAccount(chatThreadObject.userID)) { //如果是Admin的話，不能點頭像
                        UserViewListener.goViewUser(getContext(), chatThreadObject.userID);
                    }
                }
            });
        }

        // The timestamp and preview are updated only when the thread has a last message.
        if (chatThreadObject.lastChatMessageObject != null ) {
            Helper.logD("chatThreadObject.lastChatMessageObject  " + chatThreadObject.lastChatMessageObject);
            Helper.logD("chatThreadObject.lastChatMessageObject.timestamp  " + chatThreadObject.lastChatMessageObject.timestamp);
            // A zero timestamp is replaced with the current time and stored back on the message,
            // so the row reads as just sent and later rebinds show a stable age.
            if (chatThreadObject.lastChatMessageObject.timestamp == 0 ) {
                chatThreadObject.lastChatMessageObject.timestamp = com.lorvitec.core.Helper.getCurrentTimestamp();
            }
            timestampTextView.setText(Helper.toElapsedTimeString(chatThreadObject.lastChatMessageObject.timestamp));
            // The preview's typeface and color are set on every bind instead of relying on the
            // layout defaults.
            signatureTextView.setTypeface(null, Typeface.NORMAL);
            signatureTextView.setTextColor(Helper.getColor(R.color.very_light_gray));

            // A null type is stored back as UNKNOW, because switching on a null enum would throw.
            // UNKNOW then falls into the default branch.
            if (chatThreadObject.lastChatMessageObject.typeEnum == null) {
                chatThreadObject.lastChatMessageObject.typeEnum = ChatMessageObject.TYPE.UNKNOW;
            }
            // Notifications show their generated message and images show a fixed localized label.
            // Every other type, including UNKNOW, shows its content after parseEmojiText turns it
            // into spannable text.
            switch (chatThreadObject.lastChatMessageObject.typeEnum) {
                case NOTIFICATION:
                    signatureTextView.setText(chatThreadObject.lastChatMessageObject.getNotificationMessage());
                    break;
                case IMAGE:
                    signatureTextView.setText(getContext().getString(R.string.image));
                    break;
                default:
                    signatureTextView.setText(Helper.parseEmojiText(chatThreadObject.lastChatMessageObject.content));
            }
        }

    }

}
