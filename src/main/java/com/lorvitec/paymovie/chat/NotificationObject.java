/*
 * Data holder for one notification, with two dispatchers keyed on its type string. click opens the
 * screen for the notified item, and getMessage builds the localized sentence for display. Both
 * compare type against the constants declared here, and getMessage also compares action. A type or
 * action that matches no constant makes click do nothing and getMessage return an empty string.
 * The System type is recognized but likewise yields no navigation and no text.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.content.Intent;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.CommentActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.post.PostDetailActivity;
import com.lorvitec.paymovie.reviews.ReviewsDetailActivity;
import com.lorvitec.paymovie.user.UserViewListener;

/**
 * 通知<br/>
 * 通知類型: TYPE_POST, TYPE_REVIEWS, TYPE_SOCIAL, TYPE_WISH, TYPE_SYSTEM<br/>
 * 動作: ACTION_COMMENT, ACTION_LIKE, ACTION_VISIT, ACTION_INTEREST, ACTION_MUTUAL_INTEREST
 */
public class NotificationObject {
    // types
    public static final String TYPE_POST = "Post";
    public static final String TYPE_REVIEWS = "Reviews";
    public static final String TYPE_SOCIAL = "Social";
    public static final String TYPE_WISH = "Wish";
    public static final String TYPE_SYSTEM = "System";

    // actions
    public static final String ACTION_LIKE = "Like";
    public static final String ACTION_COMMENT = "Comment";

    public static final String ACTION_VISIT = "Visit";
    public static final String ACTION_INTEREST = "Interest";
    public static final String ACTION_MUTUAL_INTEREST = "MutualInterest";

    public int notificationID; //通知 ID
    public int fromUserID; //訊息來源
    public String fromUserScreenName = "";
    public String fromUserAvatar = "";

    public int toUserID; //送給誰的

    /**
     * type and action default to the empty string, so the equals calls on them below do not hit
     * null unless a caller assigns null.
     */
    public String type = "";
    public String typeName = "";
    /**
     * ID of the item the notification points to: a post ID for Post, a reviews ID for Reviews, or
     * the ID handed to the comment screen for Wish. Social ignores it and uses fromUserID.
     */
    public int typeID;

    public String action = ""; //該通知動作
    public String text = ""; //該通知動作如有特定文字內容，填入

    /**
     * NotificationRow passes this to Helper.toElapsedTimeString for display.
     */
    public int timestamp; //訊息發出的時間
    /**
     * 0 means unread, and NotificationRow gives unread rows a beige background.
     */
    public int hasRead; //是否已被觀看

    /**
     * 依據不同的通知類型，連結到特定的內容
     */
    public void click(Context context) {
        // Post and Reviews each start a new activity from the given context, passing typeID under
        // a screen-specific extra key. Social opens the sender's profile instead.
        if (type.equals(NotificationObject.TYPE_POST)) {
            context.startActivity(new Intent()
                    .setClass(context, PostDetailActivity.class)
                    .putExtra("postID", typeID));
        } else if (type.equals(NotificationObject.TYPE_REVIEWS)) {
            context.startActivity(new Intent()
                    .setClass(context, ReviewsDetailActivity.class)
                    .putExtra("reviewsID", typeID));
        } else if (type.equals(NotificationObject.TYPE_SOCIAL)) {
            UserViewListener.goViewUser(context, fromUserID);
        } else if (type.equals(NotificationObject.TYPE_WISH)) {
            // The comment kind is passed as the enum's ordinal, so CommentActivity must map the
            // int back by position.
            context.startActivity(new Intent()
                    .setClass(context, CommentActivity.class)
                    .putExtra("type", CommentActivity.COMMENT_TYPE.WISH.ordinal())
                    .putExtra("typeID", typeID));
        } else if (type.equals(NotificationObject.TYPE_SYSTEM)) {
        }
    }

    /**
     * 依據不同的通知類型，顯示不同的文字敘述
     */
    public String getMessage() {
        // Example: type Post with action Like yields the liked-your-post string filled with
        // fromUserScreenName. Post with Visit matches no branch and returns "". Comment templates
        // also receive text.
        String returnMessage = "";
        if (type.equals(NotificationObject.TYPE_POST)) {
            if (action.equals(NotificationObject.ACTION_COMMENT)) {
                returnMessage = Helper.getString(R.string.notification_message_has_comment_your_post, fromUserScreenName, text);
            } else if (action.equals(NotificationObject.ACTION_LIKE)) {
                returnMessage = Helper.getString(R.string.notification_message_liked_your_post, fromUserScreenName);
            }
        } else if (type.equals(NotificationObject.TYPE_REVIEWS)) {
            if (action.equals(NotificationObject.ACTION_COMMENT)) {
                returnMessage = Helper.getString(R.string.notification_message_has_comment_your_reviews, fromUserScreenName, text);
            }
        } else if (type.equals(NotificationObject.TYPE_SOCIAL)) {
            if (action.equals(NotificationObject.ACTION_VISIT)) {
                returnMessage = Helper.getString(R.string.notification_message_social_visit, fromUserScreenName);
            } else if (action.equals(NotificationObject.ACTION_INTEREST)) {
                returnMessage = Helper.getString(R.string.notification_message_social_interest, fromUserScreenName);
            } else if (action.equals(NotificationObject.ACTION_MUTUAL_INTEREST)) {
                returnMessage = Helper.getString(R.string.notification_message_social_mutual_interest, fromUserScreenName);
            }
        } else if (type.equals(NotificationObject.TYPE_WISH)) {
            if (action.equals(NotificationObject.ACTION_COMMENT)) {
                returnMessage = Helper.getString(R.string.notification_message_has_comment_your_wish, fromUserScreenName, text);
            }
        } else if (type.equals(NotificationObject.TYPE_SYSTEM)) {
        }

        return returnMessage;
    }

}
