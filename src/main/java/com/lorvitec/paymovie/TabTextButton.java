/*
 * Text-only tab button whose badge is an image that is shown or hidden, never a count. It
 * implements TabButtonInterface without an icon: res and resOn only return this, and getImageView
 * returns null. Selection changes are left entirely to the TabBar.TabButtonStyle given to
 * setStyle, which must be set before onSelect or offSelect. clickable always returns true.
 */
package com.lorvitec.paymovie;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.tool.Callback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("rawtypes")
@EViewGroup(R.layout.tab_text_button)
public class TabTextButton extends RelativeLayout implements TabButtonInterface {
	
	@ViewById
	public TextView tabTextView;
	@ViewById
	public ImageView badge;
	
	TabBar.TabButtonStyle style;
	public int ID = 0;
	
	public TabTextButton(Context context) {
		super(context);
	}

	@AfterViews
	public void init() {
		// Starts with the badge hidden once the annotated views are bound.
		setBadge(0);
	}
	
	public TabTextButton title(String title) {
		tabTextView.setText(title);
		return this;
	}
	
	@Deprecated
	public TabTextButton res(int res) {
		return this;
	}
	
	@Deprecated
	public TabTextButton resOn(int res) {
		return this;
	}
	
	public TabTextButton ID(int id) {
		ID = id;
		return this;
	}
	
	@Override
	public TabTextButton setBadge(int badgeNumber) {
		// Any positive count only shows the badge image; the number itself is not displayed.
		if(badgeNumber > 0) {
			badge.setVisibility(VISIBLE);
		} else {
			badge.setVisibility(GONE);
		}
		return this;
	}

	@Override
	public TabTextButton setBadge(String badgeString) {
		if(!badgeString.isEmpty()) {
			badge.setVisibility(VISIBLE);
		} else {
			badge.setVisibility(GONE);
		}
		return this;
	}
	
	public TabTextButton setStyle(TabBar.TabButtonStyle style) {
		this.style = style;
		return this;
	}
	
	@Override
	public int getID() {
		return ID;
	}
	
	@Override
	public TextView getTextView() {
		return tabTextView;
	}
	
	@Deprecated
	@Override
	public ImageView getImageView() {
		// Callers must handle null, since this button has no image view.
		return null;
	}
	
	@Override
	public void setListener(final Callback<TabButtonInterface> listener) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.execute(TabTextButton.this);
				}
			}
		});
	}
	
	@Override
	public void onSelect() {
		style.onSelect(ID, this);
	}
	
	@Override
	public void offSelect() {
		style.offSelect(ID, this);
	}
	
	@Override
	public boolean clickable() {
		// No login check, unlike TabMainButton.
		return true;
	}
	
}
