/*
 * Callbacks and static helpers for review views. Subclasses supply onReviewsCommentClick, and the
 * other methods open the user screen or the full-screen image viewer, or send like, comment and
 * delete requests through APIManager. The request helpers return early with a network toast when
 * offline, and otherwise report results by toast or by the caller's callback. The like and delete
 * paths also change the cached review in ReviewsDataManager: a like before its request is sent, a
 * delete only after the server confirms it.
 */
package com.lorvitec.paymovie.reviews;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.PhotoHelper;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.DialogHelper;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.UserDetailActivity;

public abstract class ReviewsViewListener {

	public abstract void onReviewsCommentClick(Context context, int reviewsID);

	/**
	 * Opens the profile of the given user with CLEAR_TOP.
	 */
	void onHeadAndNameClick(Context context, int userID) {
		Intent intent = new Intent()
				.setClass(context, UserDetailActivity.class);
		intent.putExtra("userID", userID);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Passes the viewer the image's on-screen rectangle: the view's screen position plus its
	 * converted margins, and its size minus them. For example, a 300x300 view at (100,200) whose
	 * 5dp margins convert to 10px gives a rectangle starting at (110,210) of size 280x280. The
	 * view's layout params must be LinearLayout params or the cast throws.
	 */
	public static void onReviewsImageClick(Context context,
			String[] pictureFiles,int index, View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		int l = Helper.dpToPixel(lp.leftMargin);
		int t = Helper.dpToPixel(lp.topMargin);
		int r = Helper.dpToPixel(lp.rightMargin);
		int b = Helper.dpToPixel(lp.bottomMargin);
		PhotoHelper.goFullImageActivity(context, pictureFiles, index, location[0]
				+ l, location[1] + t,
				v.getWidth() - l - r, v.getHeight() - t - b);
	}

	/**
	 * Same rectangle as above, for one picture wrapped in a one-element array at index 0.
	 */
	public static void onReviewsImageClick(Context context,
			String pictureFile, View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		int l = Helper.dpToPixel(lp.leftMargin);
		int t = Helper.dpToPixel(lp.topMargin);
		int r = Helper.dpToPixel(lp.rightMargin);
		int b = Helper.dpToPixel(lp.bottomMargin);
		PhotoHelper.goFullImageActivity(context, new String[]{pictureFile}, 0, location[0]
				+ l, location[1] + t,
				v.getWidth() - l - r, v.getHeight() - t - b);
	}

	/**
	 * isLiked of 1 means unlike; any other value means like. The cached review is changed before,
	 * and whether or not, the request is sent.
	 */
	void didClickReviewsLikeButton(Context context, int reviewsID) {
		ReviewsObject reviewsObject = ReviewsDataManager.get().getReviewsObject(
				reviewsID);
		boolean like = reviewsObject.isLiked != 1;

		ReviewsDataManager.get().likeReviews(reviewsID, like);

		sendReviewsLikeAction(context, reviewsID, like);
	}

	public static void sendReviewsLikeAction(final Context context,
			int reviewsID, final boolean like) {

		if (!Helper.isNetworkAvailable()) {
			FaceToast.showNetworkUnstableToast(context);
			return;
		}

		APIManager.likeReviewsAction(reviewsID, like,
				new Callback<String>() {
					@Override
					public void execute(String json) {
						// Success is any non-empty JSON reply, which shows the like or cancel
						// text; an empty or null reply shows nothing.
						if (json != null && !json.equals("")) {
							String showText;
							if (like) {
								showText = Helper
										.getString(R.string.postCell_like);
							} else {
								showText = Helper
										.getString(R.string.system_cancel);
							}
							FaceToast.showToast(context, showText,
									R.drawable.icon_sys_completed);
						}
					}
				}).run();

	}

	/**
	 * On success finsishCommentCallback, if given, runs with null; a null or false result shows
	 * the network toast.
	 */
	public static void sendReviewsCommentAction(final Context context, int reviewsID,
			String comment, final Callback finsishCommentCallback) {
		if (!Helper.isNetworkAvailable()) {
			FaceToast.showNetworkUnstableToast(context);
			return;
		}

		APIManager.reviewsCommentAction(reviewsID, comment,
				new Callback<Boolean>() {
					@Override
					public void execute(Boolean success) {
						boolean commentSent = (success != null && success);
						if (commentSent) {
							if (finsishCommentCallback != null) {
								finsishCommentCallback.execute(null);
							}
						} else {
							// fail
							FaceToast.showNetworkUnstableToast(context);
						}
					}
				}).run(context);
	}

	public static void deleteReviewsAction(final Context context,
			final int reviewsID, final Callback<Boolean> callback) {

		// The delete request is sent only after the user confirms, with a progress dialog shown.
		// The cached review is removed only on success, while callback gets the outcome either way
		// and so must not be null.
		DialogHelper.showYesNoDialog(context,
				context.getString(R.string.system_sure_to_delete),
				context.getString(R.string.delete),
				new DialogHelper.OnOkClickListener() {

					@Override
					public void didClickOk(Context context) {
						ProgressUtil.showProgressDialog(context);
						APIManager.deleteReviewsAction(reviewsID,
								new Callback<Boolean>() {
									@Override
									public void execute(Boolean result) {
										boolean success = result != null
												&& result;
										if (success) {
											ReviewsDataManager.get()
													.deleteReviews(reviewsID);
										}
										callback.execute(success);
									}
								}).run();
					}
				});
	}
}
