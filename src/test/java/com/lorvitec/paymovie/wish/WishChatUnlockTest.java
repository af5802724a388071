/*
 * Drives the wish tab's chat button end to end against the stub server, checking each step both in
 * the server's record of the user and in the app's own copy of the signed-in user. A viewer with
 * no points is sent to the purchase screen without being charged. After a store purchase answered
 * by this test's handler brings points, the viewer unlocks the author's chat once and is taken
 * into it. A later click opens the chat directly and charges nothing more.
 */
package com.lorvitec.paymovie.wish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.chat.ChatActivity;
import com.lorvitec.paymovie.user.PurchasePointActivity;
import com.lorvitec.paymovie.user.SelfUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;

import storebilling.StoreBilling;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class WishChatUnlockTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    @After
    public void tearDown() {
        // Clears the purchase handler this test installs so it cannot answer store purchases in
        // tests that run after it.
        StoreBilling.setPurchaseHandler(null);
    }

    /**
     * Tells the lock icon from the chat icon by asking Robolectric's drawable shadow which
     * resource the chat button's image was created from.
     */
    private static int iconOf(WishRow row) {
        ShadowDrawable drawable = Shadow.extract(row.btnChatImage.getDrawable());
        return drawable.getCreatedFromResId();
    }

    /**
     * Checks the newest dialog's message before pressing its OK button. Each press may open the
     * next dialog, so calls must follow the order the app shows them.
     */
    private static void confirm(String expectedMessage) {
        Dialog dialog = WishTest.latestDialog();
        assertEquals(expectedMessage, WishTest.dialogMessage(dialog));
        dialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void lockedChatOffersPointsThenSpendsThemOnceOnTheServerAndOpensTheChat() {
        // The trailing 2 is passed in the argument position that WishTest fills with a UserObject
        // gender constant.
        int lena = StubServer.createUser("886911000005", "pw1234", "Lena", 2);
        int wishID = WishTest.addWish(lena, "Brunch and a film", 2);
        HomeActivity home = TestSupport.startApp();
        int me = TestSupport.logIn(home, "Max", 1);
        WishTabFragment tab = WishTest.wishTab(home);
        WishRow row = WishTest.rowOf(tab, wishID);
        // The signed-in viewer has not unlocked this author yet, so the row starts with the lock
        // icon.
        assertEquals(R.drawable.icon_lock, iconOf(row));

        // Too few points: nothing is charged, the purchase screen is offered.
        row.btnChat.performClick();
        confirm(Helper.getString(R.string.unlock_chat));
        confirm(Helper.getString(R.string.purchase_coin));
        Activity purchase = TestSupport.follow(home);
        assertTrue(purchase instanceof PurchasePointActivity);
        // The server still shows 0 points and no unlocks, so declining at the point check charged
        // nothing.
        assertEquals(0, StubServer.user(me).point);
        assertTrue(StubServer.user(me).chatUnlocks.isEmpty());

        // A paid store purchase (the test's handler) brings 100 points.
        StoreBilling.setPurchaseHandler(productID ->
                new StoreBilling.Purchase(productID, StoreBilling.STATE.PAID, "token-" + productID));
        ((ViewGroup) purchase.findViewById(R.id.purchasePointProductLayout)).getChildAt(0).performClick();
        // The purchase completes asynchronously, so the test first waits until the app's own user
        // shows 100 points and then checks that the server agrees.
        TestSupport.waitUntil(() -> SelfUser.get().point == 100);
        assertEquals(100, StubServer.user(me).point);
        purchase.finish();

        // The row is looked up again because the list may have replaced its row views while the
        // purchase screen was open.
        row = WishTest.rowOf(tab, wishID);
        row.btnChat.performClick();
        confirm(Helper.getString(R.string.unlock_chat));
        TestSupport.waitUntil(() -> TestSupport.shadow(home).peekNextStartedActivity() != null);
        Intent chat = TestSupport.shadow(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(lena, chat.getIntExtra("userID", 0));
        // Points fall from 100 to 70, so this single unlock cost 30. Both the server and the app's
        // copy must show the new balance.
        assertEquals(70, StubServer.user(me).point);
        assertEquals(70, SelfUser.get().point);
        assertTrue(StubServer.user(me).chatUnlocks.contains(lena));

        // Unlocked now: the chat opens at once and nothing more is charged.
        WishTest.pullToRefresh(tab);
        // After the pull to refresh, the row carries the server's unlock state, so the chat icon
        // replaces the lock.
        row = WishTest.rowOf(tab, wishID);
        assertEquals(R.drawable.icon_chat, iconOf(row));
        row.btnChat.performClick();
        // A fixed idle is used instead of waiting, so an asynchronous second charge or a second
        // start would have time to appear before the checks below.
        TestSupport.idle(500);
        chat = TestSupport.shadow(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(70, StubServer.user(me).point);
        // Only one activity was started by this click, and the balance stayed at 70.
        assertNull(TestSupport.shadow(home).getNextStartedActivity());
    }
}
