package com.lorvitec.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;

/**
 * Placeholder for an empty list: a spinner while data loads, a "no data" text once it is known to
 * be empty. Both show calls also make the view visible.
 */
public class NoDataView extends FrameLayout {
    ProgressBar progressBar;
    TextView textView;

    public NoDataView(Context context) {
        super(context);
        init(context);
    }

    public NoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.core_no_data_view, this);
        progressBar = (ProgressBar) findViewById(R.id.noDataProgressBar);
        textView = (TextView) findViewById(R.id.noDataTextView);
        // Enough height to read as a row when used inside a list.
        setMinimumHeight(Helper.dpToPixel(120));
    }

    public void showProgressBar() {
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
    }

    public void showText() {
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
    }
}
