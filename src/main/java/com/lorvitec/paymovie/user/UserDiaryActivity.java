/*
 * Shows one user's posts in a list that is fetched again on every resume, and scrolls once to a
 * starting index passed in with the launch intent. onCreate reads the "userID" extra and binds the
 * list to postAdapter. onResume calls fetchData, whose callback replaces posts and calls reloadUI.
 * reloadUI refreshes the adapter and shows the NoDataView as a progress bar before the first
 * reply, as a text when there are no posts, and hides it otherwise. Rows report back through
 * postRowListener, which redraws this screen, reloads its data or opens the comments of a post.
 */
package com.lorvitec.paymovie.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.CommentActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.post.PostObject;
import com.lorvitec.paymovie.post.PostRow;
import com.lorvitec.paymovie.post.PostViewListener;

import java.util.ArrayList;
import java.util.List;

public class UserDiaryActivity extends BaseActivity {

    ListView listView;
    NoDataView noDataView;
    int targetUserID;

    ArrayList<PostObject> posts = new ArrayList<PostObject>();
    /**
     * Stays true until the first fetch callback runs; while it is true, reloadUI shows the
     * progress bar whatever posts holds.
     */
    Boolean isFirstFetch = true;
    /**
     * Set on the first reloadUI that finds posts, so the jump to the "index" extra happens at most
     * once per activity instance.
     */
    boolean isScrolledToIndex = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收userID
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Falls back to 0 when the intent carries no "userID" extra.
        targetUserID = bundle.getInt("userID", 0);

        // 初始化介面
        setContentView(R.layout.list);

        View rootView = findViewById(R.id.rootView);
        rootView.setBackgroundResource(R.color.light_gray);

        listView = (ListView) findViewById(R.id.listView);
        noDataView = (NoDataView) findViewById(R.id.noDataView);
        listView.setAdapter(postAdapter);

        setTitle(getString(R.string.postVC_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reloadUI runs at once with what is already known, which is the progress bar on the first
        // resume or the previous posts later; the fetch callback calls it again when the reply
        // arrives.
        fetchData();
        reloadUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void fetchData(){
        APIManager.getUserPost(targetUserID, new Callback<List<PostObject>>() {

            @Override
            public void execute(List<PostObject> data) {
                isFirstFetch = false;
                noDataView.setVisibility(View.GONE);
                if (data != null) {
                    // Replaces the list reference instead of filling the old list; the adapter
                    // reads the posts field on every call, so it sees the new list after
                    // notifyDataSetChanged.
                    posts = (ArrayList<PostObject>) data;
                } else {
                    // On a null reply the previous posts stay; isFirstFetch is already false, so
                    // an empty list now shows the no-data text.
                    FaceToast.showNetworkUnstableToast(getActivity());
                }
                reloadUI();
            }
        }).run();
    }

    @Override
    public void reloadUI() {
        postAdapter.notifyDataSetChanged();
        if(isFirstFetch){
            noDataView.showProgressBar();
        }else{
            if (posts == null || posts.isEmpty()) {
                noDataView.showText();
            } else {
                noDataView.setVisibility(View.GONE);
            }

            // 更新listView位置: once, when the posts are first there, so a later reload keeps
            // the user's scroll position.
            if (!isScrolledToIndex && !posts.isEmpty()) {
                isScrolledToIndex = true;
                final Bundle bundle = getIntent().getExtras();
                int index = bundle.getInt("index", 0);
                // Clamps the index to the last row, so index 7 with 5 posts selects row 4.
                if (index >= posts.size()) index = posts.size() - 1;
                // Posted, so that a list not laid out yet takes the position after its first
                // layout instead of losing it there.
                final int position = index;
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(position);
                    }
                });
            }
        }
    }


    BaseAdapter postAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the listener and the content are set again on every call,
            // never only when a row is created.
            if(convertView == null)
                convertView = new PostRow(getActivity());

            final PostObject post = posts.get(position);
            PostRow postRow = (PostRow)convertView;
            postRow.setPostViewListener(postRowListener);
            postRow.reloadUI(post);

            return convertView;
        }
    };

    PostViewListener postRowListener = new PostViewListener() {
        @Override
        protected void reloadUI() {
            UserDiaryActivity.this.reloadUI();
        }

        @Override
        public void reloadData(){
            UserDiaryActivity.this.reloadData();
        }

        @Override
        public void onPostCommentClick(Context context, int postID) {

            Intent intent = new Intent().setClass(context, CommentActivity.class);
            intent.putExtra("typeID", postID);
            // The comment type is sent as the enum's ordinal, so the receiver has to read it as an
            // int.
            intent.putExtra("type", CommentActivity.COMMENT_TYPE.POST.ordinal());
            // If a CommentActivity is already in the task, the activities above it are cleared and
            // it is reused instead of a new one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    };
}
