package com.lorvitec.paymovie;

import com.lorvitec.core.activity.BaseFragment;

/**
 * Base of the HomeActivity tab fragments (and of the post pages inside the post tab). The home
 * tab bar is shared by all of them.
 */
public class BaseTabFragment extends BaseFragment {

    /**
     * The home tab bar; null until HomeActivity has set it up.
     */
    protected static TabBar tabBar;

    /**
     * Read by the subclasses' onOptionsItemSelected before they call super. Nothing sets it here:
     * a value recorded in onOptionsItemSelected would arrive too late (slips.md P1).
     */
    protected int menuItemID;

    public static void setTabBar(TabBar bar) {
        tabBar = bar;
    }

    /**
     * Shows the title in the host activity's action bar.
     */
    protected void setTitle(String title) {
        getActivity().setTitle(title);
    }
}
