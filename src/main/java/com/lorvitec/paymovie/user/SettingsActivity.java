/*
 * Builds the settings screen from fixed rows for change password, report and logout, plus one row
 * per titled UserDataManager.SOCIAL_MODE generated in onCreate. Each row starts its own screen,
 * except logout, which resets the signed-in user and every data manager in place and closes the
 * screen.
 */
package com.lorvitec.paymovie.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.ReportActivity;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.register.ChangePasswordActivity;
import com.lorvitec.paymovie.reviews.ReviewsDataManager;
import com.lorvitec.paymovie.wish.WishDataManager;

/**
 * Settings, opened from the ADMIN tab: change password, the social lists, a suggestion or bug
 * report, and log out.
 */
public class SettingsActivity extends BaseActivity {

    private TextView changePasswordTextView;
    private LinearLayout socialLayout;
    private TextView reportTextView;
    private TextView logoutTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle(getString(R.string.settingsVC_title));

        // These lookups need setContentView to have run first, or they return null.
        changePasswordTextView = (TextView) findViewById(R.id.settingsChangePasswordTextView);
        socialLayout = (LinearLayout) findViewById(R.id.settingsSocialLayout);
        reportTextView = (TextView) findViewById(R.id.settingsReportTextView);
        logoutTextView = (TextView) findViewById(R.id.settingsLogoutTextView);

        changePasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(getActivity(), ChangePasswordActivity.class));
            }
        });

        // One row per social list; NOT_INTEREST and UNBLOCK are actions without a list or title.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Iterating values() gives a newly added titled mode its row without further changes here.
        for (final UserDataManager.SOCIAL_MODE mode : UserDataManager.SOCIAL_MODE.values()) {
            if (mode.titleResName.isEmpty()) {
                continue;
            }
            // Uses the same settings_row layout as the point purchase screen, attached only by the
            // addView below.
            TextView row = (TextView) inflater.inflate(R.layout.settings_row, socialLayout, false);
            row.setText(mode.getTitle());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode travels as its ordinal under INTEREST_MODE, so reordering the enum
                    // constants changes the number sent for each mode.
                    startActivity(new Intent().setClass(getActivity(), UserSocialActivity.class)
                            .putExtra("INTEREST_MODE", mode.ordinal()));
                }
            });
            socialLayout.addView(row);
        }

        reportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report type is sent as an ordinal of REPORT_TYPE, so its constant order
                // matters the same way.
                startActivity(new Intent().setClass(getActivity(), ReportActivity.class)
                        .putExtra("type", ReportActivity.REPORT_TYPE.SUGGESTION_OR_BUG.ordinal())
                        .putExtra("typeID", 0));
            }
        });

        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    private void logout() {
        // SelfUser.clear sets userID to 0 and saves, so isLoginCompleted is false from here on and
        // the stored user is blank too.
        SelfUser.get().clear();
        // Each data manager singleton is emptied, so cached content from the old account is not
        // shown to the next login.
        PostDataManager.get().clear();
        ReviewsDataManager.get().clear();
        UserDataManager.get().clear();
        WishDataManager.get().clear();
        ChatDataManager.get().clear();
        // Only this screen closes; whatever screen is under it shows next.
        finish();
    }
}
