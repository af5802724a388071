/*
 * Builds a list whose header shows one review and whose rows are its comments, both read from
 * ReviewsDataManager rather than held here. onCreate inflates and wires the header, sets the
 * adapter, draws whatever is cached and then calls reloadData, which fetches the review and, if
 * the manager then holds it, goes on to reloadComments. Likes, new comments and deletes end by
 * redrawing, refetching comments or closing, and reloadUI reads the review from the manager again
 * each time. Comment dialogs from the menu, the header and the rows all post through sendComment.
 */
package com.lorvitec.paymovie.reviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.dialog.EditTextDialog;
import com.lorvitec.dialog.PickerDialog;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.CommentObject;
import com.lorvitec.paymovie.CommentRow;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserAvatarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one review (title, author, text, pictures, likes) as the list header, with its comments as
 * the rows. The review is looked up by the int extra "reviewsID" in ReviewsDataManager and fetched
 * on open, since list answers and notifications do not carry the whole review.
 */
public class ReviewsDetailActivity extends BaseActivity {

    /**
     * A missing "reviewsID" extra leaves 0; this ID is the lookup key and the request ID
     * everywhere below.
     */
    int reviewsID;

    ListView commentListView;
    View headerView;
    TextView titleTextView;
    UserAvatarView avatarView;
    TextView nameTextView;
    TextView timestampTextView;
    TextView contentTextView;
    LinearLayout picturesLayout;
    ImageView likeImageView;
    TextView likeTextView;
    TextView commentTextView;

    /**
     * After each successful comment fetch its data is the manager's reviewsComments list.
     */
    ObjectAdapter<CommentObject> adapter;

    /**
     * The picture file names now shown; the picture views are rebuilt only when these change.
     */
    List<String> shownPictures;

    /**
     * Only the comment click is overridden; the author and like handlers called on this instance
     * are the ones ReviewsViewListener supplies.
     */
    ReviewsViewListener reviewsViewListener = new ReviewsViewListener() {
        @Override
        public void onReviewsCommentClick(Context context, int reviewsID) {
            // Without a completed login no dialog opens.
            if (!SelfUser.get().checkLoginCompleted(context)) {
                return;
            }
            EditTextDialog commentDialog = new EditTextDialog(context);
            commentDialog.title(getString(R.string.dateVC_wirte_comment)).canNotEmpty().show(context, new Callback<String>() {
                @Override
                public void execute(String text) {
                    sendComment(text);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            reviewsID = b.getInt("reviewsID");
        }

        setContentView(R.layout.reviews_detail);
        setTitle(getString(R.string.reviewsDetailVC_title));

        commentListView = (ListView) findViewById(R.id.reviewsDetailListView);
        // Inflated with the list as parent but not attached, so it gets list layout params and can
        // be added as a header later.
        headerView = LayoutInflater.from(this).inflate(R.layout.reviews_detail_header, commentListView, false);
        titleTextView = (TextView) headerView.findViewById(R.id.reviewsDetailTitleTextView);
        avatarView = (UserAvatarView) headerView.findViewById(R.id.reviewsDetailAvatarView);
        nameTextView = (TextView) headerView.findViewById(R.id.reviewsDetailNameTextView);
        timestampTextView = (TextView) headerView.findViewById(R.id.reviewsDetailTimestampTextView);
        contentTextView = (TextView) headerView.findViewById(R.id.reviewsDetailContentTextView);
        picturesLayout = (LinearLayout) headerView.findViewById(R.id.reviewsDetailPicturesLayout);
        likeImageView = (ImageView) headerView.findViewById(R.id.reviewsDetailLikeImageView);
        likeTextView = (TextView) headerView.findViewById(R.id.reviewsDetailLikeTextView);
        commentTextView = (TextView) headerView.findViewById(R.id.reviewsDetailCommentTextView);

        // One listener serves both the author row and the avatar, and does nothing until the
        // review is cached.
        View.OnClickListener authorClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewsObject reviewsObject = getReviewsObject();
                if (reviewsObject != null) {
                    reviewsViewListener.onHeadAndNameClick(getActivity(), reviewsObject.userID);
                }
            }
        };
        headerView.findViewById(R.id.reviewsDetailAuthorLayout).setOnClickListener(authorClick);
        avatarView.setOnClickListener(authorClick);

        headerView.findViewById(R.id.reviewsDetailLikeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the review is loaded, and also when the user is not
                // logged in.
                if (getReviewsObject() == null || !SelfUser.get().checkLoginCompleted(getActivity())) {
                    return;
                }
                reviewsViewListener.didClickReviewsLikeButton(getActivity(), reviewsID);
                // Redraws the header from the cached review right after the like action is
                // started.
                reloadUI();
            }
        });

        commentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewsViewListener.onReviewsCommentClick(getActivity(), reviewsID);
            }
        });

        adapter = new ObjectAdapter<CommentObject>(getActivity()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled view is reused only if it is exactly a CommentRow; anything else is
                // replaced by a new row.
                if (view == null || !view.getClass().equals(CommentRow.class)) {
                    view = new CommentRow(ReviewsDetailActivity.this.getActivity());
                }

                ((CommentRow) view).reloadUI(getItem(position), new Callback<String>() {
                    @Override
                    public void execute(String text) {
                        // A reply typed from a row (CommentRow checks login) is posted as a new
                        // comment.
                        sendComment(text);
                    }
                });
                return view;
            }
        };

        // The header is added before the adapter is set.
        commentListView.addHeaderView(headerView);
        commentListView.setAdapter(adapter);

        // reloadUI first shows any cached review or hides the header, then reloadData refreshes it
        // from the server.
        reloadUI();
        reloadData();
    }

    private ReviewsObject getReviewsObject() {
        // Looked up each time: a fetch replaces the cached object.
        return ReviewsDataManager.get().getReviewsObject(reviewsID);
    }

    /**
     * Fetches the review, then its comments. With no cached copy a failed fetch closes the screen.
     */
    @Override
    public void reloadData() {
        // Read before the request starts: whether a review was already cached decides if the task
        // runs silenced.
        final boolean cached = getReviewsObject() != null;
        APITask<Boolean> task = APIManager.getReviewsDetail(reviewsID, new Callback<Boolean>() {
            @Override
            public void execute(Boolean success) {
                // The success flag is not read; only whether the manager now holds the review
                // matters, so a cached copy keeps the screen open even after a failed fetch.
                if (getReviewsObject() == null) {
                    Helper.logE("Get null ReviewsObject at reviewsID:" + reviewsID);
                    FaceToast.showNetworkUnstableToast(getActivity());
                    finish();
                    return;
                }
                reloadUI();
                reloadComments(false);
            }
        });
        // A cached review is already on screen, so only a first load without a cache runs
        // unsilenced.
        if (cached) {
            task.silence();
        }
        task.run(getActivity());
    }

    /**
     * APIManager refills ReviewsDataManager.reviewsComments, which the adapter shows; the review's
     * commentCount becomes the number fetched.
     */
    void reloadComments(final boolean scrollToBottom) {
        APIManager.getReviewsComment(reviewsID, new Callback<List<CommentObject>>() {
            @Override
            public void execute(List<CommentObject> data) {
                // A null list gets the network toast and leaves the rows and the count unchanged,
                // but the header is still redrawn.
                if (data == null) {
                    FaceToast.showNetworkUnstableToast(getActivity());
                } else {
                    adapter.setData(ReviewsDataManager.get().reviewsComments);
                    ReviewsObject reviewsObject = getReviewsObject();
                    if (reviewsObject != null) {
                        // For example, 7 comments fetched sets commentCount to 7, and the header
                        // then shows that number.
                        reviewsObject.commentCount = data.size();
                    }
                }
                reloadUI();
                // Only the refetch after posting a comment asks for this, so the new comment comes
                // into view.
                if (scrollToBottom) {
                    scrollToBottom();
                }
            }
        }).silence().run(getActivity());
    }

    /**
     * Every comment path ends here: the text goes to sendReviewsCommentAction and its callback
     * refetches the comments and scrolls down.
     */
    void sendComment(String text) {
        // A row's reply dialog lets empty text through.
        if (text.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.can_not_be_empty));
            return;
        }
        // The callback's data is not read; the comments are fetched again whatever the answer.
        ReviewsViewListener.sendReviewsCommentAction(getActivity(), reviewsID, text, new Callback() {
            @Override
            public void execute(Object data) {
                reloadComments(true);
            }
        });
    }

    @Override
    public void reloadUI() {
        ReviewsObject reviewsObject = getReviewsObject();
        // The header stays hidden rather than showing empty fields until a review is cached.
        if (reviewsObject == null) {
            headerView.setVisibility(View.GONE);
            return;
        }
        headerView.setVisibility(View.VISIBLE);

        titleTextView.setText(reviewsObject.title);
        contentTextView.setText(reviewsObject.content);
        // Shown as elapsed time, so the text only changes when reloadUI runs again.
        timestampTextView.setText(Helper.toElapsedTimeString(reviewsObject.timestamp));
        // A review without a user object shows the stranger label and an empty avatar.
        if (reviewsObject.user != null) {
            nameTextView.setText(reviewsObject.user.screenName);
            avatarView.reloadUI(reviewsObject.user.avatar);
        } else {
            nameTextView.setText(getString(R.string.stranger));
            avatarView.reloadUI("");
        }

        // isLiked is an int flag; only 1 shows the filled icon.
        likeImageView.setImageResource(reviewsObject.isLiked == 1 ? R.drawable.icon_like_full : R.drawable.icon_like);
        likeTextView.setText(getString(R.string.reviewsDetailVC_like_count, reviewsObject.likeCount));
        commentTextView.setText(getString(R.string.comment_count, reviewsObject.commentCount));

        reloadPictures(reviewsObject);
        // Also redraws the comment rows, which read the manager's list.
        adapter.notifyDataSetChanged();
    }

    private void reloadPictures(ReviewsObject reviewsObject) {
        // A null list counts as empty: on the first call it differs from the null shownPictures
        // and clears the layout, and on later calls it equals the empty copy and returns early.
        List<String> pictures = reviewsObject.pictures != null ? reviewsObject.pictures : new ArrayList<String>();
        if (pictures.equals(shownPictures)) {
            return;
        }
        // Kept as a copy, so the next call compares against what was drawn rather than against the
        // review's own list.
        shownPictures = new ArrayList<String>(pictures);
        picturesLayout.removeAllViews();

        // Each click listener captures this array together with its picture's index.
        final String[] pictureFiles = pictures.toArray(new String[pictures.size()]);
        // Each picture is the screen width less 24 dp wide and two thirds as tall; for example, a
        // 1080 px screen at 3x density gives 1080 - 72 = 1008 by 672.
        int width = getResources().getDisplayMetrics().widthPixels - Helper.dpToPixel(24);
        for (int i = 0; i < pictureFiles.length; i++) {
            final int index = i;
            LoadingImageView imageView = new LoadingImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // LinearLayout params: ReviewsViewListener.onReviewsImageClick casts to them.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width * 2 / 3);
            lp.topMargin = Helper.dpToPixel(8);
            picturesLayout.addView(imageView, lp);
            imageView.loadImage(pictureFiles[i]);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReviewsViewListener.onReviewsImageClick(getActivity(), pictureFiles, index, v);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.normal_menu, menu);
        // Expects normal_menu to have at least two items: item 0 becomes the comment pencil and
        // item 1 is made visible as the more button.
        menu.getItem(0).setIcon(R.drawable.date_icon_pencil);
        menu.getItem(1).setVisible(true).setIcon(R.drawable.icon_more_dark);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final ReviewsObject reviewsObject = getReviewsObject();

        // Both actions need the cached review; before it loads, a tap only reaches the superclass.
        if (reviewsObject != null && id == R.id.action_item0) {
            reviewsViewListener.onReviewsCommentClick(getActivity(), reviewsID);
        } else if (reviewsObject != null && id == R.id.action_item1) {
            PickerDialog options = new PickerDialog();
            // The review's author is offered delete; everyone else is offered report.
            if (reviewsObject.userID == SelfUser.get().userID) {
                options.addItem(getString(R.string.delete), new Callback<Void>() {
                    @Override
                    public void execute(Void data) {
                        ReviewsViewListener.deleteReviewsAction(getActivity(), reviewsID, new Callback<Boolean>() {
                            @Override
                            public void execute(Boolean success) {
                                // deleteReviewsAction shows a progress dialog and leaves it open.
                                ProgressUtil.hideProgressDialog();
                                if (success) {
                                    FaceToast.showCompleteToast(getActivity(), getString(R.string.delete));
                                    // The screen closes only once the delete is confirmed; on
                                    // failure it stays open with a toast.
                                    finish();
                                } else {
                                    FaceToast.showNetworkUnstableToast(getActivity());
                                }
                            }
                        });
                    }
                });
            } else {
                options.addItem(getString(R.string.reportType_reviews), new Callback<Void>() {
                    @Override
                    public void execute(Void data) {
                        // ReportActivity gets the enum's ordinal as "type" and this review's ID as
                        // "typeID".
                        startActivity(new Intent().setClass(getActivity(), ReportActivity.class)
                                .putExtra("type", ReportActivity.REPORT_TYPE.REVIEWS.ordinal())
                                .putExtra("typeID", reviewsID));
                    }
                });
            }
            options.show(getActivity());
        }
        // Every item, handled here or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void scrollToBottom() {
        // The header shifts positions by one, so the last comment is at getCount().
        commentListView.setSelection(adapter.getCount());
    }
}
