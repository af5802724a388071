/*
 * Robolectric tests of phone registration across three screens: the info screen (name, gender,
 * birthday), the phone screen that sends and checks an SMS code, and the password screen. Each
 * step checks its own title. A full run creates the account on the stub server, logs the user in,
 * closes the earlier screens as they are returned to, and gives one welcome on the home screen.
 * The refusal test covers a number that is already taken, a code the server did not send and a
 * password that is too short, each leaving the screen open. pickBirthday, title and type come from
 * LoginTest.
 */
package com.lorvitec.paymovie.register;

import static com.lorvitec.paymovie.TestSupport.comeBackTo;
import static com.lorvitec.paymovie.TestSupport.follow;
import static com.lorvitec.paymovie.TestSupport.lastToast;
import static com.lorvitec.paymovie.TestSupport.openTab;
import static com.lorvitec.paymovie.TestSupport.shadow;
import static com.lorvitec.paymovie.TestSupport.startApp;
import static com.lorvitec.paymovie.TestSupport.waitUntil;
import static com.lorvitec.paymovie.register.LoginTest.pickBirthday;
import static com.lorvitec.paymovie.register.LoginTest.title;
import static com.lorvitec.paymovie.register.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.HomeActivity.HOME_TAB;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.post.PostPublishActivity_;
import com.lorvitec.paymovie.user.MovieIntroActivity_;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import stubserver.Model;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so no earlier account or preference such as lastSendTime carries
        // over.
        TestSupport.freshDevice();
    }

    @Test
    public void registerByPhoneInThreeStepsThenWelcomeOnce() {
        HomeActivity home = startApp();
        openTab(home, HOME_TAB.MESSAGE);
        Activity gate = follow(home);
        gate.findViewById(R.id.registerButton).performClick();

        Activity info = follow(gate);
        assertEquals("Sign up (1/3)", title(info));
        type(info, R.id.registerInfoScreenNameEditText, "Mei");
        info.findViewById(R.id.registerInfoFemaleTextView).performClick();
        // Month 4 is May in the zero-based picker, which gives "1995-05-20" in the birthday field.
        pickBirthday(info, 1995, 4, 20);
        // The date picker is remembered so the wait below can tell when the "sent" dialog has
        // replaced it.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("1995-05-20", ((TextView) info.findViewById(R.id.registerInfoBirthdayTextView)).getText().toString());
        info.findViewById(R.id.registerInfoNextButton).performClick();

        Activity phone = follow(info);
        assertEquals("Sign up (2/3)", title(phone));
        type(phone, R.id.registerPhoneCountryCodeEditText, "886");
        type(phone, R.id.registerPhoneEditText, "0911222333");
        phone.findViewById(R.id.registerPhoneCodeSendButton).performClick();
        // A code exists on the server, the progress dialog is gone and a new dialog is shown. Only
        // then has the app taken in the reply.
        waitUntil(() -> StubServer.smsCode("886911222333") != null && !ProgressUtil.isShowingProgressDialog() && ShadowDialog.getLatestDialog() != picker);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(sent.getWindow().getDecorView())
                .contains(phone.getString(R.string.registerByPhoneVC_sms_has_sent)));
        // back after more than a minute away, a new code can be sent
        Helper.setPreference("lastSendTime", Helper.getCurrentTimestamp() - 61);
        comeBackTo(phone);
        phone.findViewById(R.id.registerPhoneCodeSendButton).performClick();
        waitUntil(() -> !ProgressUtil.isShowingProgressDialog());
        // A different latest dialog shows that a second send went through instead of being
        // blocked.
        assertNotSame(sent, ShadowDialog.getLatestDialog());
        type(phone, R.id.registerPhoneCodeEditText, StubServer.smsCode("886911222333"));
        waitUntil(phone::isFinishing);

        Activity password = follow(phone);
        assertEquals("Sign up (3/3)", title(password));
        type(password, R.id.registerPasswordEditText, "secret123");
        type(password, R.id.registerPasswordConfirmEditText, "secret123");
        password.findViewById(R.id.registerPasswordDoneButton).performClick();
        waitUntil(password::isFinishing);

        SelfUser me = SelfUser.get();
        assertTrue(me.isLoginCompleted());
        Model.User account = StubServer.user(me.userID);
        assertEquals("886911222333", account.phone);
        assertEquals("secret123", account.password);
        assertEquals("Mei", account.screenName);
        assertEquals(UserObject.GENDER_FEMALE, account.gender);
        assertEquals("1995-05-20", account.birthday);
        // 20 May gives the Taurus constellation. It is stored by ordinal on the server and matches
        // the value in SelfUser.
        assertEquals(UserObject.CONSTELLATION.TAURUS.ordinal(), account.constellation);
        assertEquals(account.constellation, me.constellation);

        // Returning to each earlier screen closes it in turn, from info back to the gate.
        comeBackTo(info);
        assertTrue(info.isFinishing());
        comeBackTo(gate);
        assertTrue(gate.isFinishing());
        comeBackTo(home);
        assertEquals(home.getString(R.string.say_hello), lastToast());
        HashSet<String> opened = new HashSet<>();
        // Drains every activity the home screen started, so the set shows exactly which screens
        // opened, in any order.
        for (Intent next; (next = shadow(home).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList(MovieIntroActivity_.class.getName(), PostPublishActivity_.class.getName())), opened);
        // Coming back a second time starts nothing, and FIRST_LOGIN being false shows the welcome
        // is shown only once.
        comeBackTo(home);
        assertNull(shadow(home).getNextStartedActivity());
        assertFalse(Helper.getPreferenceBoolean("FIRST_LOGIN", true));
    }

    @Test
    public void registrationRefusesRegisteredPhoneWrongCodeAndShortPassword() {
        StubServer.createUser("886911000111", "secret123", "Taken", UserObject.GENDER_MALE);
        startApp();
        // The phone screen is launched directly in registration mode, with no steps before it.
        Activity phone = TestSupport.launch(RegisterPhoneActivity.class,
                new Intent().putExtra("type", RegisterPhoneActivity.TYPE_REGISTER));
        type(phone, R.id.registerPhoneCountryCodeEditText, "886");
        // Without a leading 0, "911000111" after code 886 matches the account created above.
        type(phone, R.id.registerPhoneEditText, "911000111");
        phone.findViewById(R.id.registerPhoneCodeSendButton).performClick();
        waitUntil(() -> phone.getString(R.string.registerByPhoneVC_phone_has_been_registered_please_login).equals(lastToast()));
        // No code is sent for a taken number.
        assertNull(StubServer.smsCode("886911000111"));

        type(phone, R.id.registerPhoneEditText, "911000222");
        Dialog before = ShadowDialog.getLatestDialog();
        phone.findViewById(R.id.registerPhoneCodeSendButton).performClick();
        // the code is typed once the app is told it was sent
        waitUntil(() -> StubServer.smsCode("886911000222") != null && !ProgressUtil.isShowingProgressDialog() && ShadowDialog.getLatestDialog() != before);
        String code = StubServer.smsCode("886911000222");
        // a code the server did not send is refused, even one the app's preferences hold
        String wrong = code.equals("0000") ? "1111" : "0000";
        Helper.setPreference("verifyCode", wrong);
        comeBackTo(phone);
        type(phone, R.id.registerPhoneCodeEditText, wrong);
        waitUntil(() -> phone.getString(R.string.registerByPhoneVC_code_verify_failed).equals(lastToast()));
        assertFalse(phone.isFinishing());
        type(phone, R.id.registerPhoneCodeEditText, code);
        waitUntil(phone::isFinishing);

        Activity password = follow(phone);
        // "12345" has 5 characters, under the 6 minimum, so it is refused locally and the user
        // stays logged out.
        type(password, R.id.registerPasswordEditText, "12345");
        type(password, R.id.registerPasswordConfirmEditText, "12345");
        password.findViewById(R.id.registerPasswordDoneButton).performClick();
        assertEquals(password.getString(R.string.changePasswordVC_password_less_characters, 6), lastToast());
        assertFalse(password.isFinishing());
        assertFalse(SelfUser.get().isLoginCompleted());
    }
}
