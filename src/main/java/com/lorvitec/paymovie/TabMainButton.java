/*
 * Tab bar button with an icon, a title and a count badge, set up through chained setters after its
 * views are bound. onSelect and offSelect swap between the resOn and resOff icons, or hide the
 * icon when neither was set. They then pass the button to the shared TabBar.TabButtonStyle, so
 * setStyle must be called before either. clickable lets through tabs marked needLogin only when
 * the self user's login check passes.
 */
package com.lorvitec.paymovie;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.tool.Callback;
import com.lorvitec.paymovie.user.SelfUser;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("rawtypes")
@EViewGroup(R.layout.tab_main_button)
public class TabMainButton extends RelativeLayout implements TabButtonInterface {
	
	@ViewById
	public TextView tabTextView;
	@ViewById
	public ImageView tabImageView;
	@ViewById
	public TextView badge;
	
	TabBar.TabButtonStyle style;
	boolean needLogin = false;
	int ID = 0;
	int resOff = 0, resOn = 0;
	
	public TabMainButton(Context context) {
		super(context);
	}
	
	@AfterViews
	public void init() {
		setBadge(0);
	}

	public TabMainButton title(String title) {
		tabTextView.setText(title);
		return this;
	}
	
	/**
	 * Sets both states to the same icon; call resOn afterwards to give the selected state its own
	 * image.
	 */
	public TabMainButton res(int res) {
		tabImageView.setImageResource(res);
		resOff = res;
		resOn = res;
		return this;
	}
	
	public TabMainButton resOn(int res) {
		resOn = res;
		return this;
	}
	
	public TabMainButton ID(int id) {
		ID = id;
		return this;
	}
	
	public TabMainButton needLogin() {
		needLogin = true;
		return this;
	}
	
	public TabMainButton setStyle(TabBar.TabButtonStyle style) {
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
	
	@Override
	public ImageView getImageView() {
		return tabImageView;
	}
	
	@Override
	public void setListener(final Callback<TabButtonInterface> listener) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.execute(TabMainButton.this);
				}
			}
		});
	}
	
	@Override
	public void onSelect() {
		// Both zero means no icon was ever assigned, so the image view is hidden rather than given
		// resource 0.
		if(resOn == 0 && resOff == 0) {
			tabImageView.setVisibility(GONE);
		} else {
			tabImageView.setImageResource(resOn);
		}
		style.onSelect(ID, this);
	}
	
	@Override
	public void offSelect() {
		if(resOn == 0 && resOff == 0) {
			tabImageView.setVisibility(GONE);
		} else {
			tabImageView.setImageResource(resOff);
		}
		style.offSelect(ID, this);
	}
	
	@Override
	public boolean clickable() {
		// Tabs without needLogin always return true; the others defer to checkLoginCompleted with
		// this view's context.
		if(!needLogin || SelfUser.get().checkLoginCompleted(getContext())) {
			return true;
		}
		return false;
	}

	@Override
	public TabMainButton setBadge(int badgeNumber) {
		// Zero or negative counts hide the badge; a count of 3 shows "3".
		if(badgeNumber > 0) {
			badge.setVisibility(VISIBLE);
			badge.setText(String.valueOf(badgeNumber));
		} else {
			badge.setVisibility(GONE);
		}
		return this;
	}

	@Override
	public TabMainButton setBadge(String badgeString) {
		// An empty string hides the badge; any other string is shown as it is.
		if(!badgeString.isEmpty()) {
			badge.setVisibility(VISIBLE);
			badge.setText(badgeString);
		} else {
			badge.setVisibility(GONE);
		}
		return this;
	}
	
}
