/*
 * Shows one post in a list as a compound view: picture, message, like and comment counts, and
 * author details. reloadUI binds a PostObject and keeps it and the author id for the click
 * handlers, and setPostViewListener routes clicks to a PostViewListener. The constructors must
 * have found the child views before setPostViewListener runs. Comment and like clicks first
 * require a completed login through SelfUser.
 */
package com.lorvitec.paymovie.post;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserAvatarView;

public class PostRow extends RelativeLayout {

    private LoadingImageView postImageView;
    private UserAvatarView headImageView;
    private TextView nickNameTextView;
    private TextView infoTextView;
    private TextView timestampTextView;
    private TextView messageTextView;
    private TextView likeCountTextView;
    private ImageView likeImageView;
    private TextView commentCountTextView;

    /**
     * Last bound post, null until reloadUI receives a non-null post; the click handlers read it.
     */
    public PostObject postObject;
    /**
     * Author id for avatar and name clicks; it keeps its previous value when a post without a user
     * is bound.
     */
    int userID = 0;

    private PostViewListener listener;
    /**
     * Handlers are attached only for a non-null listener; passing null leaves earlier handlers in
     * place.
     */
    public void setPostViewListener(PostViewListener postViewListener) {
        listener = postViewListener;

        if (listener != null) {
            commentButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SelfUser.get().checkLoginCompleted(getContext())) {
                                listener.onPostCommentClick(getContext(), postObject.postID);
                            }
                        }
                    });

            likeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SelfUser.get().checkLoginCompleted(getContext())) {
                                listener.didClickPostLikeButton(getContext(), postObject.postID);
                                // Redraws the row from postObject right after the listener toggles
                                // the like.
                                reloadUI(postObject);
                            }
                        }
                    });

            headImageView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onHeadAndNameClick(getContext(), userID);
                        }
                    });

            nickNameTextView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onHeadAndNameClick(getContext(), userID);

                        }
                    });

            // The options sheet gets the whole post so the listener can decide between delete and
            // report.
            moreButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.showPostOptionAction(getContext(), postObject);
                        }
                    });
        }
    }

    private View likeButton;
    private View commentButton;
    private View moreButton;

    /**
     * Each constructor calls init, so the layout is inflated however the view is created.
     */
    public PostRow(Context context) {
        super(context);
        init();
    }

    public PostRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the layout's children directly to the row.
        LayoutInflater.from(getContext()).inflate(R.layout.post_row, this);

        headImageView = (UserAvatarView) findViewById(R.id.postRowUserHeadImageView);
        nickNameTextView = (TextView) findViewById(R.id.postRowUserNameTextView);
        infoTextView = (TextView) findViewById(R.id.postRowUserInfoTextView);
        timestampTextView = (TextView) findViewById(R.id.postRowTimestampTextView);
        postImageView = (LoadingImageView) findViewById(R.id.postRowImage);
        messageTextView = (TextView) findViewById(R.id.postRowMessageTextView);
        likeButton = findViewById(R.id.postRowLikeLayout);
        commentButton = findViewById(R.id.postRowCommentLayout);
        moreButton = findViewById(R.id.postRowMoreLayout);

        likeCountTextView = (TextView) findViewById(R.id.postRowLikeTextView);
        likeImageView = (ImageView) findViewById(R.id.postRowLikeImageView);
        commentCountTextView = (TextView) findViewById(R.id.postRowCommentTextView);

        // End ellipsizing is set only on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            messageTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Makes the image square at full screen width, so a width of 1080 gives a 1080 by 1080
        // image.
        int width = Helper.SCREEN_WIDTH;
        postImageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        postImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void reloadUI(PostObject post) {
        // A null post is logged and the row keeps whatever it showed before.
        if (post == null) {
            Helper.logE("PostRow get null post");
            return;
        }
        postObject = post;
        postImageView.setVisibility(View.VISIBLE);
        postImageView.loadImage(post.picture);
        messageTextView.setText(post.content);
        likeCountTextView.setText(String.valueOf(postObject.likeCount));
        commentCountTextView.setText(String.valueOf(postObject.commentCount));
        // isLiked 0 shows the empty heart; any other value shows the filled one.
        if (post.isLiked == 0) {
            likeImageView.setImageResource(R.drawable.icon_like);
        } else {
            likeImageView.setImageResource(R.drawable.icon_like_full);
        }

        // Without a user, the name, info, timestamp and avatar keep their earlier contents.
        if (post.user == null) {
            Helper.logE("userObject == null!");
        } else {
            userID = post.userID;
            nickNameTextView.setText(post.user.screenName);
            infoTextView.setText(post.user.getInfo());
            timestampTextView.setText(Helper.toElapsedTimeString(post.timestamp));
            headImageView.reloadUI(post.user.avatar);
        }
    }
}
