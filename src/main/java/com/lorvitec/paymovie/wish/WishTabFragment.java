/*
 * Shows the wish list as a pull-to-refresh list of wish IDs, with rows built from the shared
 * WishDataManager. Pulling down or a publish result fetches from the first page, while drawing a
 * row near the end fetches the next page. Each answer is merged into the manager before reloadUI
 * pins the user's own wish to the top and rebinds the adapter. When the user is logged in and
 * location is allowed, a one-time location fix is stored on SelfUser and sent to the server.
 * onResume asks for a fix again only if no coordinates are stored yet, and onPause stops location
 * updates.
 */
package com.lorvitec.paymovie.wish;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.LocationHelper;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.view.EmptyView;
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

/**
 * Passes itself to each row as its WishRow.ActivityHolder.
 */
public class WishTabFragment extends BaseTabFragment implements WishRow.ActivityHolder {


    /**
     * Shared singleton holding the loaded IDs, the wish objects and the paging flags noMore and
     * isFetching, all of which this fragment reads and writes.
     */
    WishDataManager wishManager = WishDataManager.get();

    TextView wishTextView;
    NoDataView noDataView;
    PtrClassicFrameLayout pullToRefresh;
    ListView listView;
    /**
     * Holds wish IDs rather than objects; getView resolves each ID through wishManager.
     */
    ObjectAdapter<Integer> listAdapter;
    long tempTime;
    LocationHelper locationHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wish_fragment, container, false);
        wishTextView = (TextView) view.findViewById(R.id.wishPublishTextView);
        noDataView = (NoDataView) view.findViewById(R.id.noDataView);
        noDataView.setVisibility(View.GONE);

        pullToRefresh = (PtrClassicFrameLayout) view.findViewById(R.id.pullToRefresh);

        listView = (ListView) view.findViewById(R.id.listView);

        pullToRefresh.setLastUpdateTimeRelateObject(getActivity());
        pullToRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                reloadData(true);
            }
        });

        listAdapter = new ObjectAdapter<Integer>(getActivity()) {

            @Override
            public View getView(int position, View rowView, ViewGroup parent) {
                try {
                    WishRow wishRow;
                    // A recycled view is reused only if it is a WishRow; an EmptyView left by a
                    // failed row is replaced by a fresh WishRow.
                    if (rowView == null || !rowView.getClass().equals(WishRow.class)) {
                        tempTime = System.currentTimeMillis();
                        wishRow = new WishRow(WishTabFragment.this.getActivity());
                    } else {
                        wishRow = (WishRow) rowView;
                    }

                    // load the next page when close to the end of the list
                    if (!wishManager.noMore && getCount() - position < WishDataManager.LOAD_MORE_TEMP) {
                        reloadData(false);
                    }

                    wishRow.setActivityHolder(WishTabFragment.this);
                    WishObject wishObject = wishManager.getWishObject(getItem(position));
                    // Both branches set a colour because rows are recycled; otherwise a beige row
                    // reused for another user's wish would stay beige.
                    if (wishObject.isMine()) {
                        wishRow.setBackgroundColor(Helper.getColor(R.color.beige));
                    } else {
                        wishRow.setBackgroundColor(Helper.getColor(R.color.transparent));
                    }
                    wishRow.reloadUI(wishObject);
                    return wishRow;
                } catch (Exception e) {
                    Helper.logE(e);
                }
                return new EmptyView(WishTabFragment.this.getActivity());
            }
        };

        listView.setAdapter(listAdapter);

        locationHelper = new LocationHelper(getActivity());
        // Needs both a completed login and location permission; otherwise no fix is requested.
        if(SelfUser.get().isLoginCompleted() && locationHelper.isAllowLocate()){
            locationHelper.locateOnce(new LocationHelper.LocationUpdateListener() {
                @Override
                public void onUpdateLocation() {
                    Location location = locationHelper.getLastKnownLocation();
                    SelfUser.get().latitude = location.getLatitude();
                    SelfUser.get().longitude = location.getLongitude();
                    SelfUser.get().saveSelfUser();
                    // The new coordinates go out with a null callback, so the result is not
                    // handled here.
                    APIManager.updateUserInfoAction(null).withParam("latitude",SelfUser.get().latitude).withParam("longitude",SelfUser.get().longitude).silence().run(getActivity());
                }
            });

        }

        reloadData(true);
        reloadUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locates only when both coordinates are exactly 0, meaning none has been stored; for
        // example, 0/0 triggers a fix, while 31.2/0 does not.
        if(SelfUser.get().isLoginCompleted() && locationHelper.isAllowLocate() && SelfUser.get().latitude == 0 && SelfUser.get().longitude == 0){
            locationHelper.locateOnce(new LocationHelper.LocationUpdateListener() {
                @Override
                public void onUpdateLocation() {
                    Location location = locationHelper.getLastKnownLocation();
                    SelfUser.get().latitude = location.getLatitude();
                    SelfUser.get().longitude = location.getLongitude();
                    SelfUser.get().saveSelfUser();
                    APIManager.updateUserInfoAction(null).withParam("latitude",SelfUser.get().latitude).withParam("longitude",SelfUser.get().longitude).silence().run(getActivity());
                }
            });

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // reloadUI does nothing while the fragment is hidden, so the list is redrawn when it
        // becomes visible.
        if (!hidden) {
            reloadUI();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void reloadData() {
        reloadData(true);
    }

    public void reloadData(boolean refresh) {
        // A refresh keeps the IDs shown and noMore until its answer resets them
        // (APIManager.getWishes), so a failed one leaves the list as it was.
        APIManager.getWishes(refresh, new Callback<ArrayList<WishObject>>() {
            @Override
            public void execute(ArrayList<WishObject> data) {
                // Runs for every answer, including next-page answers and failures, so the pull
                // header never stays open.
                pullToRefresh.refreshComplete();
                if (data != null) {
                    for (WishObject wish : data) {
                        WishDataManager.get().addWish(wish);
                    }
                    // A page shorter than LOAD_COUNT is taken as the last one. With a page size
                    // of, say, 20, a page of 12 sets noMore, and getView stops asking for more.
                    if (data.size() < WishDataManager.LOAD_COUNT) {
                        wishManager.noMore = true;
                    }
                } else {
                    // A null result means the request failed. IDs already loaded are kept. A
                    // failed next page is not redrawn, as the redraw near the end would ask for it
                    // again at once; a failed refresh still redraws, so the header closes.
                    FaceToast.showNetworkUnstableToast(getActivity());
                    if (!refresh) {
                        return;
                    }
                }
                reloadUI();
            }
        }).silence().run(getActivity());
    }

    @Override
    public void reloadUI() {
        // The title, prompt and list are left untouched while the tab is hidden; onHiddenChanged
        // catches up later.
        if (!isHidden()) {
            //set title
            setTitle(getString(R.string.tab_home));

            if (SelfUser.get().isWishPublish) {
                wishTextView.setVisibility(View.GONE);
                // keep the user's own wish at the top of the list
                if (wishManager.wishIDs != null && !wishManager.wishIDs.isEmpty() &&
                        wishManager.wishIDs.get(0) != SelfUser.get().myWishID) {
                    // The ID is boxed so remove drops that value rather than the element at that
                    // index. For example, [5, 9, 3] with myWishID 3 becomes [3, 5, 9]; an ID not
                    // in the list is still inserted at the front.
                    wishManager.wishIDs.remove(new Integer(SelfUser.get().myWishID));
                    wishManager.wishIDs.add(0, new Integer(SelfUser.get().myWishID));
                }
            } else {
                wishTextView.setVisibility(View.VISIBLE);
                // The prompt opens the publish screen only after the login check passes; its
                // result comes back through onActivityResult with CHANGE_WISH_CODE.
                wishTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SelfUser.get().checkLoginCompleted(getActivity()))
                            WishPublishActivity_.intent(WishTabFragment.this).startForResult(WishPublishActivity.CHANGE_WISH_CODE);
                    }
                });
            }

            listAdapter.setData(wishManager.wishIDs);

            // With no rows, the no-data view shows a spinner while a fetch is in progress and text
            // otherwise.
            if (listAdapter.isEmpty()) {
                noDataView.setVisibility(View.VISIBLE);
                if (wishManager.isFetching) {
                    noDataView.showProgressBar();
                } else {
                    noDataView.showText();
                }
            } else {
                noDataView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled publish screen changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case WishPublishActivity.CHANGE_WISH_CODE:
                    // The UI is refreshed first so the publish prompt hides straight away. The
                    // list is then refetched from the first page. The editor added the wish to the
                    // adapter's own list, so the list is told before hiding the prompt lays it out.
                    listAdapter.notifyDataSetChanged();
                    reloadUI();
                    reloadData(true);
                    // Jumps to the top, where reloadUI keeps the user's own wish.
                    listView.setSelection(0);
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        // Stops any fix still in progress when the fragment pauses; onResume may ask for a new
        // one.
        locationHelper.stopUpdatingLocation();
        super.onPause();
    }
}
