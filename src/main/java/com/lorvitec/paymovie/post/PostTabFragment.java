/*
 * Post tab holding a ViewPager with three PostPageFragment pages under a PagerSlidingTabStrip,
 * titled latest, weekly hot and interested. Each page receives its index as the "mode" argument.
 * The add menu item opens PostPublishActivity after a login check, and a RESULT_OK result switches
 * to the first page and reloads it.
 */
package com.lorvitec.paymovie.post;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.BaseTabFragment;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

public class PostTabFragment extends BaseTabFragment {

	private PagerSlidingTabStrip pagerSlidingTabStrip;
	private ViewPager viewPager;
	/**
	 * Tab titles, rebuilt on each onCreateView; the adapter reads both its length and its entries.
	 */
	private static String[] CONTENT;
	/**
	 * Page fragments whose list index equals their mode and matches the title order.
	 */
	private ArrayList<PostPageFragment> postFragments = new ArrayList<PostPageFragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		CONTENT = new String[] { getString(R.string.postVC_mode_latest), getString(R.string.postVC_mode_weekly_hot), getString(R.string.postVC_mode_interested) };

		View view = inflater.inflate(R.layout.post_view_pager, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.postViewPager);

		//初始化各分頁:最新、本週熱門、感興趣
		for (int i = 0; i < CONTENT.length; i++) {
			PostPageFragment f = new PostPageFragment();
			Bundle args = new Bundle();
			// Index i becomes the mode, so pages 0, 1 and 2 follow the order of CONTENT.
			args.putInt("mode", i);
			f.setArguments(args);
			postFragments.add(f);
		}
		// getItem hands back the prebuilt fragments rather than creating new ones.
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getFragmentManager()) {

			@Override
			public int getCount() {
				return CONTENT.length;
			}

			@Override
			public Fragment getItem(int position) {
				return postFragments.get(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return CONTENT[position];
			}
		};

		viewPager.setAdapter(adapter);

		pagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.postPagerTitle);
		pagerSlidingTabStrip.setTextColor(Helper.getColor(R.color.text_light));
		// Converts 14dp to pixels for the tab text size.
		pagerSlidingTabStrip.setTextSize(Helper.dpToPixel(14));

		pagerSlidingTabStrip.setViewPager(viewPager);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home_menu, menu);
		setTitle(getString(R.string.tab_post));
		// Shows the first item as the add icon and hides the second, so home_menu needs at least
		// two items.
		menu.getItem(0).setIcon(R.drawable.navbar_icon_add).setVisible(true);
		menu.getItem(1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_item0) {
			// Without a completed login the click is consumed and nothing opens.
			if (!SelfUser.get().checkLoginCompleted(getActivity())) {
				return true;
			}
			PostPublishActivity_.intent(this).startForResult(PostPublishActivity.PUBLISH_POST_REQUEST);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK is taken as a new post, since the request code is not checked.
		if (resultCode == Activity.RESULT_OK) {
			viewPager.setCurrentItem(0);
			// The first page is shown and reloaded so a new post can appear there.
			postFragments.get(0).reloadData(true);
		}
	}
}
