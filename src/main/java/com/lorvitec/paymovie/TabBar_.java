/*
 * TabBar subclass that implements the HasViews hook. Its build factories construct the view and
 * call onFinishInflate themselves. onFinishInflate sends the view-changed notification only on its
 * first call, then delegates to TabBar.
 */
package com.lorvitec.paymovie;

import android.content.Context;
import android.util.AttributeSet;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TabBar_ extends TabBar implements HasViews {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TabBar_(Context context) {
        super(context);
        init_();
    }

    public TabBar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TabBar build(Context context) {
        TabBar_ instance = new TabBar_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second onFinishInflate call, such as one after build, from notifying
        // twice.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this view's notifier and immediately puts the previous one back, leaving the
        // global notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static TabBar build(Context context, AttributeSet attrs) {
        TabBar_ instance = new TabBar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

}
