/*
 * Main screen holding five tab fragments from the layout, of which only the one at currentTabID is
 * shown. TabBar callbacks update currentTabID and call reloadFragment. Launch extras can name a
 * starting tab or a push to open. It sets the Helper.isAppAlive and isHomeShowing flags, and
 * GcmIntentService checks isAppAlive before showing toasts. On resume it moves a logged-out user
 * off tabs that need login and runs a one-time first-login flow. Back must be pressed twice to
 * exit.
 */
package com.lorvitec.paymovie;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.chat.ChatActivity;
import com.lorvitec.paymovie.post.PostPublishActivity;
import com.lorvitec.paymovie.post.PostPublishActivity_;
import com.lorvitec.paymovie.user.MovieIntroActivity_;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserObject;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity {

    /**
     * Window in milliseconds, compared against System.currentTimeMillis in onBackPressed.
     */
    public static final int DOUBLE_CLICK_TIME = 1500;
    /**
     * DATE has ordinal 2, which is the third tab (the wish fragment titled tab_home).
     */
    public static final HOME_TAB DEFAULT_CURRENT_TAB = HOME_TAB.DATE;

    FragmentManager fragmentManager = null;
    /**
     * List index equals tab index and HOME_TAB ordinal; reloadFragment and initTabBar depend on
     * this order.
     */
    ArrayList<BaseTabFragment> fragments = new ArrayList<>();

    int currentTabID = 2;
    /**
     * A value of 0 means no tab was requested, so a request for tab 0 also falls back to the saved
     * tab.
     */
    int extraTab = 0;
    int lastTabID = 0;

    TabBar tabBar;

    RelativeLayout rootView;

    /**
     * Ordinals match the order of the tabs added in initTabBar and the fragment list.
     */
    public static enum HOME_TAB {
        POST, REVIEWS, DATE, MESSAGE, ADMIN
    }

    /**
     * Starts at 0, so the first back press is always far outside the window and only shows the
     * hint toast.
     */
    public long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets may rotate.
        if (!Helper.isTablet())
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        fragmentManager = getFragmentManager();
        setContentView(R.layout.home);

        lastTabID = currentTabID;
        // Added in tab order: post, reviews, wish, chat, admin.
        fragments.add((BaseTabFragment) fragmentManager.findFragmentById(R.id.postFragment));
        fragments.add((BaseTabFragment) fragmentManager.findFragmentById(R.id.reviewsFragment));
        fragments.add((BaseTabFragment) fragmentManager.findFragmentById(R.id.wishFragment));
        fragments.add((BaseTabFragment) fragmentManager.findFragmentById(R.id.chatFragment));
        fragments.add((BaseTabFragment) fragmentManager.findFragmentById(R.id.adminFragment));

        // Extras are read first so that the requested tab is applied by initTabBar
        Bundle extras = getIntent().getExtras();
        String pushType = "";
        int targetID = 0;


        if (extras != null) {
            pushType = extras.getString(GcmIntentService.PUSH_TYPE_NAME, "");
            targetID = extras.getInt(GcmIntentService.PUSH_TARGET_ID, 0);
            extraTab = extras.getInt("tab", 0);
        }

        tabBar = (TabBar) findViewById(R.id.tabBar);
        initTabBar();
        BaseTabFragment.setTabBar(tabBar);

        // Registers for cloud messaging each time the activity is created.
        GcmHelper.registGcm(this);

        // Stays true until onDestroy, and GcmIntentService shows toasts only while it is true.
        Helper.isAppAlive = true;
        // An empty push type means the activity was not opened from a push.
        if (!pushType.equals(""))
            onNotificationOpen(pushType, targetID);

    }

    /**
     * Adds the five tabs in fragment order; the message and admin tabs are marked needLogin, which
     * onResume checks.
     */
    void initTabBar() {
        tabBar.addTab(TabMainButton_.build(getActivity()).title(Helper.getString(R.string.tab_post)).res(R.drawable.tab_post).resOn(R.drawable.tab_post_on))
                .addTab(TabMainButton_.build(getActivity()).title(Helper.getString(R.string.tab_reviews)).res(R.drawable.tab_reviews).resOn(R.drawable.tab_reviews_on))
                .addTab(TabMainButton_.build(getActivity()).title(Helper.getString(R.string.tab_home)).res(R.drawable.tab_group).resOn(R.drawable.tab_group_on))
                .addTab(TabMainButton_.build(getActivity()).title(Helper.getString(R.string.tab_message)).res(R.drawable.tab_notification).resOn(R.drawable.tab_notification_on).needLogin())
                .addTab(TabMainButton_.build(getActivity()).title(Helper.getString(R.string.tab_admin)).res(R.drawable.tab_admin).resOn(R.drawable.tab_admin_on).needLogin())
                .setListener(new TabBar.TabBarListener() {
                    @Override
                    public void onTabChange(int id, int oldID) {
                        // Records the previous and new tab and then swaps the visible fragment.
                        lastTabID = oldID;
                        currentTabID = id;
                        reloadFragment();
                    }

                    @Override
                    public void onBadgeChange(TabButtonInterface button, int count) {
                        button.setBadge(count);
                    }
                }).setStyle(new TabBar.TabButtonStyle() {
                    @Override
                    public void onSelect(int id, TabButtonInterface button) {
                        button.getTextView().setTextColor(Helper.getColor(R.color.orange));
                    }

                    @Override
                    public void offSelect(int id, TabButtonInterface button) {
                        button.getTextView().setTextColor(Helper.getColor(R.color.text_light));
                    }
                });
        // Without a requested tab, the tab saved under the HOME_TAB key is restored, with DATE's
        // ordinal passed as the default.
        tabBar.saveWith("HOME_TAB");

        // The requested tab is used once and then cleared, so it is not applied again later.
        if (extraTab != 0) {
            currentTabID = extraTab;
            extraTab = 0;
        } else {
            currentTabID = tabBar.getLastTabID(DEFAULT_CURRENT_TAB.ordinal());
        }
        tabBar.setCurrentTabID(currentTabID);
        reloadFragment();
    }

    /**
     * Only MESSAGE pushes open a screen, a chat with targetID; every other type just leaves the
     * home screen showing.
     */
    private void onNotificationOpen(String pushType, int targetID) {
        GcmIntentService.GCM_PUSH_TYPE type = GcmIntentService.GCM_PUSH_TYPE.getType(pushType);
        if (type != null) {
            switch (type) {
                case MESSAGE:
                    startActivity(new Intent().setClass(getActivity(), ChatActivity.class).putExtra("userID", targetID));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadUI();
        // Logged out (at a start or after a logout), home shows no tab that needs login.
        if (!SelfUser.get().isLoginCompleted() && ((TabMainButton) tabBar.getChildAt(currentTabID)).needLogin) {
            // Falls back to the DATE tab, which is not marked needLogin.
            currentTabID = DEFAULT_CURRENT_TAB.ordinal();
            tabBar.setCurrentTabID(currentTabID);
            reloadFragment();
        }

        // True only between onResume and onPause.
        Helper.isHomeShowing = true;

        // The flag is cleared after the first logged-in resume whatever the gender, so the flow
        // runs only once. Female users get a toast, the intro screen and the publish screen.
        if (Helper.getPreferenceBoolean("FIRST_LOGIN", false) && SelfUser.get().isLoginCompleted()) {
            if (SelfUser.get().gender == UserObject.GENDER_FEMALE) {
                FaceToast.showCompleteToast(getActivity(), getString(R.string.say_hello));
                MovieIntroActivity_.intent(getActivity()).start();
                PostPublishActivity_.intent(getActivity()).startForResult(PostPublishActivity.PUBLISH_POST_REQUEST);
            }
            Helper.setPreference("FIRST_LOGIN", false);
        }

    }

    @Override
    protected void onPause() {
        Helper.isHomeShowing = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // After this, GcmIntentService no longer shows toasts for incoming pushes.
        Helper.isAppAlive = false;


        super.onDestroy();
    }

    /**
     * Shows the current tab's fragment and hides all the others in one transaction. If
     * currentTabID is outside 0 to 4, every fragment ends up hidden.
     */
    public void reloadFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == currentTabID)
                transaction.show(fragments.get(currentTabID));
            else
                transaction.hide(fragments.get(i));
        }
        transaction.commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves menu item handling to other handlers.
        return false;
    }

    @Override
    public void onBackPressed() {
        // For example, a press at 1000 ms and another at 2200 ms exits, while a second press at
        // 2600 ms only restarts the window.
        if (System.currentTimeMillis() - lastClickTime < DOUBLE_CLICK_TIME) {
            super.onBackPressed();
        } else {
            lastClickTime = System.currentTimeMillis();
            FaceToast.showNoticeToast(getActivity(), getString(R.string.double_click_to_quit));
        }
    }
}
