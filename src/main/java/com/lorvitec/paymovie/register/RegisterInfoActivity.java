/*
 * Collects the profile into the SelfUser singleton, which every handler writes and reloadUI
 * redraws from, so nothing is held in the views alone. Avatar picks go through PhotoHelper:
 * onActivityResult hands it the result, and its upload callback stores the returned file name as
 * the avatar. next validates, recomputes age and constellation only for a birthday picked here,
 * saves, then either opens RegisterPhoneActivity in register mode or, for an existing account,
 * sends the profile with updateUserInfoAction and closes on success.
 */
package com.lorvitec.paymovie.register;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserAvatarView;
import com.lorvitec.paymovie.user.UserObject;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * Registration step 1/3: screen name, gender, birthday and avatar, kept in SelfUser until
 * registerAction sends them. After a Facebook login the account already exists (SelfUser has a
 * userID), so the profile is sent with updateUserInfoAction and registration ends here.
 */
public class RegisterInfoActivity extends BaseActivity {

    private UserAvatarView avatarView;
    private EditText screenNameEditText;
    private TextView maleTextView;
    private TextView femaleTextView;
    private TextView birthdayTextView;
    private Button nextButton;

    PhotoHelper photoHelper;
    /**
     * Set once an upload completes and passed to avatarView.reloadUI together with the avatar
     * name.
     */
    boolean hasUploadPhoto;
    /**
     * True when started after a Facebook login, i.e. the account already exists.
     */
    boolean isFacebookUser;
    /**
     * A Facebook login leaves today's date as the birthday and the age from Facebook; the age is
     * recalculated only from a birthday entered here.
     */
    boolean birthdayPicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_info);

        // Decided once here; a non-zero userID means the account already exists.
        isFacebookUser = SelfUser.get().userID != 0;
        if (isFacebookUser) {
            setTitle(getString(R.string.registerInfoVC_title));
        } else {
            setTitle(getString(R.string.system_register) + " (1/3)");
        }

        avatarView = (UserAvatarView) findViewById(R.id.registerInfoAvatarView);
        screenNameEditText = (EditText) findViewById(R.id.registerInfoScreenNameEditText);
        maleTextView = (TextView) findViewById(R.id.registerInfoMaleTextView);
        femaleTextView = (TextView) findViewById(R.id.registerInfoFemaleTextView);
        birthdayTextView = (TextView) findViewById(R.id.registerInfoBirthdayTextView);
        nextButton = (Button) findViewById(R.id.registerInfoNextButton);

        screenNameEditText.setText(SelfUser.get().screenName);
        // The button reads "finish" for an existing account, since next then ends registration.
        nextButton.setText(getString(isFacebookUser ? R.string.finish : R.string.registerInfoVC_next));

        photoHelper = new PhotoHelper(this);
        // The avatar is saved into SelfUser as soon as the upload completes, not only when next
        // runs.
        photoHelper.setUploadCompleteCallback(new Callback<String>() {
            @Override
            public void execute(String pictureFileName) {
                Helper.logD("get avatar " + pictureFileName);
                hasUploadPhoto = true;
                SelfUser.get().avatar = pictureFileName;
                SelfUser.get().saveSelfUser();
                reloadUI();
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoHelper.showPickerOptions(getActivity());
            }
        });
        maleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gender taps write SelfUser directly; reloadUI then highlights the matching view
                // and greys the other.
                SelfUser.get().gender = UserObject.GENDER_MALE;
                reloadUI();
            }
        });
        femaleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfUser.get().gender = UserObject.GENDER_FEMALE;
                reloadUI();
            }
        });
        birthdayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBirthday();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A registration finished in a later step closes this screen too.
        if (!isFacebookUser && SelfUser.get().isLoginCompleted()) {
            finish();
            return;
        }
        reloadUI();
    }

    @Override
    public void reloadUI() {
        // Everything is read back from SelfUser, so values changed in another screen show on
        // resume.
        avatarView.reloadUI(SelfUser.get().avatar, hasUploadPhoto);
        genderViewSelect(maleTextView, SelfUser.get().gender == UserObject.GENDER_MALE);
        genderViewSelect(femaleTextView, SelfUser.get().gender == UserObject.GENDER_FEMALE);
        String birthday = SelfUser.get().birthday;
        // A null or empty birthday shows the placeholder text.
        if (birthday == null || birthday.isEmpty()) {
            birthdayTextView.setText(getString(R.string.registerInfoVC_birthday_placeholder));
        } else {
            birthdayTextView.setText(birthday);
        }
    }

    private void genderViewSelect(TextView v, boolean on) {
        if (on) {
            v.setTextColor(Helper.getColor(R.color.white));
            v.setBackgroundColor(Helper.getColor(R.color.orange));
        } else {
            v.setTextColor(Helper.getColor(R.color.black));
            v.setBackgroundColor(Helper.getColor(R.color.light_gray));
        }
    }

    private void pickBirthday() {
        Calendar calendar = Calendar.getInstance();
        // Without a stored birthday the picker opens at January 1 of the current year minus
        // MIN_AGE.
        int year = calendar.get(Calendar.YEAR) - UserObject.MIN_AGE;
        int month = 0;
        int day = 1;
        String birthday = SelfUser.get().birthday;
        // A stored "1990-05-17" opens the picker at 1990, month 4, day 17, because
        // DatePickerDialog months count from 0; a part that fails to parse leaves it and the later
        // parts at their defaults.
        if (birthday != null && birthday.split("-").length == 3) {
            try {
                String[] parts = birthday.split("-");
                year = Integer.parseInt(parts[0]);
                month = Integer.parseInt(parts[1]) - 1;
                day = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                Helper.logE(e);
            }
        }
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Locale.US keeps ASCII digits; (1990, 4, 17) is stored as "1990-05-17", the same
                // form pickBirthday parses.
                SelfUser.get().birthday = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                birthdayPicked = true;
                reloadUI();
            }
        }, year, month, day).show();
    }

    private void next() {
        String screenName = screenNameEditText.getText().toString().trim();
        String birthday = SelfUser.get().birthday;
        // A gender of 0 counts as not chosen; the screen name is trimmed before the empty check.
        if (screenName.isEmpty() || SelfUser.get().gender == 0 || birthday == null || birthday.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.can_not_be_empty));
            return;
        }
        SelfUser user = SelfUser.get();
        user.screenName = screenName;
        // Age and constellation are derived only from a birthday picked on this screen.
        if (birthdayPicked) {
            UserObject.calculateAge(user);
            UserObject.CONSTELLATION.calculateConstellation(user);
        }
        user.saveSelfUser();

        // New accounts send nothing here; RegisterPhoneActivity continues with SelfUser as saved
        // above.
        if (!isFacebookUser) {
            startActivity(new Intent().setClass(getActivity(), RegisterPhoneActivity.class)
                    .putExtra("type", RegisterPhoneActivity.TYPE_REGISTER));
            return;
        }

        // The network check applies only to the update path, since the new-account path makes no
        // request.
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
            return;
        }
        // Every parameter comes from SelfUser after the save above; a null or false result shows
        // the failure toast and keeps the screen open.
        APIManager.updateUserInfoAction(new JSONObject(), new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                if (data != null && data) {
                    SelfUser.get().saveSelfUser();
                    FaceToast.showCompleteToast(getActivity());
                    finish();
                } else {
                    FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                }
            }
        }).withParam("screenName", user.screenName)
                .withParam("gender", user.gender)
                .withParam("birthday", user.birthday)
                .withParam("age", user.age)
                .withParam("constellation", user.constellation)
                .withParam("avatar", user.avatar)
                .run(getActivity());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed picks are ignored; only RESULT_OK results reach PhotoHelper.
        if (resultCode == RESULT_OK) {
            photoHelper.handleOnPhotoPickerResult(requestCode, intent);
        }
    }
}
