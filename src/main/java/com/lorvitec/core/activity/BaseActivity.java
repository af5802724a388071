/*
 * Common base for the app's screens. On creation it locks non-tablet devices to portrait and keeps
 * the support action bar in actionBar, with home-as-up on and an empty title. Subclasses build on
 * the protected handler and actionBar fields and may override the empty reloadUI and reloadData
 * hooks.
 */
package com.lorvitec.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.lorvitec.core.Helper;

public class BaseActivity extends AppCompatActivity {

    protected Handler handler = new Handler();
    protected ActionBar actionBar;
    protected InputMethodManager inputMethodManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Helper.getInstance(this);
        if(!Helper.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Subclasses such as the picker and the editor use actionBar after super.onCreate, so this
        // assignment must come before their code.
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
    }

    /**
     * Writes to the action bar, so this needs onCreate to have run first.
     */
    protected void setTitle(final String title) {
        actionBar.setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void reloadUI() {
    }

    public void reloadData() {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, a cancel included, is logged with its request code.
        // Nothing else is done here.
        if (resultCode != RESULT_OK) {
            Helper.logE("result failed at requestCode " + requestCode);
        }
    }

    /**
     * Returns this, so inner classes such as adapters can reach the activity.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Home acts as back and returns false. Every other item returns super's answer, so an item
     * this class does not handle goes on to the fragments' onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ready = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ready = false;
        }
        return ready;
    }
}
