package com.lorvitec.paymovie;

import android.support.v7.app.AppCompatActivity;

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

    public static void setTabBar(TabBar bar) {
        tabBar = bar;
    }

    /**
     * Shows the title in the host activity's action bar.
     */
    protected void setTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }
}
