/*
 * These Robolectric tests cover what the app does with push messages from the stub server. Each
 * test starts on a fresh device with Amy logged in and Bob created only on the server. A test
 * makes the server record a push through a ChatFlow call, and deliverLastPushTo replays that push
 * as a Cloud Messaging broadcast. The helper checks that the broadcast started GcmIntentService
 * and then runs that service. Results are read from the shadowed notification manager, toasts,
 * ChatDataManager and SelfUser, and settle gives background work time to finish so that a test can
 * assert that nothing was shown.
 */
package com.lorvitec.paymovie.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorvitec.paymovie.GcmHelper;
import com.lorvitec.paymovie.GcmIntentService;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.StartActivity;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set by the first app start; commentPushRefetchesTheNotifications replaces it with a second
     * start.
     */
    private HomeActivity home;
    /**
     * Amy's server user ID, returned by the login.
     */
    private int me;
    private int bob;

    /** Amy is signed in on this device; Bob is another user of the server. */
    @Before
    public void setUp() throws Exception {
        // freshDevice runs before startApp, so every test's app start happens on the reset device.
        TestSupport.freshDevice();
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Amy", UserObject.GENDER_FEMALE);
        // Bob exists only on the server and is never logged in on the device; his ID is used as
        // the sender of messages and actions.
        bob = StubServer.createUser("886911000001", "secret123", "Bob", UserObject.GENDER_MALE);
    }

    /**
     * The device hands the server's last push to the user to the app as Cloud Messaging does: a
     * broadcast that GcmBroadcastReceiver turns into a start of GcmIntentService.
     */
    private static void deliverLastPushTo(int userID) {
        // Only the newest push is delivered; a user with no pushes makes get(-1) throw.
        List<Model.Push> pushes = StubServer.pushes(userID);
        // The push's message field is the push-type name, sent on as the "message" extra.
        deliver(pushes.get(pushes.size() - 1).message);
    }

    private static void deliver(String pushType) {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's package name, and the "message" extra carries a type name such
        // as "PUSH_TYPE_DATE_APPLY".
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", pushType));
        // Lets the receiver handle the broadcast before the started services are read.
        TestSupport.idle(10);
        ShadowApplication device = Shadow.extract(app);
        // Robolectric records started services instead of running them; this takes the next
        // recorded intent, and a null here fails at getComponent.
        Intent service = device.getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Runs the service by hand with the recorded intent, as start ID 1.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager statusBar() {
        // The shadow of the system notification service lets tests count the posted notifications
        // and look them up by ID.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The user clears the status bar. */
    private static void clearStatusBar() {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The status-bar notification once one shows. */
    private static Notification shownNotification() {
        // Waits for exactly one notification and then fetches it by NOTIFICATION_ID, so the
        // service must post under that ID.
        TestSupport.waitUntil(() -> statusBar().size() == 1);
        return statusBar().getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /** Lets whatever the push started run to its end (network and both threads). */
    private static void settle() {
        // Ten rounds of idle(50) plus a 50 ms sleep give about half a second of real time to the
        // threads a push starts; the absence of a result cannot be waited for.
        for (int i = 0; i < 10; i++) {
            TestSupport.idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being dropped.
                throw new AssertionError(e);
            }
        }
    }

    private static String text(Notification n) {
        // Throws if the notification has no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aLoginSendsTheDeviceTokenForThatUserAndPushesCarryIt() throws Exception {
        // The token was registered at the first start, before the login.
        String token = GoogleCloudMessaging.getInstance(home).register(GcmHelper.GCM_SENDER_ID);
        TestSupport.waitUntil(() -> token.equals(StubServer.user(me).token));
        ChatFlow.send(bob, me, "text", "hi");
        // Bob's message gives Amy her first push, which carries the token stored at login.
        assertEquals(token, StubServer.pushes(me).get(0).token);
    }

    @Test
    public void messagePushNotifiesAndOpensThatChatExceptWhileItIsOpen() {
        ChatFlow.send(bob, me, "text", "are you free tonight?");
        deliverLastPushTo(me);

        Notification n = shownNotification();
        // A message push shows the message push-type string as its text, the app name as its
        // title, cancels on tap, plays a sound, shows a toast and stores Bob's message.
        assertEquals(home.getString(R.string.PUSH_TYPE_MESSAGE), text(n));
        assertEquals(home.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(n.sound);
        assertEquals(home.getString(R.string.new_message), TestSupport.lastToast());
        assertEquals(1, ChatDataManager.get().getChatMessages(bob).size());

        // The tap is replayed by launching the intent saved in the PendingIntent; each follow
        // starts the next activity, going StartActivity → HomeActivity → ChatActivity.
        ShadowPendingIntent tap = Shadow.extract(n.contentIntent);
        StartActivity start = TestSupport.launch(StartActivity.class, tap.getSavedIntent());
        HomeActivity opened = (HomeActivity) TestSupport.follow(start);
        ChatActivity chat = (ChatActivity) TestSupport.follow(opened);
        assertEquals(bob, chat.userID);
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 1);

        // While this chat shows, Bob's next message comes into it without a notification.
        clearStatusBar();
        ChatFlow.send(bob, me, "text", "8pm?");
        deliverLastPushTo(me);
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 2);
        // settle comes before the count check because an absent notification cannot be waited for.
        settle();
        assertEquals(0, statusBar().size());
    }

    @Test
    public void commentPushRefetchesTheNotifications() {
        int post = StubServer.addPost(me, "movie night", "");
        // Bob's like gives Amy one notification; the restarted app fetches it, which brings the
        // badge to 1.
        ChatFlow.call("likePostAction", bob, "postID", post, "like", true);
        home = TestSupport.startApp();
        TestSupport.waitUntil(() -> SelfUser.get().notificationBadge == 1);
        // The app goes to the background, so only the service fetches the notifications.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

        // The comment push shows its own text, and the refetch brings two notifications, newest
        // first, with a toast; after settle the badge counts 2.
        ChatFlow.call("postCommentAction", bob, "postID", post, "content", "count me in");
        deliverLastPushTo(me);
        assertEquals(home.getString(R.string.PUSH_TYPE_POST_COMMENT), text(shownNotification()));
        TestSupport.waitUntil(() -> SelfUser.get().notifications.size() == 2);
        assertEquals("count me in", SelfUser.get().notifications.get(0).text);
        assertEquals(home.getString(R.string.new_notification), TestSupport.lastToast());
        settle();
        assertEquals(2, SelfUser.get().notificationBadge);
    }

    @Test
    public void datePushOnlyNotifiesWhileInterestPushesAndPushesWhenLoggedOutDoNothing() {
        // A date push is delivered by type alone, with no server push behind it.
        deliver("PUSH_TYPE_DATE_APPLY");
        assertEquals(home.getString(R.string.PUSH_TYPE_DATE_APPLY), text(shownNotification()));
        clearStatusBar();

        // An interest push from Bob must post nothing.
        ChatFlow.call("sendSocialAction", bob, "mode", "MY_INTEREST", "targetUserID", me);
        deliverLastPushTo(me);
        settle();
        assertEquals(0, statusBar().size());

        // Clearing SelfUser leaves the device logged out; a message push then neither notifies nor
        // stores Bob's message.
        SelfUser.get().clear();
        ChatFlow.send(bob, me, "text", "hello?");
        deliverLastPushTo(me);
        settle();
        assertEquals(0, statusBar().size());
        assertEquals(0, ChatDataManager.get().getChatMessages(bob).size());
    }
}
