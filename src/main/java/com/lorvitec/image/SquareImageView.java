package com.lorvitec.image;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Fresco LoadingImageView whose height always equals its width (album tiles). Fresco must be
 * initialised before one is created.
 */
public class SquareImageView extends LoadingImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
