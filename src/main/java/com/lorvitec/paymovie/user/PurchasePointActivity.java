/*
 * Shows the user's point balance and one tappable row per product in PRODUCT_IDS. A tap checks the
 * network, then asks StoreBilling for the payment. Only a paid purchase sends the product ID and
 * purchase token to APIManager.purchasePointAction. On a true answer the user is saved to
 * preferences and a success toast shows, otherwise a failure toast shows, and either way the
 * balance label is redrawn from SelfUser. onResume also redraws it, so coming back to the screen
 * shows the current value.
 */
package com.lorvitec.paymovie.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;

import storebilling.StoreBilling;

/**
 * Buying points: the store takes the payment, then the server verifies the purchase token,
 * adds the product's points and answers the new balance (copied into SelfUser.point).
 */
public class PurchasePointActivity extends BaseActivity {

    /**
     * Store product IDs; the number after "point_" is the points the product gives.
     */
    public static final String[] PRODUCT_IDS = {"point_100", "point_300", "point_600", "point_1200"};

    private TextView balanceTextView;
    private LinearLayout productLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_point);
        setTitle(getString(R.string.purchasePointVC_title));

        balanceTextView = (TextView) findViewById(R.id.purchasePointBalanceTextView);
        productLayout = (LinearLayout) findViewById(R.id.purchasePointProductLayout);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Rows follow PRODUCT_IDS order, and each click listener captures its own final productID.
        for (final String productID : PRODUCT_IDS) {
            // attachToRoot is false, so the row gets productLayout's layout params but is attached
            // only by the addView below.
            TextView row = (TextView) inflater.inflate(R.layout.settings_row, productLayout, false);
            // The label uses the parsed points, so "point_300" shows 300.
            row.setText(getString(R.string.purchasePointVC_product, getProductPoints(productID)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(productID);
                }
            });
            productLayout.addView(row);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadUI();
    }

    @Override
    public void reloadUI() {
        // The balance comes from the in-memory SelfUser, so it reflects whatever the purchase
        // callback left there.
        balanceTextView.setText(getString(R.string.purchasePointVC_balance, SelfUser.get().point));
    }

    /**
     * For "point_1200", indexOf('_') is 5 and substring(6) is "1200", which parses to 1200. An ID
     * without '_' gives indexOf -1, so the whole string is parsed and throws
     * NumberFormatException.
     */
    static int getProductPoints(String productID) {
        return Integer.parseInt(productID.substring(productID.indexOf('_') + 1));
    }

    private void purchase(final String productID) {
        // Offline, the store is never opened and no payment starts.
        if (!Helper.isNetworkAvailable()) {
            FaceToast.showNetworkUnstableToast(getActivity());
            return;
        }
        StoreBilling.purchase(productID, new StoreBilling.PurchaseListener() {
            @Override
            public void onPurchaseResult(StoreBilling.Purchase purchase) {
                if (!purchase.isPaid()) {
                    // Not paid: nothing goes to the server and no points are added.
                    FaceToast.showNoticeToast(getActivity(), getString(R.string.purchasePointVC_unpaid));
                    return;
                }
                APIManager.purchasePointAction(productID, purchase.purchaseToken, new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean data) {
                        // A null answer is handled the same as false.
                        if (data != null && data) {
                            SelfUser.get().saveSelfUser();
                            FaceToast.showCompleteToast(getActivity());
                        } else {
                            FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                        }
                        // Runs on both branches, so the label always matches SelfUser after the
                        // call returns.
                        reloadUI();
                    }
                }).run(getActivity());
            }
        });
    }
}
