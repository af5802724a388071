/*
 * Wraps ViewPager so that both touch entry points check one flag. While the flag is false, the
 * pager neither takes a gesture from its child nor acts on one itself.
 */
package com.lorvitec.core.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, so a zoomed page can take horizontal drags.
 */
public class MyViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the event with the child view, so the child's own drag handling
        // runs instead.
        if (!pagingEnabled)
            return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pagingEnabled)
            return false;
        return super.onTouchEvent(event);
    }
}
