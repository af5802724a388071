/*
 * Collects a new password twice and, once it passes the checks, sends it with the phone number
 * held in SelfUser to register a new account or reset an existing account's password. onCreate
 * reads the "type" extra, sets the title and wires the done button to setPassword, which runs the
 * checks and picks register or resetPassword. A true answer from either request leads to
 * loginCompleted; any other answer shows a failure toast and leaves the screen open.
 */
package com.lorvitec.paymovie.register;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;

/**
 * Registration step 3/3 ("type" register, also the default) or password recovery ("type"
 * recover): sets the password for SelfUser.phone, which RegisterPhoneActivity has verified.
 * Success completes the login.
 */
public class RegisterPasswordActivity extends BaseActivity {

    /**
     * Passwords shorter than this are refused, and the same number fills the notice text, so a
     * 5-character password shows the message with 6 in it.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Any value other than the recover string, including a missing extra, takes the register path.
     */
    String type = RegisterPhoneActivity.TYPE_REGISTER;
    private EditText passwordEditText;
    private EditText confirmEditText;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_password);
        Bundle extras = getIntent().getExtras();
        // The null check keeps the default when the key is absent, so the equals calls below
        // always have a string to work on.
        if (extras != null && extras.getString("type") != null) {
            type = extras.getString("type");
        }
        // Only recover changes the title; the register title carries the step counter.
        if (type.equals(RegisterPhoneActivity.TYPE_RECOVER)) {
            setTitle(getString(R.string.loginByPhoneVC_reset_password));
        } else {
            setTitle(getString(R.string.system_register) + " (3/3)");
        }

        passwordEditText = (EditText) findViewById(R.id.registerPasswordEditText);
        confirmEditText = (EditText) findViewById(R.id.registerPasswordConfirmEditText);
        doneButton = (Button) findViewById(R.id.registerPasswordDoneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPassword();
            }
        });
    }

    private void setPassword() {
        String password = passwordEditText.getText().toString();
        String confirm = confirmEditText.getText().toString();
        // The checks run in this order and stop at the first failure, so with no network a short
        // or mismatched password still gets only the network toast.
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
        } else if (password.length() < PASSWORD_MIN_LENGTH) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.changePasswordVC_password_less_characters, PASSWORD_MIN_LENGTH));
        } else if (!password.equals(confirm)) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.registerPasswordVC_password_not_match));
        } else if (type.equals(RegisterPhoneActivity.TYPE_RECOVER)) {
            resetPassword(password);
        } else {
            register(password);
        }
    }

    private void register(String password) {
        APIManager.registerAction(SelfUser.get().phone, password, new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                // A null answer counts as failure just like false, so unboxing never sees null.
                if (data != null && data) {
                    // A new account: HomeActivity shows the first-login welcome once.
                    Helper.setPreference("FIRST_LOGIN", true);
                    loginCompleted();
                } else {
                    FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                }
            }
        }).run(getActivity());
    }

    private void resetPassword(String password) {
        // The answer logs the account in, as a login does.
        APIManager.resetPasswordAction(SelfUser.get().phone, password, new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                if (data != null && data) {
                    loginCompleted();
                } else {
                    FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                }
            }
        }).run(getActivity());
    }

    /**
     * APIManager has copied the account into SelfUser. The verification state of the phone step
     * is dropped, the caches are reloaded and the login screens close themselves on resume.
     */
    private void loginCompleted() {
        // The account is saved before the phone-step preferences are blanked and the caches are
        // reloaded.
        SelfUser.get().saveSelfUser();
        Helper.setPreference("fullPhone", "");
        Helper.setPreference("verifyCode", "");
        // This calls the override below, which hands off to LoginPhoneActivity.reloadLoginData.
        reloadData();
        FaceToast.showCompleteToast(getActivity());
        finish();
    }

    @Override
    public void reloadData() {
        // Uses the same reload as the login flow, so both paths refresh the same data after a
        // login.
        LoginPhoneActivity.reloadLoginData();
    }
}
