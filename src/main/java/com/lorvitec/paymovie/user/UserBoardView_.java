/*
 * Extends UserBoardView so the user_board layout is inflated into the view itself, its child views
 * are bound to the parent's fields, and three click handlers are attached. Each constructor
 * registers the instance with its own OnViewChangedNotifier. onFinishInflate then inflates the
 * layout once and fires that notifier, which calls back into onViewChanged to look up the views,
 * wire clicks and finally call init(). The build factories construct the view and call
 * onFinishInflate themselves, so a view created in code is filled in the same way as one inflated
 * from XML.
 */
package com.lorvitec.paymovie.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.paymovie.FeaturedImageView;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TabBar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserBoardView_
    extends UserBoardView
    implements HasViews, OnViewChangedListener
{

    /**
     * onFinishInflate can be reached from the build factories and from the framework after XML
     * inflation; this flag keeps the layout from being inflated into the view a second time.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public UserBoardView_(Context context) {
        super(context);
        init_();
    }

    public UserBoardView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public UserBoardView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * A view created in code never gets onFinishInflate from an inflater, so the factory calls it
     * to inflate and bind everything before returning.
     */
    public static UserBoardView build(Context context) {
        UserBoardView_ instance = new UserBoardView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root attaches the layout's children directly to this view, which
            // is where the lookups in onViewChanged search.
            inflate(getContext(), R.layout.user_board, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs after the fields are bound and init() has run, so its code can
        // use them.
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes through a static current notifier, so the instance's own notifier is
        // swapped in, this view is registered on it, and the previous notifier is put back so
        // other registrations are not disturbed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static UserBoardView build(Context context, AttributeSet attrs) {
        UserBoardView_ instance = new UserBoardView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static UserBoardView build(Context context, AttributeSet attrs, int defStyle) {
        UserBoardView_ instance = new UserBoardView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null if the layout lacks that id; the field is then left null, while
        // the click wiring below skips missing views.
        pictureImageView = ((UserAvatarView) hasViews.findViewById(R.id.userBoardAvatarImageView));
        btnEdit = ((ImageView) hasViews.findViewById(R.id.userBoardEdit));
        btnPoint = ((Button) hasViews.findViewById(R.id.userBoardPoint));
        imageView = ((FeaturedImageView) hasViews.findViewById(R.id.userBoardImageView));
        tabBar = ((TabBar) hasViews.findViewById(R.id.tabBar));
        screenName = ((TextView) hasViews.findViewById(R.id.userBoardScreenName));
        tvInfo = ((TextView) hasViews.findViewById(R.id.userBoardInfoTextView));
        btnFacebook = ((Button) hasViews.findViewById(R.id.userBoardFacebook));
        // The point button is looked up again here so its click can call buyPoint.
        View view = hasViews.findViewById(R.id.userBoardPoint);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    buyPoint();
                }

            }
            );
        }
        View view_ = hasViews.findViewById(R.id.userBoardEdit);
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    option();
                }

            }
            );
        }
        View view__ = hasViews.findViewById(R.id.userBoardFacebook);
        if (view__!= null) {
            view__.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    linkToFacebook();
                }

            }
            );
        }
        // init runs last, once every field and listener is in place.
        init();
    }

}
