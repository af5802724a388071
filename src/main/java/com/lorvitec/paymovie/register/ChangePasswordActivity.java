/*
 * Lets a signed-in user change their password: the form collects the old and new password, and
 * resetPassword checks the network and both lengths before sending them through
 * APIManager.changePassword. On a true result it shows a completion toast and closes the screen;
 * on false or null it shows a failure toast and stays open. A separate link opens
 * RegisterPhoneActivity in a "recover" mode for users who don't know their old password.
 */
package com.lorvitec.paymovie.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;

public class ChangePasswordActivity extends BaseActivity {

    EditText oldPasswordField;
    EditText newPasswordField;
    Button changeActionButton;
    TextView recoverPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        // Enabling the home button with up display shows a back arrow; its click goes through
        // onOptionsItemSelected to BaseActivity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.settingsVC_change_pw));

        oldPasswordField = (EditText) findViewById(R.id.oldPasswordField);
        newPasswordField = (EditText) findViewById(R.id.newPasswordField);
        changeActionButton = (Button) findViewById(R.id.changePasswordButton);
        recoverPasswordButton = (TextView) findViewById(R.id.recoverPasswordTextView);

        oldPasswordField.setHint(getString(R.string.changePasswordVC_oldPwdField_placeholder));
        newPasswordField.setHint(getString(R.string.changePasswordVC_newPwdField_placeholder));

        changeActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "type" extra set to "recover" tells RegisterPhoneActivity to run its
                // recovery path rather than plain registration.
                startActivity(new Intent()
                                .setClass(getActivity(), RegisterPhoneActivity.class)
                                .putExtra("type", "recover")
                );
            }
        });
    }

    /**
     * Both menu overrides only delegate to BaseActivity and add no behaviour here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order and the first failing one wins, so an offline device gets the network
     * toast even when a field is too short.
     */
    private void resetPassword() {
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
        } else if (oldPasswordField.getText().toString().length() < 6 || newPasswordField.getText().toString().length() < 6) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.changePasswordVC_password_less_characters, 6));
        } else {
            APIManager.changePassword(oldPasswordField.getText().toString(), newPasswordField.getText().toString(), new com.lorvitec.core.tool.Callback<Boolean>() {
                @Override
                public void execute(Boolean data) {
                    // A null result counts as failure as well as false, so the screen only closes
                    // after an explicit true.
                    if (data != null && data) {
                        FaceToast.showCompleteToast(getActivity());
                        finish();
                    } else {
                        FaceToast.showFailedToast(getActivity(), getString(R.string.changePasswordVC_confirm_fail));
                    }
                }
            }).run(getActivity());
        }
    }
}
