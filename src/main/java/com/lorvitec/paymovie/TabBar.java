package com.lorvitec.paymovie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;

import java.util.ArrayList;

/**
 * A row of equally wide tab buttons. A tab's ID is its insertion index. A tap selects the tab and
 * reports the change to the listener; setCurrentTabID selects without reporting. With saveWith the
 * current ID is kept in the preferences under the given key.
 */
public class TabBar extends LinearLayout {

    ArrayList<TabButtonInterface> tabs = new ArrayList<>();
    TabBarListener listener;
    TabButtonStyle style;
    /**
     * Preference key for the current ID; null keeps nothing.
     */
    String saveKey;
    int currentTabID = 0;

    public static interface TabBarListener {
        void onTabChange(int id, int oldID);

        void onBadgeChange(TabButtonInterface button, int count);
    }

    public static interface TabButtonStyle {
        void onSelect(int id, TabButtonInterface button);

        void offSelect(int id, TabButtonInterface button);
    }

    public TabBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds the button at the end and gives it the next ID. Nothing is selected here: the buttons
     * need their style first.
     */
    public TabBar addTab(TabButtonInterface tab) {
        tab.ID(tabs.size());
        if (style != null) {
            tab.setStyle(style);
        }
        tabs.add(tab);
        addView((View) tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.setListener(new Callback<TabButtonInterface>() {
            @Override
            public void execute(TabButtonInterface button) {
                onTabClick(button);
            }
        });
        return this;
    }

    public TabBar setListener(TabBarListener listener) {
        this.listener = listener;
        return this;
    }

    public TabBar setStyle(TabButtonStyle style) {
        this.style = style;
        for (TabButtonInterface tab : tabs) {
            tab.setStyle(style);
        }
        return this;
    }

    /**
     * Only records the key; the ID is written on each selection.
     */
    public TabBar saveWith(String key) {
        saveKey = key;
        return this;
    }

    /**
     * The ID saved under the saveWith key, or defaultID when none is saved or it names no tab.
     */
    public int getLastTabID(int defaultID) {
        if (saveKey == null) {
            return defaultID;
        }
        int id = Helper.getPreferenceInt(saveKey, defaultID);
        if (id < 0 || id >= tabs.size()) {
            return defaultID;
        }
        return id;
    }

    /**
     * Selects the tab without calling onTabChange.
     */
    public void setCurrentTabID(int id) {
        currentTabID = id;
        for (TabButtonInterface tab : tabs) {
            if (tab.getID() == id) {
                tab.onSelect();
            } else {
                tab.offSelect();
            }
        }
        if (saveKey != null) {
            Helper.setPreference(saveKey, id);
        }
    }

    public int getCurrentTabID() {
        return currentTabID;
    }

    /**
     * Shows count on the tab (0 hides the badge) and tells the listener.
     */
    public void setBadge(int tabID, int count) {
        for (TabButtonInterface tab : tabs) {
            if (tab.getID() == tabID) {
                tab.setBadge(count);
                if (listener != null) {
                    listener.onBadgeChange(tab, count);
                }
            }
        }
    }

    void onTabClick(TabButtonInterface tab) {
        // A tab that needs login starts the login flow from clickable() and stays unselected.
        if (!tab.clickable()) {
            return;
        }
        int oldID = currentTabID;
        if (tab.getID() == oldID) {
            return;
        }
        setCurrentTabID(tab.getID());
        Helper.logD("tab change " + oldID + " -> " + currentTabID);
        if (listener != null) {
            listener.onTabChange(currentTabID, oldID);
        }
    }
}
