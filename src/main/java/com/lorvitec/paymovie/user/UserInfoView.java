/*
 * Inflates the user detail layout into this LinearLayout and fills its text views from a
 * UserObject. Every constructor runs init, which binds the views once, and reloadUI can then be
 * called any number of times to refresh them. Free-text fields fall back to a not-set string,
 * while smoke, salary and relationship text comes from the UserObject's enum lookups.
 */
package com.lorvitec.paymovie.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;

public class UserInfoView extends LinearLayout {
    /**
     * Filled from UserObject.getMovieIntro with the keys Q1_KEY to Q3_KEY, one view per key, plus
     * the about-me text.
     */
    TextView movieA1, movieA2, movieA3, aboutMe;

    TextView tvCounty;
    TextView tvJob;
    TextView tvRelationship;
    TextView tvSalary;
    TextView tvSmoke;

    public UserInfoView(Context context) {
        super(context);
        init();
    }

    public UserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflation must come before the findViewById calls below, because the views only exist as
        // children of this layout once it has run.
        inflater.inflate(R.layout.user_detail, this);

        movieA1 = (TextView) findViewById(R.id.userDetailIntroA1);
        movieA2 = (TextView) findViewById(R.id.userDetailIntroA2);
        movieA3 = (TextView) findViewById(R.id.userDetailIntroA3);
        aboutMe = (TextView) findViewById(R.id.userDetailAboutMe);

        tvCounty = (TextView) findViewById(R.id.userDetailLocationTextView);
        tvJob = (TextView) findViewById(R.id.userDetailJobTextView);
        tvRelationship = (TextView) findViewById(R.id.userDetailRelationshipTextView);
        tvSalary = (TextView) findViewById(R.id.userDetailSalaryTextView);
        tvSmoke = (TextView) findViewById(R.id.userDetailSmokeTextView);
    }

    public void reloadUI(UserObject userObject) {
        // A null user only logs, and every view keeps the text it last showed.
        if (userObject == null) {
            Helper.logE("userObject is null");
            return;
        }
        movieA1.setText(userObject.getMovieIntro(UserObject.Q1_KEY));
        movieA2.setText(userObject.getMovieIntro(UserObject.Q2_KEY));
        movieA3.setText(userObject.getMovieIntro(UserObject.Q3_KEY));
        aboutMe.setText(userObject.aboutMe);

        // Null and empty residence are treated alike and both show the not_set string; career
        // below follows the same rule.
        if(userObject.residence!=null && !userObject.residence.isEmpty())
            tvCounty.setText(userObject.residence);
        else
            tvCounty.setText(Helper.getString(R.string.not_set));
        if(userObject.career!=null&&!userObject.career.isEmpty())
            tvJob.setText(userObject.career);
        else
            tvJob.setText(Helper.getString(R.string.not_set));

        // Each getter maps a stored int to its enum's label, and NOT_SET (index 0) gives the
        // system no-value string rather than not_set.
        tvSmoke.setText(userObject.getSmokeString());
        tvSalary.setText(userObject.getSalaryString());
        tvRelationship.setText(userObject.getRelationshipString());
    }

}
