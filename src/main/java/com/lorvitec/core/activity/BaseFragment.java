/*
 * Base for fragments: it caches resources and a new handler in onCreate, takes a layout inflater
 * from the activity in onAttach, and turns on the options menu.
 */
package com.lorvitec.core.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

public class BaseFragment extends Fragment {
    protected Handler handler;
    protected LayoutInflater inflater;
    /**
     * Same value as Activity.RESULT_OK.
     */
    public static final int RESULT_OK = -1;
    Resources resources;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        handler = new Handler();

        // Without this call the fragment gets no menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(final Activity act) {
        super.onAttach(act);
        inflater = LayoutInflater.from(act);
    }

    public Fragment getFragment() {
        return this;
    }

    public void reloadUI() {
    }
}
