package com.lorvitec.paymovie;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.post.PostObject;
import com.lorvitec.paymovie.post.PostViewListener;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.wish.WishDataManager;
import com.lorvitec.paymovie.wish.WishObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments of one post or wish, oldest first, and lets a logged-in user add one. Started
 * by class with the int extras "type" (a COMMENT_TYPE ordinal) and "typeID" (the post or wish ID).
 * The rows show the data manager's own comment list (PostDataManager.postComments or
 * WishDataManager.wishComments), which APIManager refills on every fetch.
 */
public class CommentActivity extends BaseActivity {

    /**
     * Sent as an ordinal, so the order must stay.
     */
    public enum COMMENT_TYPE {
        POST,
        WISH
    }

    COMMENT_TYPE type = COMMENT_TYPE.POST;
    int typeID;

    ListView commentListView;
    NoDataView noDataView;
    EditText commentEditText;

    ObjectAdapter<CommentObject> adapter;
    boolean isFetching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            type = COMMENT_TYPE.values()[b.getInt("type", COMMENT_TYPE.POST.ordinal())];
            typeID = b.getInt("typeID");
        }

        setContentView(R.layout.comment_activity);
        setTitle(getString(R.string.commentVC_title));

        commentListView = (ListView) findViewById(R.id.commentListView);
        noDataView = (NoDataView) findViewById(R.id.commentNoDataView);
        commentEditText = (EditText) findViewById(R.id.commentInputEditText);

        adapter = new ObjectAdapter<CommentObject>(getActivity()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Only a CommentRow can be reused; any other recycled view is replaced.
                if (view == null || !view.getClass().equals(CommentRow.class)) {
                    view = new CommentRow(CommentActivity.this.getActivity());
                }

                ((CommentRow) view).reloadUI(getItem(position), new Callback<String>() {
                    @Override
                    public void execute(String text) {
                        // A reply typed from a row is posted as a new comment.
                        sendComment(text, false);
                    }
                });
                return view;
            }
        };
        commentListView.setAdapter(adapter);

        findViewById(R.id.commentSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment(commentEditText.getText().toString().trim(), true);
            }
        });

        reloadData();
    }

    /**
     * Fetches the comments; APIManager replaces the data manager's list, which the adapter then
     * shows. The owner's commentCount becomes the number fetched.
     */
    @Override
    public void reloadData() {
        isFetching = true;
        reloadUI();

        Callback<List<CommentObject>> callback = new Callback<List<CommentObject>>() {
            @Override
            public void execute(List<CommentObject> data) {
                isFetching = false;
                if (data == null) {
                    FaceToast.showNetworkUnstableToast(getActivity());
                } else {
                    adapter.setData(getComments());
                    setCommentCount(data.size());
                    scrollToBottom();
                }
                reloadUI();
            }
        };

        if (type == COMMENT_TYPE.WISH) {
            APIManager.getWishComment(typeID, callback).silence().run(getActivity());
        } else {
            APIManager.getPostComment(typeID, callback).silence().run(getActivity());
        }
    }

    @Override
    public void reloadUI() {
        adapter.notifyDataSetChanged();
        // A spinner while the first answer is awaited, the "no data" text when there is none.
        if (adapter.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            if (isFetching) {
                noDataView.showProgressBar();
            } else {
                noDataView.showText();
            }
        } else {
            noDataView.setVisibility(View.GONE);
        }
    }

    private ArrayList<CommentObject> getComments() {
        if (type == COMMENT_TYPE.WISH) {
            return WishDataManager.get().wishComments;
        }
        return PostDataManager.get().postComments;
    }

    private void setCommentCount(int count) {
        if (type == COMMENT_TYPE.WISH) {
            WishObject wishObject = WishDataManager.get().getWishObject(typeID);
            if (wishObject != null) {
                wishObject.commentCount = count;
            }
        } else {
            PostObject postObject = PostDataManager.get().getPostObject(typeID);
            if (postObject != null) {
                postObject.commentCount = count;
            }
        }
    }

    /**
     * Sends one comment (login required), then refetches the list. The input is cleared only when
     * the comment came from it and was sent.
     */
    void sendComment(String text, final boolean fromInput) {
        if (!SelfUser.get().checkLoginCompleted(getActivity())) {
            return;
        }
        if (text == null || text.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.can_not_be_empty));
            return;
        }

        if (type == COMMENT_TYPE.WISH) {
            if (!Helper.isNetworkAvailable()) {
                FaceToast.showNetworkUnstableToast(getActivity());
                return;
            }
            APIManager.wishCommentAction(typeID, text, new Callback<Boolean>() {
                @Override
                public void execute(Boolean success) {
                    if (APITask.isSuccess(success)) {
                        // The wish may not be cached when opened from a notification.
                        WishObject wishObject = WishDataManager.get().getWishObject(typeID);
                        if (wishObject != null) {
                            wishObject.commentCount += 1;
                        }
                        onCommentSent(fromInput);
                    } else {
                        FaceToast.showNetworkUnstableToast(getActivity());
                    }
                }
            }).run(getActivity());
        } else {
            // Raises the post's commentCount itself; the callback runs only on success.
            PostViewListener.sendPostCommentAction(getActivity(), typeID, text, new Callback() {
                @Override
                public void execute(Object data) {
                    onCommentSent(fromInput);
                }
            });
        }
    }

    private void onCommentSent(boolean fromInput) {
        if (fromInput) {
            commentEditText.setText("");
        }
        reloadData();
    }

    private void scrollToBottom() {
        // Oldest first, so the newest comment is the last row.
        if (adapter.getCount() > 0) {
            commentListView.setSelection(adapter.getCount() - 1);
        }
    }
}
