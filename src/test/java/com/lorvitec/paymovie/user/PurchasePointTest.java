package com.lorvitec.paymovie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storebilling.StoreBilling;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PurchasePointTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
    }

    @After
    public void tearDown() {
        StoreBilling.setPurchaseHandler(null);
    }

    /** Asks the server for points directly, not through the app, and returns the user's points. */
    private static int askServer(int userID, String productID, String purchaseToken) {
        JsonObject params = new JsonObject();
        params.addProperty("userID", userID);
        params.addProperty("productID", productID);
        params.addProperty("purchaseToken", purchaseToken);
        StubServer.call("purchasePointAction", params);
        return StubServer.user(userID).point;
    }

    @Test
    public void boardPointsButtonBuysPointsOnlyWhenTheStorePaid() {
        HomeActivity home = TestSupport.startApp();
        int me = TestSupport.logIn(home, "Max", UserObject.GENDER_MALE);
        TestSupport.openTab(home, HomeActivity.HOME_TAB.ADMIN);
        home.findViewById(R.id.userBoardPoint).performClick();
        Activity purchase = TestSupport.follow(home);
        assertTrue(purchase instanceof PurchasePointActivity);
        TextView balance = (TextView) purchase.findViewById(R.id.purchasePointBalanceTextView);
        ViewGroup products = (ViewGroup) purchase.findViewById(R.id.purchasePointProductLayout);
        assertEquals(purchase.getString(R.string.purchasePointVC_balance, 0), balance.getText().toString());

        // The store stand-in does not take money: the user is told, no points come.
        products.getChildAt(1).performClick();
        assertEquals(purchase.getString(R.string.purchasePointVC_unpaid), TestSupport.lastToast());
        TestSupport.idle(1000);
        assertEquals(0, StubServer.user(me).point);
        assertEquals(0, SelfUser.get().point);
        // Nor does the server credit a purchase the store did not report paid, or an unknown product.
        assertEquals(0, askServer(me, "point_1200", "token-point_1200"));
        assertEquals(0, askServer(me, "point_50000", "token-point_50000"));

        // Paid (a handler only tests plug in): the server verifies and adds the product's points.
        StoreBilling.setPurchaseHandler(productID ->
                new StoreBilling.Purchase(productID, StoreBilling.STATE.PAID, "token-" + productID));
        products.getChildAt(1).performClick();
        TestSupport.waitUntil(() -> StubServer.user(me).point == 300);
        TestSupport.waitUntil(() -> purchase.getString(R.string.purchasePointVC_balance, 300)
                .equals(balance.getText().toString()));
        assertEquals(300, SelfUser.get().point);
        // The store's token counts once, and for its own product only.
        assertEquals(300, askServer(me, "point_1200", "token-point_300"));
        assertEquals(300, askServer(me, "point_300", "token-point_300"));
    }
}
