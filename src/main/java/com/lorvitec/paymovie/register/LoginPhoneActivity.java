/*
 * Checks the three login fields, sends country code plus phone with the password through
 * APIManager.loginAction, and on success saves SelfUser, refreshes the cached chats, users and
 * posts, then closes. The other two buttons only open other screens, and onResume closes this one
 * whenever SelfUser reports a completed login. reloadLoginData is static, so the refresh can run
 * without an instance of this activity.
 */
package com.lorvitec.paymovie.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;

/**
 * Login with phone and password. Also leads to the Facebook login and to password recovery.
 */
public class LoginPhoneActivity extends BaseActivity {

    private EditText countryCodeEditText;
    private EditText phoneEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button facebookButton;
    private TextView forgotPasswordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_phone);
        setTitle(getString(R.string.system_login));

        countryCodeEditText = (EditText) findViewById(R.id.loginPhoneCountryCodeEditText);
        phoneEditText = (EditText) findViewById(R.id.loginPhoneEditText);
        passwordEditText = (EditText) findViewById(R.id.loginPhonePasswordEditText);
        loginButton = (Button) findViewById(R.id.loginPhoneLoginButton);
        facebookButton = (Button) findViewById(R.id.loginPhoneFacebookButton);
        forgotPasswordTextView = (TextView) findViewById(R.id.loginPhoneForgotPasswordTextView);

        // The country code is pre-filled from Helper.getCountryZipCode, so the user usually types
        // only phone and password.
        countryCodeEditText.setText(Helper.getCountryZipCode(getActivity()));
        phoneEditText.requestFocus();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(getActivity(), LoginFacebookActivity.class));
            }
        });
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password recovery reuses the registration phone screen; the "type" extra picks
                // its recover mode.
                startActivity(new Intent()
                                .setClass(getActivity(), RegisterPhoneActivity.class)
                                .putExtra("type", RegisterPhoneActivity.TYPE_RECOVER)
                );
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged in here, through Facebook or after a password recovery.
        if (SelfUser.get().isLoginCompleted()) {
            finish();
        }
    }

    private void login() {
        // The network is checked before the fields, so an offline tap shows only the network
        // toast.
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
            return;
        }
        String countryCode = countryCodeEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Fields are checked in screen order and only the first empty one is reported; nothing is
        // trimmed, so a value of spaces passes.
        if (countryCode.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.registerByPhoneVC_country_code_placeholder));
            return;
        }
        if (phone.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.registerByPhoneVC_phone_placeholder));
            return;
        }
        if (password.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.can_not_be_empty));
            return;
        }
        // The same full number RegisterPhoneActivity registers.
        if (countryCode.equals("886") && phone.startsWith("0")) {
            // For example, code 886 with phone 0912345 becomes 912345, the field shows it, and the
            // full number sent is 886912345.
            phone = phone.substring(1, phone.length());
            phoneEditText.setText(phone);
        }
        String fullPhone = countryCode + phone;
        // A null result counts as a failed login, like false.
        APIManager.loginAction(fullPhone, password, new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                if (data != null && data) {
                    // SelfUser is saved before reloadData, which reads the logged-in userID from
                    // SelfUser.get().
                    SelfUser.get().saveSelfUser();
                    reloadData();
                    FaceToast.showCompleteToast(getActivity());
                    finish();
                } else {
                    FaceToast.showFailedToast(getActivity(), getString(R.string.loginPhoneVC_login_failed));
                }
            }
        }).run(getActivity());
    }

    @Override
    public void reloadData() {
        reloadLoginData();
    }

    /**
     * The cache refresh after a login, as LoginFacebookActivity.reloadData does it.
     */
    static void reloadLoginData() {
        // Messages are requested from ChatDataManager's lastGetMessageTime onward.
        APIManager.getMessages(ChatDataManager.get().lastGetMessageTime, null).silence().run();
        APIManager.getUserDetail(SelfUser.get().userID, null).silence().run();

        // None of the six requests gets a callback, so this method returns without waiting and
        // their results are not checked here.
        APIManager.getSocialUserList(UserDataManager.SOCIAL_MODE.MY_INTEREST, null).silence().run();
        APIManager.getSocialUserList(UserDataManager.SOCIAL_MODE.BLOCK, null).silence().run();

        APIManager.getPost(PostDataManager.POST_MODE.MY_INTEREST, true, null).silence().run();
        APIManager.getPost(PostDataManager.POST_MODE.SELF, true, null).silence().run();
    }
}
