/*
 * Runs the phone step of registration or password recovery: the user enters a country code and
 * number, asks for an SMS code, and typing a four-digit code verifies it and moves on to the
 * password screen. A send stores the time in preferences and starts a sixty-second countdown on
 * the send button. resetTimer rebuilds that countdown from the stored time on every resume, so the
 * cool-down carries over when the user leaves the screen and comes back. The number from the last
 * successful send is saved in preferences and read back at verification, so the code is checked
 * against that number, not against the text now in the field.
 */
package com.lorvitec.paymovie.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.activity.WebViewActivity;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.KeyboardUtil;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.DialogHelper;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;

public class RegisterPhoneActivity extends BaseActivity {

    /**
     * Length at which the code field starts verification by itself.
     */
    private static final int CODE_MAX_LENGTH = 4;

    public final static String TYPE_RECOVER = "recover";
    public final static String TYPE_REGISTER = "register";
    /**
     * Cool-down between sends, compared with the difference of two getCurrentTimestamp values.
     */
    private final static int RE_SEND_TIME = 60; //seconds

    /**
     * Holds TYPE_RECOVER or TYPE_REGISTER from the launching intent's "type" extra. It stays empty
     * when the intent has no extras, and then no title is set and the registration redirects in
     * onResume do not run.
     */
    String type = "";
    private EditText countryCodeEditText;
    private EditText phoneEditText;
    private EditText registerCodeEditText;
    private Button resendButton;
    private TextView privateRoleTextView;
    /**
     * Time of the last send, read from preferences; 0 means there is no cool-down to restore.
     */
    private int lastSendTime;
    CountDownTimer timer;
    /**
     * True while the countdown is active; sendCode checks it so no new request goes out during the
     * cool-down.
     */
    boolean timerRunning;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_phone);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getString("type");
        }
        if (type.equals(TYPE_RECOVER)) {
            setTitle(getString(R.string.loginByPhoneVC_reset_password));
        } else if (type.equals(TYPE_REGISTER)) {
            setTitle(getString(R.string.system_register) + " (2/3)");
        }
        countryCodeEditText = (EditText) findViewById(R.id.registerPhoneCountryCodeEditText);
        phoneEditText = (EditText) findViewById(R.id.registerPhoneEditText);
        registerCodeEditText = (EditText) findViewById(R.id.registerPhoneCodeEditText);
        resendButton = (Button) findViewById(R.id.registerPhoneCodeSendButton);
        privateRoleTextView = (TextView) findViewById(R.id.registerPhonePrivateRoleTextView);
        phoneEditText.requestFocus();
        // Prefills the country code from Helper; the user can still edit it.
        countryCodeEditText.setText(Helper.getCountryZipCode(getActivity()));
        countryCodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter moves focus to the number field; returning false lets the key event go on
                // to its default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            phoneEditText.requestFocus();
                    }
                }
                return false;
            }
        });
        phoneEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter on the number field sends the code at once, then moves focus
                            // to the code field. The keyboard is shown after a 150 ms delay so
                            // that it comes after the focus change.
                            sendCode();
                            registerCodeEditText.requestFocus();
                           handler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   KeyboardUtil.showKeyboard(getActivity());
                               }
                           }, 150);
                    }
                }
                return false;
            }
        });
        registerCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit that leaves exactly four characters, so deleting and retyping
                // one digit sends another verification; shorter or longer input does nothing.
                String code = registerCodeEditText.getText().toString();
                if (code.length() == CODE_MAX_LENGTH) {
                    verityCodeAction(code);
                }
            }
        });
        privateRoleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy page, whose address comes from a string resource, in the
                // shared web view with an empty title.
                startActivity(new Intent().setClass(getActivity(), WebViewActivity.class).putExtra("url", getString(R.string.privacy_url)).putExtra("title", ""));
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // During registration the screen closes when login is already complete. It goes straight
        // to the password step when a phone number is already saved on the user.
        if (type.equals(TYPE_REGISTER)) {
            if (SelfUser.get().isLoginCompleted()) {
                finish();
            }
            if (!SelfUser.get().phone.isEmpty()) {
                startActivity(new Intent().setClass(getActivity(), RegisterPasswordActivity.class));
                finish();
            }
        }
        // Runs on every resume, including the first, so the button shows any cool-down left from
        // an earlier visit.
        resetTimer();
    }

    /**
     * Sets the send button's state from the stored send time. Example: a send 20 seconds ago gives
     * an elapsed time of 20, which is within 60, so a 40-second timer ticks once a second and
     * shows the seconds left on the button until onFinish enables it again. An elapsed time over
     * 60 enables the button at once.
     */
    private void resetTimer() {
        lastSendTime = Helper.getPreferenceInt("lastSendTime", 0);
        Helper.logD("get lastSendTime " + lastSendTime);
        if (lastSendTime == 0) { //not been sent before
            enabledSendCode(true);
        } else {
            int countDown = Helper.getCurrentTimestamp() - lastSendTime;
            Helper.logD("countDown " + countDown);
            if (countDown <= RE_SEND_TIME) {
                countDown = RE_SEND_TIME - countDown;
                //resend button setup
                enabledSendCode(false);
                //cancel timer
                if (timer != null) {
                    // Cancels any earlier countdown so only the new one updates the button text.
                    timer.cancel();
                }
                //create new timer
                timer = new CountDownTimer(countDown * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        resendButton.setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    public void onFinish() {
                        enabledSendCode(true);
                        timerRunning = false;
                    }
                };
                timer.start();
                timerRunning = true;

            } else {
                enabledSendCode(true);
            }
        }
    }


    /**
     * Enabling also resets the stored send time to 0, which ends the cool-down for later resumes.
     * Disabling dims the button to half opacity and leaves the stored time as it is.
     */
    private void enabledSendCode(boolean enabled) {
        if (enabled) {
            Helper.setPreference("lastSendTime", 0);
            resendButton.setText(getString(R.string.send));
            resendButton.setAlpha(1);
            resendButton.setEnabled(true);
        } else {
            resendButton.setAlpha((float) 0.5);
            resendButton.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            // onResume starts the countdown again while it has time left.
            timerRunning = false;
        }
    }


    /**
     * Checks the network and both fields, then starts a send. While the countdown runs it only
     * disables the button and sends nothing.
     */
    private void sendCode() {


        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
            return;
        }
        String countryCode = countryCodeEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        if (countryCode.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.registerByPhoneVC_country_code_placeholder));
            return;
        }
        if (phone.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.registerByPhoneVC_phone_placeholder));
            return;
        }
        // When the country code is 886, a leading 0 on the local number is dropped and written
        // back to the field, so 0912345678 becomes 912345678 before the two are joined.
        if (countryCode.equals("886") && phone.startsWith("0")) {
            phone = phone.substring(1, phone.length());
            phoneEditText.setText(phone);
        }
        // Country code and number are joined with no separator; for example 886 and 912345678 give
        // 886912345678.
        final String fullPhone = countryCode + phone;
        enabledSendCode(false);
        if (timerRunning) {
            Helper.logD("re send code CD");
        } else {
            // The time is stored before the request so that resetTimer sees an elapsed time of 0
            // and starts the full 60-second countdown right away.
            Helper.setPreference("lastSendTime", Helper.getCurrentTimestamp());
            resetTimer();

            Helper.logD("phone " + fullPhone);
            APITask task = APIManager.verifyPhoneAction(fullPhone, new Callback<Boolean>() {
                @Override
                public void execute(Boolean data) {
                    boolean success = false;
                    if ((data != null) && (data)) {
                        success = true;
                    }
                    // A null or false result counts as failure.
                    if (success) {
                        // On success the send time is stored again, as of the server's answer, and
                        // the number that verification will read is saved.
                        Helper.setPreference("lastSendTime", Helper.getCurrentTimestamp());
                        Helper.setPreference("fullPhone", fullPhone);
                        DialogHelper.showOKDialog(getActivity(), "", getString(R.string.registerByPhoneVC_sms_has_sent), null);
                    } else {
                        // On failure the stored time is cleared and the countdown stops;
                        // resetTimer then reads 0 and enables the button, so the user can try
                        // again at once.
                        Helper.setPreference("lastSendTime", 0);
                        timer.cancel();
                        timerRunning = false;
                        resetTimer();
                        FaceToast.showNoticeToast(getActivity(), getString(R.string.registerByPhoneVC_phone_has_been_registered_please_login));
                    }
                }
            });
            // Recovery adds an isResetPassword flag to the same request.
            if (type.equals(TYPE_RECOVER)) {
                task.withParam("isResetPassword", "true");
            }
            // The request is started as non-cancelable.
            task.cancelable(false).run(getActivity());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the typed code against the number saved by the last successful send. On success that
     * number is set on SelfUser and saved, and the password screen opens with the same type. If no
     * number is stored, a notice is shown instead and the screen stays open.
     */
    private void verityCodeAction(String code) {
        // The server checks the code it sent to the phone.
        final String fullPhone = Helper.getPreferenceString("fullPhone", "");
        APIManager.verifyPhoneCodeAction(fullPhone, code, new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                if ((data == null) || (!data)) {
                    FaceToast.showFailedToast(getActivity(), getString(R.string.registerByPhoneVC_code_verify_failed));
                } else {
                    if (fullPhone.isEmpty()) {
                        FaceToast.showNoticeToast(getActivity(), getString(R.string.registerByPhoneVC_phone_has_been_registered_please_login));
                    } else {
                        SelfUser.get().phone = fullPhone;
                        SelfUser.get().saveSelfUser();
                        startActivity(new Intent().setClass(getActivity(), RegisterPasswordActivity.class).putExtra("type", type));
                        finish();
                    }
                }
            }
        }).run(getActivity());
    }
}
