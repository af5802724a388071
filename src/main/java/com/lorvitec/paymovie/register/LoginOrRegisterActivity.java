/*
 * Shows the entry screen with one button that starts registration in RegisterInfoActivity and
 * another that starts phone login in LoginPhoneActivity. Whenever the screen comes back to the
 * front, it closes itself if SelfUser reports a completed login, so a finished sign-in flow does
 * not return here.
 */
package com.lorvitec.paymovie.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;

public class LoginOrRegisterActivity extends BaseActivity {

    private Button loginButton;
    private Button registerButton;
    private View logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forcing non-fullscreen and clearing the fullscreen flag keeps the status bar visible on
        // this screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_or_register);

        logoView = findViewById(R.id.logoLayout);

        registerButton = (Button) findViewById(R.id.registerButton);
        loginButton = (Button) findViewById(R.id.loginButton);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent().setClass(getActivity(), RegisterInfoActivity.class));
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent()
                                .setClass(getActivity(), LoginPhoneActivity.class)
                );
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This check runs in onResume rather than onCreate, so it catches the return from either
        // flow after login has completed.
        if (SelfUser.get().isLoginCompleted()) {
            finish();
        }
    }
}
