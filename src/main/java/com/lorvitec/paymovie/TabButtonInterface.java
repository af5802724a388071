package com.lorvitec.paymovie;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.core.tool.Callback;

/**
 * A button held by TabBar. The chained setters return the button itself; the implementations
 * narrow the return type to their own class.
 */
public interface TabButtonInterface {

    /**
     * Set by TabBar.addTab to the insertion index.
     */
    TabButtonInterface ID(int id);

    int getID();

    TabButtonInterface setStyle(TabBar.TabButtonStyle style);

    TextView getTextView();

    ImageView getImageView();

    /**
     * The callback gets this button on every tap.
     */
    void setListener(Callback<TabButtonInterface> listener);

    void onSelect();

    void offSelect();

    /**
     * False keeps a tap from selecting the tab.
     */
    boolean clickable();

    TabButtonInterface setBadge(int badgeNumber);

    TabButtonInterface setBadge(String badgeString);
}
