package com.lorvitec.paymovie.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.paymovie.FeaturedImageView;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TabBar;
import com.lorvitec.paymovie.TabButtonInterface;
import com.lorvitec.paymovie.TabTextButton_;
import com.lorvitec.paymovie.album.AlbumCollectionActivity;

/**
 * Profile header: cover, avatar, name and info, with tabs choosing which part of the profile the
 * list below shows. The point and edit buttons are shown for the signed-in user only, the Facebook
 * button for other users who allow it. UserBoardView_ inflates user_board into this view (a
 * vertical LinearLayout), binds the fields and the clicks, then calls init().
 */
public class UserBoardView extends LinearLayout {

    public static final String FACEBOOK_PAGE_URL = "https://www.facebook.com/";

    /**
     * Tab order of the board; a tab's ID is the ordinal.
     */
    public enum INFO_LAYOUT {
        INFO, PHOTO, POST, REVIEWS
    }

    UserAvatarView pictureImageView;
    ImageView btnEdit;
    Button btnPoint;
    FeaturedImageView imageView;
    TabBar tabBar;
    TextView screenName;
    TextView tvInfo;
    Button btnFacebook;

    Callback<INFO_LAYOUT> listener;
    UserObject user;

    public UserBoardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public UserBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public UserBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    void init() {
        Context context = getContext();
        tabBar.addTab(TabTextButton_.build(context).title(context.getString(R.string.user_board_tab_info)))
                .addTab(TabTextButton_.build(context).title(context.getString(R.string.user_board_tab_photo)))
                .addTab(TabTextButton_.build(context).title(context.getString(R.string.user_board_tab_post)))
                .addTab(TabTextButton_.build(context).title(context.getString(R.string.user_board_tab_reviews)))
                .setListener(new TabBar.TabBarListener() {
                    @Override
                    public void onTabChange(int id, int oldID) {
                        if (listener != null) {
                            listener.execute(INFO_LAYOUT.values()[id]);
                        }
                        // The PHOTO tab also opens the shown user's album: one's own to add, reorder
                        // and delete pictures, another user's to view.
                        if (id == INFO_LAYOUT.PHOTO.ordinal() && user != null) {
                            getContext().startActivity(new Intent().setClass(getContext(), AlbumCollectionActivity.class)
                                    .putExtra("EXTRA_USER_ID", user.userID).putExtra("type", AlbumCollectionActivity.TYPE_CAR)
                                    .putStringArrayListExtra("EXTRA_PICTURE_LIST", user.getAlbumPhotos()));
                        }
                    }

                    @Override
                    public void onBadgeChange(TabButtonInterface button, int count) {
                    }
                })
                .setStyle(new TabBar.TabButtonStyle() {
                    @Override
                    public void onSelect(int id, TabButtonInterface button) {
                        button.getTextView().setTextColor(Helper.getColor(R.color.orange));
                    }

                    @Override
                    public void offSelect(int id, TabButtonInterface button) {
                        button.getTextView().setTextColor(Helper.getColor(R.color.text_light));
                    }
                });
        // The screens start on INFO, so the choice is not saved.
        tabBar.setCurrentTabID(INFO_LAYOUT.INFO.ordinal());

        pictureImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null && !user.avatar.isEmpty()) {
                    UserViewListener.goViewUserPicture(getContext(), user);
                }
            }
        });
    }

    /**
     * Called with the chosen layout on every tab change.
     */
    public void setListener(Callback<INFO_LAYOUT> listener) {
        this.listener = listener;
    }

    public void reloadUI(UserObject user) {
        this.user = user;
        pictureImageView.reloadUI(user.avatar);
        imageView.reloadUI(user.coverPhoto, user.gender);
        screenName.setText(user.screenName);
        tvInfo.setText(user.getInfo());

        if (user.isMe()) {
            btnPoint.setVisibility(VISIBLE);
            btnPoint.setText(getContext().getString(R.string.user_board_point, user.point));
            btnEdit.setVisibility(VISIBLE);
            btnFacebook.setVisibility(GONE);
        } else {
            btnPoint.setVisibility(GONE);
            btnEdit.setVisibility(GONE);
            boolean canOpenFacebook = user.facebookID != null && !user.facebookID.isEmpty() && user.canOpenFacebookPage == 1;
            btnFacebook.setVisibility(canOpenFacebook ? VISIBLE : GONE);
        }
    }

    void buyPoint() {
        getContext().startActivity(new Intent().setClass(getContext(), PurchasePointActivity.class));
    }

    void option() {
        getContext().startActivity(new Intent().setClass(getContext(), UserEditActivity_.class));
    }

    /**
     * Opens the shown user's Facebook page in the browser or the Facebook app.
     */
    void linkToFacebook() {
        if (user == null) {
            return;
        }
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE_URL + user.facebookID)));
    }
}
