/*
 * Shows the logged-in user's profile tab: a board header above a grid whose content switches among
 * an info row, an album photo grid, a post grid and a review list. The board's callback passes the
 * chosen mode to setData, which takes the matching list from SelfUser, sets the column count and
 * rebinds the adapter, whose getView builds the cell for that mode. reloadData sends two silent
 * API requests whose callbacks call reloadUI, which ends the pull-to-refresh, redraws the board
 * and re-runs setData with the current mode. Resume, unhide, pull-down and the new-comment
 * broadcast all trigger that reload.
 */
package com.lorvitec.paymovie.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.tool.PhotoHelper;
import com.lorvitec.core.view.EmptyView;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.core.view.SquareImageView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.BaseTabFragment;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.post.PostObject;
import com.lorvitec.paymovie.reviews.ReviewsDataManager;
import com.lorvitec.paymovie.reviews.ReviewsDetailActivity;
import com.lorvitec.paymovie.reviews.ReviewsObject;
import com.lorvitec.paymovie.reviews.ReviewsRow;
import com.lorvitec.paymovie.user.UserBoardView.INFO_LAYOUT;
import com.lorvitec.view.HeaderGridView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public class UserTabFragment extends BaseTabFragment
{
	PtrClassicFrameLayout pullToRefresh;
	HeaderGridView listView;
	UserBoardView userBoardView;
	/**
	 * Current mode, read by getView for every cell and reapplied by reloadUI after each server
	 * response.
	 */
	INFO_LAYOUT layout = INFO_LAYOUT.INFO;
	ObjectAdapter<String> adapter;
	/**
	 * Items for the current mode: photo addresses for PHOTO, post or review ids as strings for
	 * POST and REVIEWS, null for INFO; click handlers index into it by row position.
	 */
	ArrayList<String> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.admin_fragment, container, false);
		pullToRefresh = (PtrClassicFrameLayout)view.findViewById(R.id.pullToRefresh);
		listView = (HeaderGridView)view.findViewById(R.id.listView);
		
		pullToRefresh.disableWhenHorizontalMove(true);
		pullToRefresh.setLastUpdateTimeRelateObject(getActivity());
		pullToRefresh.setPtrHandler(new PtrHandler()
		{
			@Override
			public void onRefreshBegin(PtrFrameLayout frame)
			{
				reloadData();
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
			{
				// A pull starts a refresh only when the library's default check finds the content
				// scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		
		adapter = new ObjectAdapter<String>(getActivity())
		{
			@Override
			public int getCount() 
			{
				// Always show one row so the info view or the empty placeholder is visible
				int count = 1;
				// INFO leaves data null, so the count stays 1 for the single info row; a
				// three-photo album gives 3.
				if(data != null && !data.isEmpty())
				{
					count = super.getCount();
				}
				return count;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				// In a list mode with no items, the one forced row becomes the no-data view; INFO
				// is excluded because it always shows its info row.
				if(layout != INFO_LAYOUT.INFO && data.isEmpty())
				{
					Helper.logD("show no data");
					// convertView is reused only when it is the same class, since cells of
					// different modes pass through the same recycler.
					NoDataView noDataView = convertView != null && convertView instanceof NoDataView ?
							(NoDataView)convertView : new NoDataView(getActivity());
					noDataView.showText();
					return noDataView;
				}
				
				switch (layout)
				{
				case INFO:
					UserInfoView userInfoView = convertView != null && convertView instanceof UserInfoView ?
							(UserInfoView)convertView : new UserInfoView(getActivity());
					userInfoView.reloadUI(SelfUser.get());
					userInfoView.setEnabled(false);
					return userInfoView;
				
				case PHOTO:
					SquareImageView iv = convertView != null && convertView instanceof SquareImageView ?
							(SquareImageView)convertView : new SquareImageView(getActivity());
	 				// One-pixel padding leaves thin gaps between tiles in the three-column grid.
	 				iv.setPadding(1, 1, 1, 1);
	 				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	 				iv.loadImage(getItem(position));
					iv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Opens the full-size viewer on the whole album, starting at the
							// tapped photo.
							PhotoHelper.goFullImageActivity(getActivity(), list, position);
						}
					});
					return iv;

				case POST:
					iv = convertView != null && convertView instanceof SquareImageView ?
							(SquareImageView)convertView : new SquareImageView(getActivity());
	 				iv.setPadding(1, 1, 1, 1);
	 				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	 				// Ids are kept as strings; a non-numeric one is logged and looked up as id 0.
	 				int id = 0;
                    try
                    {
                    	id = Integer.valueOf(getItem(position));
                    }
                    catch (NumberFormatException ex)
                    {
                    	Helper.logE(ex);
                    }
	 				// Only the id comes from the list; the post itself is taken from
	 				// PostDataManager's cache.
	 				PostObject postObject = PostDataManager.get().getPostObject(id);
	 				// With no cached post, the tile shows no image and takes no click, as a new one.
	 				if (postObject != null)
	 				{
	 					iv.loadImage(postObject.picture);
	 					iv.setOnClickListener(new View.OnClickListener()
	 					{
	 						@Override
	 						public void onClick(View v)
	 						{
	 							// The diary is opened by the tile's position in the list, not by
	 							// the post id.
	 							startActivity(new Intent().setClass(getActivity(), UserDiaryActivity.class)
	 									.putExtra("userID", SelfUser.get().userID)
	 									.putExtra("index", position));
	 						}
	 					});
	 				}
	 				else
	 				{
	 					// A recycled tile may still hold an earlier post's picture and click
	 					// handler, so tag, image and listener are all cleared.
	 					iv.setTag(null);
	 					iv.clearImage();
	 					iv.setOnClickListener(null);
	 				}
	 				return iv;
	 				
				case REVIEWS:
					ReviewsRow reviewsRow = convertView != null && convertView instanceof ReviewsRow ?
							(ReviewsRow)convertView : new ReviewsRow(getActivity());
					id = 0;
                    try
                    {
                    	id = Integer.valueOf(getItem(position));
                    }
                    catch (NumberFormatException ex)
                    {
                    	Helper.logE(ex);
                    }
                    // Unlike POST, the row is reloaded even when the lookup finds no review and
                    // returns null.
                    ReviewsObject reviewsObject = ReviewsDataManager.get().getReviewsObject(id);
                    reviewsRow.reloadUI(reviewsObject);
					reviewsRow.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The id is read from list again at tap time, not from the value bound
							// above.
							startActivity(new Intent().setClass(getActivity(), ReviewsDetailActivity.class)
									.putExtra("reviewsID", Integer.valueOf(list.get(position))));
						}
					});
					return reviewsRow;
					
				default:
					break;
				}
				// Reached only for a mode with no case above; a blank view fills the row.
				return new EmptyView(getActivity());
			}
		};
		
		userBoardView = UserBoardView_.build(getActivity());
		// Each mode picked on the board header rebinds the grid through setData.
		userBoardView.setListener(new Callback<UserBoardView.INFO_LAYOUT>()
		{
			@Override
			public void execute(INFO_LAYOUT data)
			{
				setData(data);
			}
		});
		
		// The header is added as non-selectable with no extra data and scrolls with the grid.
		listView.addHeaderView(userBoardView, null, false);
		listView.setNumColumns(1);
		listView.setAdapter(adapter);
		// The INFO mode is bound before any response arrives; a reload is only requested once
		// login is complete, because reloadData reads SelfUser's userID.
		setData(layout);
		if (SelfUser.get().isLoginCompleted())
		{
			reloadData();
		}
		
		return view;
	}
	
	protected void setData(INFO_LAYOUT data)
	{
		switch (data)
		{
		case INFO:
			list = null;
			break;
			
		case PHOTO:
			list = SelfUser.get().getAlbumPhotos();
			listView.setNumColumns(3);
			break;
			
		case POST:
			list = SelfUser.get().getPostIDs();
			listView.setNumColumns(3);
			break;
			
		case REVIEWS:
			list = SelfUser.get().getReviewsIDs();
			listView.setNumColumns(1);
			break;

		default:
			break;
		}
		// An empty list always gets one column, so the single no-data row spans the full width,
		// e.g. a user with no posts sees one wide placeholder, not one third-width tile.
		if(list == null || list.isEmpty())
			listView.setNumColumns(1);
		
		// The mode is stored before the adapter is notified, so getView builds cells for the new
		// mode.
		layout = data;
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}
	
    @Override
    public void onHiddenChanged(boolean hidden)
    {
    	super.onHiddenChanged(hidden);
		// Reloads only when the tab becomes visible; reloadUI itself skips work while hidden.
		if(!hidden)
		{
			reloadData();
			reloadUI();
		}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
		// Registered here and unregistered in onPause, so new-comment broadcasts are handled only
		// while the fragment is resumed; the two calls must stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				newCommentsBroadcastReceiver, new IntentFilter("NEW_COMMENT_BROADCAST"));
		if (SelfUser.get().isLoginCompleted())
    	{
			reloadData();
			reloadUI();
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newCommentsBroadcastReceiver);
    }
	
	@Override
	public void reloadUI()
	{
		// Skipped while hidden; becoming visible calls reloadUI again, so no update is lost.
		if (SelfUser.get() != null && !isHidden())
		{
			// Whichever of the two reloadData responses arrives first ends the pull spinner.
			pullToRefresh.refreshComplete();
			userBoardView.reloadUI(SelfUser.get());
			setData(layout);
		}
	}
	
	private void reloadData()
	{
		// Both callbacks ignore the Boolean result, so the UI redraws after each response, success
		// or not, up to twice per reload.
		APIManager.getSelfUser(new Callback<Boolean>()
		{
			@Override
			public void execute(Boolean data)
			{
				reloadUI();
			}
		}).silence().run(getActivity());
		
		// userID is read from SelfUser when the request is built, after the first request has only
		// been started.
		APIManager.getUserDetail(SelfUser.get().userID, new Callback<Boolean>()
		{
			@Override
			public void execute(Boolean data)
			{
				reloadUI();
			}
		}).silence().run(getActivity());
	}
	
	private BroadcastReceiver newCommentsBroadcastReceiver = new BroadcastReceiver()
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Helper.logD("RECEIVE NEW REVIEWS COMMENT BROADCAST!");
            // A new comment can change review data, so both the data and the UI are refreshed.
            reloadData();
            reloadUI();
        }
    };

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Helper.logD("UserTabFragment onActivityResult");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.home_menu, menu);
		setTitle(getString(R.string.tab_admin));
		// The shared home menu is reused: its first item becomes the settings button handled
		// below, and its second item is hidden.
		menu.getItem(0).setIcon(R.drawable.icon_setting);
		menu.getItem(1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.action_item0)
		{
			Intent intent = new Intent();
			intent.setClass(getActivity(), SettingsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
