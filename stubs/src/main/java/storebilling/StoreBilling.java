/*
 * Stand-in for an app-store billing library (the Play store's in-app billing), because that
 * library is not served by Maven Central and no store account exists for this app. It never
 * takes money: the default purchase handler answers UNPAID for every product. Only tests may
 * plug in another handler through setPurchaseHandler. The store keeps the tokens of the paid
 * purchases it reported, which the server stand-in checks through isPaidPurchase.
 */
package storebilling;

import java.util.HashMap;
import java.util.Map;

public class StoreBilling {

    public enum STATE {
        PAID, UNPAID
    }

    /**
     * The store's answer to one purchase: its state and, when paid, the purchase token the
     * server verifies.
     */
    public static class Purchase {
        public final String productID;
        public final STATE state;
        public final String purchaseToken;

        public Purchase(String productID, STATE state, String purchaseToken) {
            this.productID = productID;
            this.state = state;
            this.purchaseToken = purchaseToken == null ? "" : purchaseToken;
        }

        public boolean isPaid() {
            return state == STATE.PAID && !purchaseToken.isEmpty();
        }
    }

    /**
     * Answers a purchase request for one product.
     */
    public interface PurchaseHandler {
        Purchase purchase(String productID);
    }

    public interface PurchaseListener {
        void onPurchaseResult(Purchase purchase);
    }

    private static final PurchaseHandler UNPAID_HANDLER = new PurchaseHandler() {
        @Override
        public Purchase purchase(String productID) {
            return new Purchase(productID, STATE.UNPAID, "");
        }
    };

    private static PurchaseHandler handler = UNPAID_HANDLER;

    /** The product of each paid purchase reported, by its token. */
    private static final Map<String, String> paidPurchases = new HashMap<String, String>();

    /**
     * Replaces the purchase handler; null restores the default one, which answers UNPAID.
     */
    public static void setPurchaseHandler(PurchaseHandler purchaseHandler) {
        handler = purchaseHandler == null ? UNPAID_HANDLER : purchaseHandler;
    }

    /**
     * Asks the store to buy productID and reports the answer to listener.
     */
    public static void purchase(String productID, PurchaseListener listener) {
        Purchase purchase = handler.purchase(productID);
        if (purchase == null) {
            purchase = new Purchase(productID, STATE.UNPAID, "");
        }
        if (purchase.isPaid()) {
            synchronized (paidPurchases) {
                paidPurchases.put(purchase.purchaseToken, purchase.productID);
            }
        }
        listener.onPurchaseResult(purchase);
    }

    /**
     * The store's answer to a server verifying a purchase: whether it reported the token for a
     * paid purchase of productID.
     */
    public static boolean isPaidPurchase(String productID, String purchaseToken) {
        synchronized (paidPurchases) {
            return productID.equals(paidPurchases.get(purchaseToken));
        }
    }
}
