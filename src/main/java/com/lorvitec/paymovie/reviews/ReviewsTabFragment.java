/*
 * Lists reviews of one mode in a pull-to-refresh ListView, with the data held in the
 * ReviewsDataManager singleton. reloadData asks APIManager.getReviews for a page, and its callback
 * stores the returned objects in the manager. reloadUI then hands the mode's reviewsIDs to the
 * adapter. The adapter maps each ID back to a ReviewsObject, binds it to a ReviewsRow, and asks
 * for the next page when a bound row is near the end. onCreateView builds the views and adapter
 * that reloadUI and the callbacks use, and it starts the first fetch.
 */
package com.lorvitec.paymovie.reviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.BaseTabFragment;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public class ReviewsTabFragment extends BaseTabFragment {
	ListView listView;
	PtrClassicFrameLayout pullToRefresh;
	NoDataView noDataView;

	/**
	 * Holds review IDs rather than objects, and each object is looked up in dataManager at bind
	 * time.
	 */
	ObjectAdapter<Integer> reviewsAdapter;
	/**
	 * This mode selects the ID list, fetch state and end flag used by every data call in this
	 * fragment.
	 */
	ReviewsDataManager.REVIEWS_MODE reviewsMode = ReviewsDataManager.REVIEWS_MODE.LATEST;
	ReviewsDataManager dataManager = ReviewsDataManager.get();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reviews_fragment, container,
				false);

		noDataView = (NoDataView) view.findViewById(R.id.noDataView);
		noDataView.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.listView);
		pullToRefresh = (PtrClassicFrameLayout) view
				.findViewById(R.id.pullToRefresh);
		pullToRefresh.setLastUpdateTimeRelateObject(getActivity());
		// Pulling down starts a refresh that replaces the list with the first page, and hides the
		// empty view while it loads.
		pullToRefresh.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				noDataView.setVisibility(View.GONE);
				reloadData(true);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});

		reviewsAdapter = new ObjectAdapter<Integer>(getActivity()) {
			@Override
			public View getView(int position, View rowView, ViewGroup parent) {
				// A recycled ReviewsRow is reused; any other view is replaced by a new row.
				if (rowView == null || !(rowView instanceof ReviewsRow)) {
					rowView = new ReviewsRow(getActivity());
				}

				// load the next page when close to the end of the list
				if (!dataManager.noMoreReviews(reviewsMode)
						&& (getCount() - position) < ReviewsDataManager.LOAD_MORE_TEMP) {
					// This runs on every bind, so each row bound within LOAD_MORE_TEMP of the end,
					// while more pages remain, calls for another page.
					reloadData(false);
				}

				ReviewsRow reviewsRow = (ReviewsRow) rowView;
				reviewsRow.setReviewsViewListener(reviewsRowListener);
				// The object is final so that the click listener below can read its reviewsID and
				// open the detail screen with CLEAR_TOP.
				final ReviewsObject reviewsObject = dataManager
						.getReviewsObject(getItem(position));
				reviewsRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent().setClass(getActivity(),
								ReviewsDetailActivity.class);
						intent.putExtra("reviewsID", reviewsObject.reviewsID);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				reviewsRow.reloadUI(reviewsObject);

				return rowView;
			}

		};
		listView.setAdapter(reviewsAdapter);

		// The first load is a refresh, so its result replaces whatever IDs the manager already
		// held for this mode.
		reloadData(true);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void reloadUI() {
		// A hidden tab skips the redraw, and onHiddenChanged redraws it once it is shown again.
		if (isHidden()) {
			return;
		}

		reviewsAdapter.setData(reviewsMode.reviewsIDs);

		// The empty view is shown first and hidden again when the adapter has rows. An empty list
		// shows a progress bar while a fetch is in flight, and otherwise shows text.
		noDataView.setVisibility(View.VISIBLE);

		if (reviewsAdapter.isEmpty()) {
			if (dataManager.isFetching(reviewsMode)) {
				noDataView.showProgressBar();
			} else {
				noDataView.showText();
			}
		} else {
			noDataView.setVisibility(View.GONE);
		}
	}

	/**
	 * refresh true replaces the mode's list with the first page; false appends the next page.
	 */
	public void reloadData(final boolean refresh) {
		APIManager
				.getReviews(reviewsMode, refresh,
						new Callback<ArrayList<ReviewsObject>>() {

							@Override
							public void execute(
									ArrayList<ReviewsObject> reviewsObjects) {
								// Called on every response, including failures and load-more
								// pages, so the pull header always stops.
								pullToRefresh.refreshComplete();
								// A failed request keeps the list and its paging as they were, so
								// a later scroll near the end asks for the page again. Only a
								// failed refresh redraws (an empty list then shows text), as a
								// redraw near the end would ask again at once.
								if (reviewsObjects == null) {
									FaceToast
											.showNetworkUnstableToast(getActivity());
									if (refresh) {
										reloadUI();
									}
									return;
								}

								// The old IDs are cleared only after a successful response, so a
								// failed refresh keeps the rows already shown.
								if (refresh) {
									ReviewsDataManager.get()
											.getReviewsIDs(reviewsMode)
											.clear();
								}

								// Each review is added in the order the server returned it.
								for (ReviewsObject reviewsObject : reviewsObjects) {
									ReviewsDataManager.get().addReviews(
											reviewsObject, reviewsMode, false);
								}

								// A page of fewer than 10 reviews triggers setNoMoreReviews for
								// this mode.
								if (reviewsObjects.size() < ReviewsDataManager.LOAD_COUNT) {
									// getView checks noMoreReviews for this mode before it asks
									// for another page.
									ReviewsDataManager.get().setNoMoreReviews(
											reviewsMode);
								}

								reloadUI();
							}
						}).silence().run(getActivity());
	}

	/**
	 * Given to every row; it opens the detail screen for the clicked review's ID.
	 */
	ReviewsViewListener reviewsRowListener = new ReviewsViewListener() {
		@Override
		public void onReviewsCommentClick(Context context, int reviewsID) {
			Intent intent = new Intent().setClass(context,
					ReviewsDetailActivity.class);
			intent.putExtra("reviewsID", reviewsID);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			reloadUI();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws lists changed elsewhere meanwhile (e.g. a review deleted in its detail screen).
		reloadUI();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home_menu, menu);
		setTitle(getString(R.string.tab_reviews));
		// Item 0 becomes the add button, which opens the publish screen, and item 1 is hidden on
		// this tab.
		menu.getItem(0).setIcon(R.drawable.navbar_icon_add).setVisible(true);
		menu.getItem(1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_item0) {
			// A user who has not finished logging in gets the event consumed without the publish
			// screen opening.
			if (!SelfUser.get().checkLoginCompleted(getActivity())) {
				return true;
			}

			ReviewsPublishActivity_.intent(this).startForResult(1701);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any RESULT_OK result reloads the first page.
		if (resultCode == Activity.RESULT_OK) {
			reloadData(true);
		}
	}
}
