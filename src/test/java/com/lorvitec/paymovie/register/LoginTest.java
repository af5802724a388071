/*
 * Robolectric tests of login and account screens against the stub server. A logged-out tap on a
 * gated tab leads to LoginOrRegisterActivity, and from there phone login, Facebook login,
 * registration info, settings, password change and recovery, logout and restart are driven. A
 * successful login is checked through SelfUser and through the PostDataManager and ChatDataManager
 * caches filled afterwards, and logout is checked by their emptying. Server calls finish
 * asynchronously, so the tests poll with waitUntil, move forward with follow and return with
 * comeBackTo. The static helpers shown, title, type and pickBirthday are also imported by
 * RegistrationTest.
 */
package com.lorvitec.paymovie.register;

import static com.lorvitec.paymovie.TestSupport.comeBackTo;
import static com.lorvitec.paymovie.TestSupport.follow;
import static com.lorvitec.paymovie.TestSupport.lastToast;
import static com.lorvitec.paymovie.TestSupport.openTab;
import static com.lorvitec.paymovie.TestSupport.shadow;
import static com.lorvitec.paymovie.TestSupport.startApp;
import static com.lorvitec.paymovie.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.paymovie.GcmHelper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.HomeActivity.HOME_TAB;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.SettingsActivity;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so accounts and preferences left by one test do not leak into the
        // next.
        TestSupport.freshDevice();
    }

    static boolean shown(HomeActivity home, int fragmentID) {
        // Idles briefly first so that pending fragment changes from a tab switch are applied
        // before visibility is read. It throws if no fragment has that ID.
        TestSupport.idle(10);
        return !home.getFragmentManager().findFragmentById(fragmentID).isHidden();
    }

    static String title(Activity activity) {
        // Reads the support action bar's title, so it works only on AppCompatActivity screens that
        // have an action bar.
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /**
     * The view must be an EditText, or the cast throws.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the birthday on RegisterInfoActivity and sets the date in the picker that opens. */
    static void pickBirthday(Activity info, int year, int month, int day) {
        // Tapping the birthday opens a DatePickerDialog, which is taken as the latest dialog.
        // Month is zero-based, so pickBirthday(info, 1990, 0, 15) is later saved as "1990-01-15".
        info.findViewById(R.id.registerInfoBirthdayTextView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Confirming with the positive button is what passes the date to the screen. The idle lets
        // the birthday field update before the caller reads it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
    }

    /** Me tab, then its settings button. */
    static Activity openSettings(HomeActivity home) {
        // The ADMIN tab is the Me tab. It shows only when logged in, so callers log in first.
        openTab(home, HOME_TAB.ADMIN);
        assertTrue(shown(home, R.id.adminFragment));
        shadow(home).clickMenuItem(R.id.action_item0);
        Activity settings = follow(home);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    @Test
    public void gatedTabOpensTheLoginScreensInstead() {
        HomeActivity home = startApp();
        // Logged out, the Me tab stays hidden and the gate is started instead.
        openTab(home, HOME_TAB.ADMIN);
        assertFalse(shown(home, R.id.adminFragment));

        Activity gate = follow(home);
        assertTrue(gate instanceof LoginOrRegisterActivity);
        // The gate stays the activity under test after each follow, so both of its buttons can be
        // tapped in turn.
        gate.findViewById(R.id.registerButton).performClick();
        assertTrue(follow(gate) instanceof RegisterInfoActivity);
        gate.findViewById(R.id.loginButton).performClick();
        Activity login = follow(gate);
        assertTrue(login instanceof LoginPhoneActivity);
        login.findViewById(R.id.loginPhoneFacebookButton).performClick();
        assertTrue(follow(login) instanceof LoginFacebookActivity);
    }

    @Test
    public void phoneLoginRefusesWrongPasswordThenFillsSelfUserAndCaches() {
        // The account already has one post and one message before the app starts, so the caches
        // can be checked for exactly one entry each after login.
        int userID = StubServer.createUser("886912345678", "secret123", "Lin", UserObject.GENDER_FEMALE);
        StubServer.addPost(userID, "my first post", "");
        StubServer.addMessage(1, userID, "text", "hello Lin");
        HomeActivity home = startApp();
        openTab(home, HOME_TAB.MESSAGE);
        Activity gate = follow(home);
        gate.findViewById(R.id.loginButton).performClick();
        Activity login = follow(gate);

        type(login, R.id.loginPhoneCountryCodeEditText, "886");
        // The local number keeps its leading 0, and login still matches the account "886912345678"
        // once the password is right. The logout test types it without the 0.
        type(login, R.id.loginPhoneEditText, "0912345678");
        type(login, R.id.loginPhonePasswordEditText, "secret12");
        login.findViewById(R.id.loginPhoneLoginButton).performClick();
        // The wrong password "secret12" is refused by the server, so the test waits for the
        // failure toast instead of checking right away.
        waitUntil(() -> login.getString(R.string.loginPhoneVC_login_failed).equals(lastToast()));
        assertFalse(SelfUser.get().isLoginCompleted());
        assertFalse(login.isFinishing());

        type(login, R.id.loginPhonePasswordEditText, "secret123");
        login.findViewById(R.id.loginPhoneLoginButton).performClick();
        // A correct login closes the phone login screen, which is the signal that SelfUser has
        // been filled.
        waitUntil(login::isFinishing);
        assertEquals(userID, SelfUser.get().userID);
        assertEquals("Lin", SelfUser.get().screenName);
        // After login the self post list and chat threads are fetched in the background, so both
        // counts are polled together.
        waitUntil(() -> PostDataManager.get().getLength(PostDataManager.POST_MODE.SELF) == 1
                && ChatDataManager.get().getChatThreads().size() == 1);

        // Returning to the gate closes it, and the message tab then opens without starting the
        // login gate again.
        comeBackTo(gate);
        assertTrue(gate.isFinishing());
        openTab(home, HOME_TAB.MESSAGE);
        assertTrue(shown(home, R.id.chatFragment));
        assertNull(shadow(home).getNextStartedActivity());
    }

    @Test
    public void facebookLoginFillsProfileAndContinuesToRegisterInfo() throws Exception {
        HomeActivity home = startApp();
        openTab(home, HOME_TAB.MESSAGE);
        Activity gate = follow(home);
        gate.findViewById(R.id.loginButton).performClick();
        Activity login = follow(gate);
        login.findViewById(R.id.loginPhoneFacebookButton).performClick();
        Activity facebook = follow(login);

        facebook.findViewById(R.id.loginButton).performClick();
        waitUntil(facebook::isFinishing);
        SelfUser me = SelfUser.get();
        // These values come from the Facebook profile returned to the screen. The screen name is
        // built from the last name and the first name's initial, as translateScreenName shows
        // further down.
        assertEquals("100000000000001", me.facebookID);
        assertEquals("robin.tester@example.com", me.email);
        assertEquals("R", me.firstName);
        assertEquals("Tester", me.lastName);
        assertEquals("Tester R.", me.screenName);
        assertEquals(UserObject.GENDER_FEMALE, me.gender);
        assertEquals(21, me.age);
        // The Facebook ID is stored on the stub server's account, not only on the device.
        assertEquals(me.facebookID, StubServer.user(me.userID).facebookID);
        // The push token for the app's sender ID should reach the server, which is updated
        // asynchronously, hence the polling.
        String token = GoogleCloudMessaging.getInstance(facebook).register(GcmHelper.GCM_SENDER_ID);
        waitUntil(() -> token.equals(StubServer.user(me.userID).token));

        // After Facebook login the user continues to RegisterInfoActivity, with the built screen
        // name already filled in.
        Activity info = follow(facebook);
        assertTrue(info instanceof RegisterInfoActivity);
        assertEquals("Tester R.", ((EditText) info.findViewById(R.id.registerInfoScreenNameEditText)).getText().toString());
        type(info, R.id.registerInfoScreenNameEditText, "Robin");
        pickBirthday(info, 1990, 0, 15);
        info.findViewById(R.id.registerInfoNextButton).performClick();
        waitUntil(info::isFinishing);
        assertEquals("Robin", StubServer.user(me.userID).screenName);
        // Month 0 chosen in the picker is saved as January.
        assertEquals("1990-01-15", StubServer.user(me.userID).birthday);
    }

    @Test
    public void chineseFirstNameGivesPinyinInitials() {
        // The app is started before the Facebook screen is launched directly with an empty intent.
        startApp();
        LoginFacebookActivity facebook = TestSupport.launch(LoginFacebookActivity.class, new android.content.Intent());
        assertEquals("XM", facebook.translateFirstName("小明"));
        // Initials are written after the last name, each followed by a period and separated by
        // spaces.
        assertEquals("Wang X. M.", facebook.translateScreenName("XM", "Wang"));
        // a Latin letter or a space among the characters gives no initial of its own
        facebook = TestSupport.launch(LoginFacebookActivity.class, new android.content.Intent());
        assertEquals("XM", facebook.translateFirstName("小明 B"));
    }

    @Test
    public void changePasswordFromSettingsRefusesShortAndWrongOldPassword() {
        HomeActivity home = startApp();
        int userID = TestSupport.logIn(home, "Lin", UserObject.GENDER_FEMALE);
        Activity settings = openSettings(home);
        settings.findViewById(R.id.settingsChangePasswordTextView).performClick();
        Activity change = follow(settings);
        assertTrue(change instanceof ChangePasswordActivity);

        type(change, R.id.oldPasswordField, "secret123");
        type(change, R.id.newPasswordField, "short");
        change.findViewById(R.id.changePasswordButton).performClick();
        // "short" has 5 characters, under the 6 in the toast, so it is refused on the device
        // before any server call.
        assertEquals(change.getString(R.string.changePasswordVC_password_less_characters, 6), lastToast());

        type(change, R.id.oldPasswordField, "secret999");
        type(change, R.id.newPasswordField, "brandnew1");
        change.findViewById(R.id.changePasswordButton).performClick();
        // A wrong old password is refused by the server, so the test waits for the failure toast,
        // and the screen stays open.
        waitUntil(() -> change.getString(R.string.changePasswordVC_confirm_fail).equals(lastToast()));
        assertFalse(change.isFinishing());

        // Only the old password is retyped. The new field still holds "brandnew1" from the
        // previous attempt.
        type(change, R.id.oldPasswordField, "secret123");
        change.findViewById(R.id.changePasswordButton).performClick();
        waitUntil(change::isFinishing);
        assertEquals("brandnew1", StubServer.user(userID).password);
    }

    @Test
    public void recoverPasswordFromChangePasswordScreen() {
        HomeActivity home = startApp();
        int userID = TestSupport.logIn(home, "Lin", UserObject.GENDER_FEMALE);
        // Reads the full stored number, country code included, so it can be typed below and
        // compared with the server's SMS record.
        String fullPhone = StubServer.user(userID).phone;
        Activity settings = openSettings(home);
        settings.findViewById(R.id.settingsChangePasswordTextView).performClick();
        Activity change = follow(settings);
        change.findViewById(R.id.recoverPasswordTextView).performClick();
        Activity phone = follow(change);
        // The recovery screen reuses the phone registration screen under a reset-password title.
        assertEquals(phone.getString(R.string.loginByPhoneVC_reset_password), title(phone));

        // an unknown number is refused; the right one then gets its code
        type(phone, R.id.registerPhoneCountryCodeEditText, "886");
        type(phone, R.id.registerPhoneEditText, "0900000001");
        phone.findViewById(R.id.registerPhoneCodeSendButton).performClick();
        // The send button is enabled again when the request for the unknown number has ended, and
        // only then is it certain that no code was sent.
        waitUntil(() -> phone.findViewById(R.id.registerPhoneCodeSendButton).isEnabled());
        assertNull(StubServer.smsCode("886900000001"));
        // Drops the first three characters, the country code, because the code field already holds
        // "886".
        type(phone, R.id.registerPhoneEditText, fullPhone.substring(3));
        // Remembered so the wait below can tell when a new dialog has appeared after this send.
        Dialog before = ShadowDialog.getLatestDialog();
        phone.findViewById(R.id.registerPhoneCodeSendButton).performClick();
        // the code is typed once the app is told it was sent
        waitUntil(() -> StubServer.smsCode(fullPhone) != null && !ProgressUtil.isShowingProgressDialog() && ShadowDialog.getLatestDialog() != before);

        // Typing the code alone completes the step, with no button tap, so the test only waits for
        // the screen to finish.
        type(phone, R.id.registerPhoneCodeEditText, StubServer.smsCode(fullPhone));
        waitUntil(phone::isFinishing);
        Activity password = follow(phone);
        assertEquals(phone.getString(R.string.loginByPhoneVC_reset_password), title(password));
        type(password, R.id.registerPasswordEditText, "brandnew1");
        type(password, R.id.registerPasswordConfirmEditText, "brandnew1");
        password.findViewById(R.id.registerPasswordDoneButton).performClick();
        waitUntil(password::isFinishing);
        assertEquals("brandnew1", StubServer.user(userID).password);
        // After the reset the same user is still logged in.
        assertEquals(userID, SelfUser.get().userID);
    }

    @Test
    public void logoutFromSettingsClearsSelfUserAndCachesAndLocksTabs() throws Exception {
        int userID = StubServer.createUser("886912345678", "secret123", "Lin", UserObject.GENDER_FEMALE);
        StubServer.addPost(userID, "my first post", "");
        StubServer.addMessage(1, userID, "text", "hello Lin");
        HomeActivity home = startApp();
        openTab(home, HOME_TAB.MESSAGE);
        Activity gate = follow(home);
        gate.findViewById(R.id.loginButton).performClick();
        Activity login = follow(gate);
        type(login, R.id.loginPhoneCountryCodeEditText, "886");
        // Typed without the leading 0 this time, and it still logs in to "886912345678".
        type(login, R.id.loginPhoneEditText, "912345678");
        type(login, R.id.loginPhonePasswordEditText, "secret123");
        login.findViewById(R.id.loginPhoneLoginButton).performClick();
        waitUntil(() -> PostDataManager.get().getLength(PostDataManager.POST_MODE.SELF) == 1
                && ChatDataManager.get().getChatThreads().size() == 1);

        Activity settings = openSettings(home);
        settings.findViewById(R.id.settingsLogoutTextView).performClick();
        // Logout closes the settings screen at once, without waiting for the server.
        assertTrue(settings.isFinishing());
        assertFalse(SelfUser.get().isLoginCompleted());
        // The saved SelfUser preference is kept as JSON with userID reset to 0, rather than
        // removed.
        assertTrue(Helper.getPreferenceString(SelfUser.PREFERENCE_KEY, "").contains("\"userID\":0"));
        assertTrue(ChatDataManager.get().getChatThreads().isEmpty());
        assertEquals(0, PostDataManager.get().getLength(PostDataManager.POST_MODE.SELF));

        comeBackTo(home);
        // Back home after logout, the app shows the wish tab and the message tab is gated again.
        assertTrue(shown(home, R.id.wishFragment));
        openTab(home, HOME_TAB.MESSAGE);
        assertFalse(shown(home, R.id.chatFragment));
        assertTrue(follow(home) instanceof LoginOrRegisterActivity);

        // A logged-out start opens on wishes even when Me was the tab saved last.
        Helper.setPreference("HOME_TAB", HOME_TAB.ADMIN.ordinal());
        home.finish();
        // endProcess followed by startApp makes the app rebuild SelfUser from what was saved.
        TestSupport.endProcess();
        assertTrue(shown(startApp(), R.id.wishFragment));
    }

    @Test
    public void selfUserSurvivesRestart() throws Exception {
        HomeActivity home = startApp();
        int userID = TestSupport.logIn(home, "Lin", UserObject.GENDER_FEMALE);
        home.finish();

        TestSupport.endProcess();
        HomeActivity again = startApp();
        assertEquals(userID, SelfUser.get().userID);
        assertEquals("Lin", SelfUser.get().screenName);
        openTab(again, HOME_TAB.ADMIN);
        assertTrue(shown(again, R.id.adminFragment));
        // The Me tab opens without starting the login gate, and the restored name appears in its
        // view.
        assertNull(shadow(again).getNextStartedActivity());
        assertTrue(TestSupport.visibleTexts(again.getFragmentManager().findFragmentById(R.id.adminFragment).getView()).contains("Lin"));
    }
}
