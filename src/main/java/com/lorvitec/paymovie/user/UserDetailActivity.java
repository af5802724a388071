/*
 * Shows another user's profile as a UserBoardView header above a grid. The grid's rows switch
 * between an info view, album photos, post thumbnails and review rows according to the tab the
 * header reports. The userID comes from the intent; onCreate reads the cached user and records a
 * visit. Every onResume and every pull-to-refresh refetch the detail, reread the cache and call
 * reloadUI. reloadUI closes the screen when no user is available; otherwise it redraws the header,
 * reapplies the current tab through setData and rebuilds the overflow-menu options, which lead to
 * blocking or reporting.
 */
package com.lorvitec.paymovie.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.tool.PhotoHelper;
import com.lorvitec.core.view.EmptyView;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.core.view.SquareImageView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.DialogHelper;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.post.PostObject;
import com.lorvitec.paymovie.reviews.ReviewsDataManager;
import com.lorvitec.paymovie.reviews.ReviewsDetailActivity;
import com.lorvitec.paymovie.reviews.ReviewsRow;
import com.lorvitec.view.HeaderGridView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public class UserDetailActivity extends BaseActivity {


    PtrClassicFrameLayout pullToRefresh;
    HeaderGridView listView;

    int userID;
    /**
     * Items of the current tab: album photo entries for loadImage, or post or review IDs as
     * strings that getView parses; null on the info tab.
     */
    ArrayList<String> list;
    ObjectAdapter<String> adapter;
    UserBoardView userBoardView;
    /**
     * The tab last applied by setData, or the one picked before the user arrived; starts on INFO.
     */
    UserBoardView.INFO_LAYOUT layout = UserBoardView.INFO_LAYOUT.INFO;
    UserObject userObject;
    /**
     * Stays null until reloadUI has a user other than the signed-in one, and while it is null the
     * overflow menu does nothing.
     */
    String[] optionsPickerList = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras, userID stays 0 and userObject stays null until the fetch in onResume
        // answers.
        if (bundle != null) {
            userID = bundle.getInt("userID");
            userObject = UserDataManager.get().getUser(userID);

            // record this profile visit
            APIManager.sendSocialAction(UserDataManager.SOCIAL_MODE.VISITOR, userID, null).run();
        }
        setContentView(R.layout.admin_fragment);
        pullToRefresh = (PtrClassicFrameLayout) findViewById(R.id.pullToRefresh);
        listView = (HeaderGridView)findViewById(R.id.listView);
        pullToRefresh.disableWhenHorizontalMove(true);
        pullToRefresh.setLastUpdateTimeRelateObject(getActivity());
        pullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-to-refresh uses the same refetch as onResume; its callback ends the refresh
                // animation.
                reloadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        adapter = new ObjectAdapter<String>(getActivity()){
            @Override
            public int getCount() {
                // With no data the adapter still reports one row, so getView can draw the info
                // view or a no-data placeholder. For example, the INFO tab sets the list to null,
                // giving a count of 1 and a single UserInfoView.
                return (data != null && !data.isEmpty())?super.getCount():1;
            }

            @Override
            public View getView(final int position, View rowView, ViewGroup parent) {
                // The info tab needs no items; any other tab with no items falls to the NoDataView
                // branch.
                if (layout == UserBoardView.INFO_LAYOUT.INFO || !data.isEmpty()) {
                    switch (layout
                            ) {
                        case INFO:
                            // rowView is reused only when it has the needed type, since the grid
                            // recycles rows across tab switches.
                            UserInfoView userInfoView = (rowView != null && rowView instanceof UserInfoView)?(UserInfoView)rowView:new UserInfoView(getActivity());
                            userInfoView.reloadUI(userObject);
                            // The info row is display-only here, so it is disabled.
                            userInfoView.setEnabled(false);
                            return userInfoView;
                        case PHOTO:
                            SquareImageView squareImageView = (rowView != null && rowView instanceof SquareImageView)?(SquareImageView)rowView:new SquareImageView(getActivity());
                            squareImageView.setPadding(1,1,1,1);
                            squareImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            squareImageView.loadImage(getItem(position));
                            squareImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the full-screen viewer over the whole photo list,
                                    // starting at the tapped position.
                                    PhotoHelper.goFullImageActivity(getActivity(), list, position);
                                }
                            });
                            return squareImageView;
                        case POST:
                            SquareImageView postSquareImageView = (rowView != null && rowView instanceof SquareImageView)?(SquareImageView)rowView:new SquareImageView(getActivity());
                            postSquareImageView.setPadding(1,1,1,1);
                            postSquareImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            int postID = 0;
                            try {
                                // A non-numeric item is logged and leaves postID at 0, which is
                                // then looked up like any other ID.
                                postID = Integer.valueOf(getItem(position));
                            }
                            catch (NumberFormatException e) {
                                Helper.logE(e);
                            }
                            PostObject postObject = PostDataManager.get().getPostObject(postID);
                            if (postObject != null) {
                                postSquareImageView.loadImage(postObject.picture);
                                postSquareImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // UserDiaryActivity receives the profile owner and the
                                        // grid position as its starting index.
                                        startActivity(new Intent().setClass(getActivity(), UserDiaryActivity.class).putExtra("userID", userID).putExtra("index", position));
                                    }
                                });
                            }
                            else {
                                // A recycled tile drops the image and click of another post.
                                postSquareImageView.setTag(null);
                                postSquareImageView.clearImage();
                                postSquareImageView.setOnClickListener(null);
                            }

                            return postSquareImageView;
                        case REVIEWS:
                            ReviewsRow reviewsRow = (rowView != null && rowView instanceof ReviewsRow)?(ReviewsRow)rowView:new ReviewsRow(getActivity());
                            int reviewsID = 0;
                            try {
                                // As for posts, a non-numeric item is logged and reviewsID stays
                                // 0.
                                reviewsID = Integer.valueOf(getItem(position));
                            }
                            catch (NumberFormatException e) {
                                Helper.logE(e);
                            }

                            // The row is filled with whatever ReviewsDataManager returns for that
                            // ID.
                            reviewsRow.reloadUI(ReviewsDataManager.get().getReviewsObject(reviewsID));
                            reviewsRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent().setClass(getActivity(), ReviewsDetailActivity.class).putExtra("reviewsID", Integer.valueOf(list.get(position))));
                                }
                            });
                            return reviewsRow;
                        default:
                            break;
                    }
                }
                else {
                    NoDataView noDataView = (rowView != null && rowView instanceof NoDataView)?(NoDataView)rowView:new NoDataView(getActivity());
                    noDataView.showText();
                    return noDataView;
                }
                // Any layout value not handled above yields an empty row.
                return new EmptyView(getActivity());
            }
        };
        // build inflates and binds the header at once, so it is ready for setListener and
        // addHeaderView.
        userBoardView = UserBoardView_.build(getActivity());
        userBoardView.setListener(new Callback<UserBoardView.INFO_LAYOUT>() {
            @Override
            public void execute(UserBoardView.INFO_LAYOUT data) {
                // Before an uncached user's fetch answers, the tab waits for its reloadUI.
                if (userObject == null) {
                    layout = data;
                } else {
                    setData(data);
                }
            }
        });
        listView.addHeaderView(userBoardView);
        // The grid starts with one column to match the INFO tab.
        listView.setNumColumns(1);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.normal_menu, menu);
        // Item 0 is the overflow entry handled in onOptionsItemSelected.
        menu.getItem(0).setIcon(R.drawable.icon_more_dark);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_item0) {
            // The tap is not consumed unless login is completed and reloadUI has built the
            // options.
            if (!SelfUser.get().checkLoginCompleted(getActivity()) || optionsPickerList == null) {
                return false;
            }
            DialogHelper.showPickerDialog(getActivity(), optionsPickerList, new DialogHelper.OnItemClickListener() {
                @Override
                public void didClickOnItem(Context context, int index) {
                    // Indices follow optionsPickerList: 0 toggles the block, 1 opens the report
                    // screen, and 2 (cancel) does nothing.
                    switch (index) {
                        case 0:
                            blockUser();
                            break;
                        case 1:
                            reportUser();
                            break;
                    }
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume refetches, and meanwhile redraws from whatever is cached. An uncached user
        // waits for the fetch, whose reloadUI closes the screen if it brings no user.
        reloadData();
        if (userObject != null) {
            reloadUI();
        }
    }

    /**
     * Needs userObject set, because the photo, post and review branches read from it; both callers
     * check for null first. Photo and post thumbnails get three columns, info and reviews one.
     */
    protected void setData(UserBoardView.INFO_LAYOUT layout) {
        switch (layout) {
            case INFO:
                list = null;
                listView.setNumColumns(1);
                break;
            case PHOTO:
                list = userObject.getAlbumPhotos();
                listView.setNumColumns(3);
                break;
            case POST:
                list = userObject.getPostIDs();
                listView.setNumColumns(3);
                break;
            case REVIEWS:
                list = userObject.getReviewsIDs();
                listView.setNumColumns(1);
                break;
        }
        // An empty tab drops back to one column so the single NoDataView row spans the width. For
        // example, a PHOTO tab with 7 photos shows 3 columns over 3 rows, but with no photos it
        // shows 1 column.
        if (list == null || list.isEmpty()) {
            listView.setNumColumns(1);
        }
        // Stored before adapter.setData so rows redrawn from the new list use the matching tab.
        this.layout = layout;

        adapter.setData(list);
    }

    @Override
    public void reloadData() {
        // Whatever the outcome, the callback stops the refresh indicator, rereads the cache and
        // calls reloadUI. A null result counts as failure, and the network toast shows only when
        // no cached user exists either, so a failed refresh over cached data stays quiet.
        APIManager.getUserDetail(userID, new Callback<Boolean>() {
            @Override
            public void execute(Boolean isAPISuccess) {
                boolean success = isAPISuccess != null && isAPISuccess;
                pullToRefresh.refreshComplete();

                // The cache is read again because a fetched profile replaces the cached object,
                // leaving the old reference stale.
                userObject = UserDataManager.get().getUser(userID);
                if (!success && userObject == null) {
                    FaceToast.showNetworkUnstableToast(getActivity());
                }


                reloadUI();
            }
        }).silence().run(getActivity());
    }

    @Override
    public void reloadUI() {
        if (userObject == null) {
            Helper.logE("userObject is null");
            // With no user after a fetch, for example for a userID the server does not know, the
            // activity closes.
            finish();
        }
        else {
            userBoardView.reloadUI(userObject);
            // Reapplies the current tab so its list reflects the refreshed user.
            setData(layout);

            // For the signed-in user the options stay null, which disables the menu. The first
            // label follows isBlock, so it names the action a tap will take.
            if (!userObject.isMe()) {
                optionsPickerList = new String[]{userObject.isBlock ? getString(R.string.userVC_remove_from_blacklist) : getString(R.string.userVC_add_to_blacklist), getString(R.string.reportType_user), getString(R.string.cancel)};
            }
        }




    }

    /**
     * Toggles whether this user is on the blacklist.
     */
    private void blockUser() {
        // Nothing is sent without a connection; the menu only reaches here after reloadUI has set
        // userObject.
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
            return;
        }

        // The mode sent is the opposite of the current state. On success the callback flips the
        // local flag and mirrors it into blockUserIDs, so a later getUser computes the same
        // isBlock; reloadUI then relabels the menu entry.
        APIManager.sendSocialAction(userObject.isBlock ? UserDataManager.SOCIAL_MODE.UNBLOCK : UserDataManager.SOCIAL_MODE.BLOCK, userObject.userID, new Callback<Void>() {
            @Override
            public void execute(Void data) {
                userObject.isBlock = !userObject.isBlock;
                if (userObject.isBlock) {
                    FaceToast.showCompleteToast(getActivity(), getString(R.string.userVC_add_to_blacklist));
                    UserDataManager.get().blockUserIDs.add(userID);
                }
                else {
                    FaceToast.showCompleteToast(getActivity(), getString(R.string.userVC_remove_from_blacklist));
                    // Boxing to Integer makes remove drop the matching value rather than treat
                    // userID as a list index.
                    UserDataManager.get().blockUserIDs.remove(new Integer(userID));
                }

                reloadUI();
            }
        }).run(getActivity());
    }

    private void reportUser() {
        // ReportActivity gets the report type as its enum ordinal, plus this user's ID.
        startActivity(new Intent().setClass(getActivity(), ReportActivity.class).putExtra("type", ReportActivity.REPORT_TYPE.USER.ordinal()).putExtra("typeID", userID));
    }
}
