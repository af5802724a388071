/*
 * Shows one feed tab, chosen by the "mode" argument as a POST_MODE ordinal. The list adapter is
 * bound to that mode's ID list in PostDataManager, and each row looks its post up in the cache.
 * Pulling down calls reloadData(true), and drawing a row near the end calls reloadData(false).
 * Each result is appended to the manager and the tab is redrawn. The comment action on a row opens
 * CommentActivity for that post.
 */
package com.lorvitec.paymovie.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.BaseTabFragment;
import com.lorvitec.paymovie.CommentActivity;
import com.lorvitec.paymovie.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public class PostPageFragment extends BaseTabFragment {


	PostDataManager dataManager = PostDataManager.get();
	PostDataManager.POST_MODE postMode;

	PtrClassicFrameLayout pullToRefresh;
	ListView listView;
	NoDataView noDataView;

	ObjectAdapter<Integer> postAdapter;
	


	
	public PostPageFragment() {}

	/**
	 * One listener is shared by every row of this tab.
	 */
	PostViewListener postRowListener = new PostViewListener() {

		@Override
		public void reloadUI() {
			PostPageFragment.this.reloadUI();
		}

		@Override
		public void reloadData() {
			PostPageFragment.this.reloadData(true);
		}


		@Override
		public void onPostCommentClick(Context context, int postID) {
			Intent intent = new Intent().setClass(context, CommentActivity.class);
			intent.putExtra("typeID", postID);
			intent.putExtra("type", CommentActivity.COMMENT_TYPE.POST.ordinal());
			// CLEAR_TOP reuses an existing comment screen in the task rather than stacking
			// another.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	};



	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Arguments must be set and hold a valid ordinal; for example, 1 selects WEEKLY_HOT.
		int index = getArguments().getInt("mode");
		postMode = PostDataManager.POST_MODE.values()[index];
		
		View view = inflater.inflate(R.layout.pull_to_refresh_list, container, false);
		
		noDataView = (NoDataView) view.findViewById(R.id.noDataView);
		noDataView.setVisibility(View.GONE);
		
		pullToRefresh = (PtrClassicFrameLayout) view.findViewById(R.id.pullToRefresh);
		listView = (ListView) view.findViewById(R.id.listView);

        pullToRefresh.setLastUpdateTimeRelateObject(getActivity());
		pullToRefresh.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The empty-state view is hidden while the refresh runs, and reloadUI decides it
				// again afterwards.
				noDataView.setVisibility(View.GONE);

				reloadData(true);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		
		
		


		
		postAdapter = new ObjectAdapter<Integer>(getActivity()) {

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Any non-null recycled view is taken to be a PostRow.
				if(view == null) {
					view = new PostRow(PostPageFragment.this.getActivity());
				}

                // load the next page once the list nears its end
                if (!dataManager.noMorePost(postMode) && (getCount() - position < PostDataManager.LOAD_MORE_TEMP)) {
                    // With LOAD_MORE_TEMP at 5 and 20 items, positions 16 to 19 meet the
                    // condition, since 20 - 16 = 4 < 5.
                    reloadData(false);
                }
				
				((PostRow) view).setPostViewListener(postRowListener);
				
                // Items are post IDs, so the object is resolved from the cache.
                PostObject postObject = dataManager.getPostObject(getItem(position));
                ((PostRow) view).reloadUI(postObject);
				
				return view;
			}
		};

		listView.setAdapter(postAdapter);


		// The first page is requested as soon as the view exists.
		reloadData(true);
		
		return view;
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}


	@Override
	public void reloadUI() {
		// A hidden tab is not redrawn.
		if(!isHidden()) {
			noDataView.setVisibility(View.VISIBLE);
			
			// When the list is empty, a spinner shows while a fetch runs and the empty text shows
			// otherwise.
			if(dataManager.noPost(postMode)) {
				if (dataManager.isFetching(postMode)) {
					noDataView.showProgressBar();
				}
				else {
					noDataView.showText();
				}
			}
			else {
				noDataView.setVisibility(View.GONE);
			}

            // The adapter gets the mode's live list, so later changes to it show on the next
            // redraw.
            postAdapter.setData(postMode.postIDs);
		}


	}

	public void reloadData(boolean refresh) {

		APIManager.getPost(postMode, refresh, new Callback<ArrayList<PostObject>>() {
            @Override
            public void execute(ArrayList<PostObject> data) {
                // Ends the pull-to-refresh animation on every result, success or failure.
                pullToRefresh.refreshComplete();

                if (data == null) {
                    FaceToast.showNetworkUnstableToast(getActivity());
                    // A failed next page is not redrawn, as the redraw near the end would ask
                    // for it again at once; a failed refresh still redraws.
                    if (!refresh) {
                        return;
                    }
                } else {
                    for(PostObject postObject : data) {
                        // Posts are appended in server order.
                        PostDataManager.get().addPost(postObject, postMode, false);
                    }

                    // A page shorter than LOAD_COUNT marks the end. For example, 7 of 10 sets
                    // nomore and stops further page loads.
                    if(data.size() < PostDataManager.LOAD_COUNT) {
                        PostDataManager.get().setNoMorePost(postMode);
                    }
                }
                reloadUI();
            }
        }).silence().run(getActivity());

	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the feed changed elsewhere meanwhile (e.g. a post deleted or commented in its
		// detail screen).
		reloadUI();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A page swiped to is redrawn the same way (e.g. a post deleted from another page).
		if (isVisibleToUser && listView != null) {
			reloadUI();
		}
	}
}
