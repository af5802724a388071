/*
 * Shows one post as a list header with its comments below it. The post ID comes from the intent
 * extras, and the post is looked up in PostDataManager's cache; if it is missing, onResume fetches
 * it from the server. reloadDate fetches the comments and then redraws the header. Comments can be
 * written from the pencil menu item, the header row's comment action or a comment row's callback,
 * and every path refetches the comments once the send finishes. The overflow menu offers delete
 * for the user's own post and report for anyone else's.
 */
package com.lorvitec.paymovie.post;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.dialog.EditTextDialog;
import com.lorvitec.dialog.PickerDialog;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.CommentObject;
import com.lorvitec.paymovie.CommentRow;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;

import java.util.List;

public class PostDetailActivity extends BaseActivity {

	int postID;
	PostObject postObject;

	ListView commentListView;
	PostRow postRow;
	NoDataView noDataView;

	ObjectAdapter<CommentObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		if(b != null) {
			// getInt yields 0 when the key is absent, and postObject stays null if the post is not
			// cached. Both cases are resolved in onResume.
			postID = b.getInt("postID");
			postObject = PostDataManager.get().getPostObject(postID);
		}

		setContentView(R.layout.list);

		findViewById(R.id.rootView).setBackgroundResource(R.color.light_gray);

		commentListView = (ListView) findViewById(R.id.listView);
		noDataView = (NoDataView) findViewById(R.id.noDataView);
		noDataView.setVisibility(View.GONE);

		postRow = new PostRow(this);
		// Bridges actions from the header row back to this screen's redraw and comment refetch.
		postRow.setPostViewListener(new PostViewListener() {
			@Override
			public void reloadUI() {
				PostDetailActivity.this.reloadUI();
			}

			@Override
			public void reloadData() {
				PostDetailActivity.this.reloadDate();
			}

			@Override
			public void onPostCommentClick(Context context, final int postID) {
				// This path sends straight away with a titled dialog. It does not append a local
				// comment first, unlike the menu and comment-row paths.
				EditTextDialog commentDialog = new EditTextDialog(PostDetailActivity.this.getActivity());
				commentDialog.title(PostDetailActivity.this.getString(R.string.dateVC_wirte_comment)).show(PostDetailActivity.this.getActivity(), new Callback<String>() {
					@Override
					public void execute(String data) {
						PostViewListener.sendPostCommentAction(PostDetailActivity.this.getActivity(), postID, data, new Callback() {
							@Override
							public void execute(Object data) {
								PostDetailActivity.this.reloadDate();
							}
						});
					}
				});

			}
		});


		adapter = new ObjectAdapter<CommentObject>(getActivity()) {

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled view is reused only if its class is exactly CommentRow; any other
                // view is replaced.
                if(view == null || !view.getClass().equals(CommentRow.class)) {
                    view = new CommentRow(PostDetailActivity.this.getActivity());
                }

                CommentObject data = getItem(position);
				((CommentRow)view).reloadUI(data, new Callback<String>() {
					@Override
					public void execute(String data) {
						// The local comment list is updated before the request, which raises the
						// count; comments are refetched only once the send callback fires.
						PostDataManager.get().addComment(data);
						// The list is scrolled right after the local append, before the server has
						// replied.
						scrollToBottom();
						PostViewListener.sendPostCommentAction(PostDetailActivity.this.getActivity(), PostDetailActivity.this.postID, data, new Callback() {
							@Override
							public void execute(Object data) {
								PostDetailActivity.this.reloadDate();
							}
						});
					}
				});

				return view;
			}
		};

        // The header is added before setAdapter, which older platform versions require.
        commentListView.addHeaderView(postRow);
        commentListView.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume: a post missing from the cache (e.g. opened from a notification)
		// is fetched, and one the server has not either closes the screen rather than rendering null.
		if(postObject == null) {
			APIManager.getPostDetail(postID, new Callback<Boolean>() {
				@Override
				public void execute(Boolean data) {
					// The result is read back from the cache rather than from the callback value,
					// which is a Boolean.
					postObject = PostDataManager.get().getPostObject(postID);
					if(postObject == null) {
						Helper.logE("Get null PostObject at postID:" + postID);
						finish();
					}
					else {
						reloadUI();
						reloadDate();
					}
				}
			}).run(getActivity());
		}
		else {
			reloadUI();
			reloadDate();
		}

	}

	/**
	 * On failure only a toast is shown. On success the adapter is pointed at the manager's comment
	 * list and commentCount takes the returned size, so 3 comments give a count of 3. The header
	 * is redrawn either way.
	 */
	private void reloadDate() {
		APIManager.getPostComment(postID, new Callback<List<CommentObject>>() {
			@Override
			public void execute(List<CommentObject> data) {
				if(data == null) {
					FaceToast.showNetworkUnstableToast(getActivity());
				}else {
					adapter.setData(PostDataManager.get().postComments);
					postObject.commentCount = data.size();
				}

				reloadUI();
			}
		}).silence().run(getActivity());
	}


	@Override
	public void reloadUI() {
		postRow.reloadUI(postObject);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are addressed by position, so this depends on the order in normal_menu: 0 is
		// the pencil and 1 is the overflow.
		getMenuInflater().inflate(R.menu.normal_menu, menu);
		menu.getItem(0).setIcon(R.drawable.date_icon_pencil);

		menu.getItem(1).setVisible(true).setIcon(R.drawable.icon_more_dark);

		return super.onCreateOptionsMenu(menu);
	}


	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == R.id.action_item0) {
			EditTextDialog commentDialog = new EditTextDialog(getActivity());
			commentDialog.show(getActivity(), new Callback<String>() {
				@Override
				public void execute(String data) {
					PostDataManager.get().addComment(data);
					scrollToBottom();
					PostViewListener.sendPostCommentAction(PostDetailActivity.this.getActivity(), PostDetailActivity.this.postID, data, new Callback() {
						@Override
						public void execute(Object data) {
							PostDetailActivity.this.reloadDate();
						}
					});
				}
			});

		}
		else if(id == R.id.action_item1) {
			PickerDialog options = new PickerDialog();
			// Relies on postObject having been loaded, since this calls a method on it.
			if(postObject.isMine()) {
				options.addItem(getString(R.string.delete), new Callback<Void>() {
					@Override
					public void execute(Void data) {
						APIManager.deletePostAction(postID, new Callback<Boolean>() {
							@Override
							public void execute(Boolean data) {
								// A null result counts as failure.
								boolean success = data != null && data;
								if (success) {
									FaceToast.showCompleteToast(getActivity(), getString(R.string.delete));
									finish();
								} else {
									FaceToast.showNetworkUnstableToast(getActivity());
								}
							}
						}).run();
					}

				});
			}
			else {
				options.addItem(getString(R.string.reportType_post), new Callback<Void>() {
					@Override
					public void execute(Void data) {
						// The report screen receives the ordinal of the POST report type and the
						// post ID.
						startActivity(new Intent().setClass(getActivity(), ReportActivity.class)
								.putExtra("type", ReportActivity.REPORT_TYPE.POST.ordinal())
								.putExtra("typeID", postID));
					}
				});
			}

			options.show(getActivity());

		}
		return super.onOptionsItemSelected(item);
	}


	private void scrollToBottom() {
		// The header takes position 0, so with 3 comments at positions 1 to 3, setSelection(3)
		// lands on the last one.
		commentListView.setSelection(adapter.getCount());
	}
}
