/*
 * Click handling for post rows, with default actions for opening the author's profile, toggling
 * likes, commenting, deleting and reporting. Subclasses provide the comment click, reloadUI and
 * reloadData. Like toggles and comment counts change PostDataManager's objects when the request is
 * sent, before the server answers. After a like or a delete, reloadUI lets the host redraw.
 */
package com.lorvitec.paymovie.post;

import android.content.Context;
import android.content.Intent;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.dialog.PickerDialog;
import com.lorvitec.dialog.YesNoDialog;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.user.UserDetailActivity;

public abstract class PostViewListener {

    void onHeadAndNameClick(Context context, int userID) {
        Intent intent = new Intent().setClass(context, UserDetailActivity.class);
        intent.putExtra("userID", userID);
        // CLEAR_TOP removes activities above an existing UserDetailActivity instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    void didClickPostLikeButton(Context context, int postID) {
        PostObject postObject = PostDataManager.get().getPostObject(postID);
        // isLiked 1 means unlike (false); any other value means like.
        boolean isLike = postObject.isLiked == 1 ? false : true;
        // Local state changes first and the UI redraws without waiting for the server.
        PostDataManager.get().likePost(postID, isLike);
        sendPostLikeAction(context, postID, isLike);
        reloadUI();
    }


    public static void sendPostLikeAction(final Context context, int postID, boolean isLike) {
        // Offline only shows a toast and sends nothing, but the caller has already changed the
        // local like state.
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(context);
        } else {

            APIManager.likePostAction(postID, isLike, new Callback<String>() {
                @Override
                public void execute(String result) {
                    if (result != null && !result.equals("")) {
                    }
                }
            }).run();
        }
    }

    public static void sendPostCommentAction(final Context context, int postID, String commentString, final Callback finsishCommentCallback) {
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(context);
        } else {
            PostObject postObject = PostDataManager.get().getPostObject(postID);
            // The count rises as soon as the request is sent, before the server responds.
            postObject.commentCount++;

            APIManager.postCommentAction(postID, commentString, new Callback<Boolean>() {
                @Override
                public void execute(Boolean result) {
                    // A null result counts as failure.
                    boolean isSuccess = result != null && result == true;

                    if (!isSuccess) {
                        FaceToast.showNetworkUnstableToast(context);
                    } else {
                        if (finsishCommentCallback != null) {
                            finsishCommentCallback.execute(null);

                        }
                    }
                }
            }).run(context);
        }
    }

    public void showPostOptionAction(final Context context, final PostObject postObject) {
        if (postObject == null) {
            return;
        }
        PickerDialog dialog = new PickerDialog();
        // Own posts get a delete option; anyone else's get a report option.
        if (postObject.isMine()) {
            dialog.addItem(Helper.getString(R.string.delete), new Callback<Void>() {
                @Override
                public void execute(Void params) {
                    deletePostAction(context, postObject.postID, new Callback<Boolean>() {
                        @Override
                        public void execute(Boolean params) {
                            // Runs after the delete callback, whether or not the delete succeeded.
                            reloadUI();

                        }
                    });
                }
            });
        } else {
            dialog.addItem(Helper.getString(R.string.reportType_post), new Callback<Void>() {
                @Override
                public void execute(Void params) {
                    // The report screen receives the POST type ordinal and the post id.
                    context.startActivity(new Intent().setClass(context, ReportActivity.class).putExtra("type", ReportActivity.REPORT_TYPE.POST.ordinal()).putExtra("typeID", postObject.postID));
                }
            });
        }
        dialog.show(context);
    }

    public void deletePostAction(final Context context, final int postID, final Callback<Boolean> callback) {
        // The delete request is sent only after the user confirms in this dialog.
        new YesNoDialog(context).title(Helper.getString(R.string.delete)).message(Helper.getString(R.string.system_sure_to_delete)).onOkListener(new Callback<Void>() {

            @Override
            public void execute(Void params) {
                APIManager.deletePostAction(postID, new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean result) {
                        boolean isSuccess = (result != null && result == true);
                        if (isSuccess) {
                            // The post is removed locally only when the server reports success.
                            PostDataManager.get().deletePost(postID);
                        }

                        if (callback != null) {
                            callback.execute(isSuccess);
                        }
                    }

                }).run(context);
            }
        }).show();
    }

    /**
     * Each subclass decides how a comment click opens the comment view.
     */
    public abstract void onPostCommentClick(Context context, int postID);

    /**
     * Called after a like toggle or a finished delete so the host can redraw.
     */
    protected abstract void reloadUI();

    public abstract void reloadData();
}
