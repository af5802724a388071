package com.lorvitec.core.view;

import android.content.Context;
import android.view.View;

/**
 * Blank, zero-height list row for adapter positions that have nothing to draw, so getView never
 * returns null.
 */
public class EmptyView extends View {

    public EmptyView(Context context) {
        super(context);
    }
}
