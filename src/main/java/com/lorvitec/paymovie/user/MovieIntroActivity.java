/*
 * Lets the signed-in user edit the three movie-intro answers. init fills the fields from SelfUser.
 * save packs the trimmed answers into one JSON text and sends it as the movieIntroString
 * parameter. Only when the server answers true does it write that text to SelfUser, store it and
 * close the screen.
 */
package com.lorvitec.paymovie.user;

import android.widget.EditText;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The movie-intro questionnaire: answers to Q1..Q3 are saved as the JSON text movieIntroString
 * ({"Q1":..,"Q2":..,"Q3":..}) on the server and in SelfUser; the INFO tab shows them.
 */
@EActivity(R.layout.movie_intro)
public class MovieIntroActivity extends BaseActivity {

    @ViewById(R.id.movieIntroA1EditText)
    EditText etA1;
    @ViewById(R.id.movieIntroA2EditText)
    EditText etA2;
    @ViewById(R.id.movieIntroA3EditText)
    EditText etA3;

    @AfterViews
    void init() {
        setTitle(getString(R.string.movieIntroVC_title));
        SelfUser user = SelfUser.get();
        etA1.setText(user.getMovieIntro(UserObject.Q1_KEY));
        etA2.setText(user.getMovieIntro(UserObject.Q2_KEY));
        etA3.setText(user.getMovieIntro(UserObject.Q3_KEY));
    }

    @Click(R.id.movieIntroSaveButton)
    void save() {
        // Offline, the save stops here with the network toast, before any JSON is built or any
        // request is sent.
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
            return;
        }
        // Final so the callback can store exactly the text that was sent.
        final String movieIntroString;
        try {
            movieIntroString = new JSONObject()
                    .put(UserObject.Q1_KEY, etA1.getText().toString().trim())
                    .put(UserObject.Q2_KEY, etA2.getText().toString().trim())
                    .put(UserObject.Q3_KEY, etA3.getText().toString().trim())
                    .toString();
        } catch (JSONException e) {
            // A JSON failure is only logged: no toast is shown and the screen stays open.
            Helper.logE(e);
            return;
        }
        APIManager.updateUserInfoAction(new JSONObject(), new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                // A null answer is treated like false, so SelfUser keeps its old answers and the
                // user can retry.
                if (data != null && data) {
                    SelfUser.get().movieIntroString = movieIntroString;
                    // getMovieIntro caches the parsed answers; drop them so the new text is read.
                    SelfUser.get().movieIntro = null;
                    // Runs after both assignments so the stored preference holds the new text.
                    SelfUser.get().saveSelfUser();
                    FaceToast.showCompleteToast(getActivity());
                    finish();
                } else {
                    FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                }
            }
        }).withParam("movieIntroString", movieIntroString).run(getActivity());
    }
}
