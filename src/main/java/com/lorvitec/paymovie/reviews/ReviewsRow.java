/*
 * Shows one review as a list row: the constructors inflate reviews_row into this layout and look
 * up the four text views once, then reloadUI is called on each bind to fill them from a
 * ReviewsObject and keep that object. The row is reused across binds, so each field keeps its old
 * text unless reloadUI overwrites it.
 */
package com.lorvitec.paymovie.reviews;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;

public class ReviewsRow extends RelativeLayout {
	/**
	 * Holds the userID from the last reloadUI whose review had a user; a bind without a user
	 * leaves it unchanged.
	 */
	int userID = 0;
	public ReviewsObject reviewsObject;
	private ReviewsViewListener listener;

	private TextView nickNameTextView;
	private TextView timestampTextView;
	private TextView messageTextView;

	private TextView commentCountTextView;

	public ReviewsRow(Context context) {
		super(context);
		init();
	}

	public ReviewsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReviewsRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setReviewsViewListener(ReviewsViewListener reviewsViewListener) {
		this.listener = reviewsViewListener;
		if (listener != null) {

		}
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.reviews_row,
				this);

		nickNameTextView = (TextView) this
				.findViewById(R.id.reviewsRowUserNameTextView);
		timestampTextView = (TextView) this
				.findViewById(R.id.reviewsRowTimestampTextView);
		messageTextView = (TextView) this
				.findViewById(R.id.reviewsRowTitleTextView);
		commentCountTextView = (TextView) this
				.findViewById(R.id.reviewsRowCommentTextView);
		// Below API 14 this code sets no ellipsis on the title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			messageTextView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	public void reloadUI(ReviewsObject reviews) {
		if (reviews == null) {
			Helper.logE("ReviewsRow get null reviews");
			return;
		}

		this.reviewsObject = reviews;

		messageTextView.setText(reviews.title);

		// Counts under 1000 print as integers, for example 999 as "999"; larger counts are divided
		// by 1000 and shown with one decimal, for example 1500 as "1.5k", using the default
		// locale's decimal separator.
		if (reviewsObject.commentCount < 1000) {
			commentCountTextView.setText(String.format("%d",
					reviewsObject.commentCount));
		} else {
			commentCountTextView.setText(String.format("%.1fk",
					((float) reviewsObject.commentCount) / 1000));
		}

		// By this point the title and count are already set, so a review without a user keeps the
		// previous bind's name and time.
		if (reviews.user == null) {
			Helper.logE("userObject == null!");
			return;
		}

		userID = reviews.userID;
		nickNameTextView.setText(reviews.user.screenName);
		timestampTextView.setText(Helper.toElapsedTimeString(reviews.timestamp));

	}

}
