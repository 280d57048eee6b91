/*
 * Handles the server's receipt check for a Play purchase. On a success reply it first tells
 * payCallback the order id, then consumes the purchase. Once consumption succeeds, it sends
 * purchase tracking events carrying the server's order number and amount, and clears GKManager's
 * current order. A consumption that fails with the general ERROR code calls restorePurchases when
 * shouldRetry is set. Separately, a purchased item that is not yet acknowledged gets acknowledged.
 * A non-success reply reaches payCallback as a failure, and onError does nothing.
 */
package com.lantalix.gksdk.network;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.lantalix.gksdk.GKManager;
import com.lantalix.gksdk.R;

import java.util.HashMap;

public class PurchaseReceiptCallback implements ApiClient.ApiCallback {
    public final GKManager manager;
    public final Purchase purchase;
    /**
     * quantity is unboxed by putDouble after consumption, so it must be non-null by then.
     */
    public final Double quantity;
    public final String productId;
    /**
     * shouldRetry decides whether a consume ERROR leads to restorePurchases.
     */
    public final boolean shouldRetry;


    public PurchaseReceiptCallback(
            GKManager manager,
            Purchase purchase,
            Double quantity,
            String productId,
            boolean shouldRetry
    ) {
        this.manager = manager;
        this.purchase = purchase;
        this.quantity = quantity;
        this.productId = productId;
        this.shouldRetry = shouldRetry;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        Log.e("check receipt", response.data.toString() + " " + response.message + " " + response.code);
        if (!response.isSuccess()) {
            if (manager.payCallback != null) {
                // An empty or null server message is reported as "request failed".
                manager.payCallback.onFailed(TextUtils.isEmpty(response.message) ? "request failed" : response.message);
            }
            return;
        }
        if (manager.payCallback != null) {
            // Success is reported before consumption, so the caller hears success even if the
            // consume call later fails.
            manager.payCallback.onSuccess(purchase.getOrderId());
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // The consume result arrives later on this listener, and the acknowledge step below is
        // issued without waiting for it.
        manager.billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    HashMap<String, Object> ada_params = new HashMap<>();
                    ada_params.put("quantity", quantity);
                    ada_params.put("product_id", productId);
                    ada_params.put("transaction_id", purchase.getPurchaseToken());
                    ada_params.put("order_id", response.data.get("product_order_no"));
                    ada_params.put("role_id", manager.roleId);
                    // The amount arrives as a string and is parsed for the adjust purchase event.
                    // "4.99" becomes 4.99, an empty or missing value stays 0, and non-numeric text
                    // throws NumberFormatException.
                    String amountStr = (String) response.data.get("amount");
                    double amount = 0;
                    if (!TextUtils.isEmpty(amountStr)) {
                        amount = Double.parseDouble(amountStr);
                    }
                    Bundle params = new Bundle();
                    // Both the Firebase Bundle and the adjust purchase use the fixed currency
                    // "USD", and the Bundle's revenue is the raw amount string.
                    params.putString("currency", "USD");
                    params.putDouble("quantity", quantity);
                    params.putString("product_id", productId);
                    params.putString("transaction_id", purchase.getPurchaseToken());
                    params.putString("order_id", (String) response.data.get("product_order_no"));
                    params.putString("revenue", (String) response.data.get("amount"));
                    params.putString("role_id", manager.roleId);
                    GKManager.share().firebaseTrackEvent(manager.application.getApplicationContext(), "purchase", params);

                    GKManager.share().adjustTrackPurchaseEvent(
                            manager.application.getApplicationContext(),
                            manager.application.getString(R.string.gk_adjust_pay_track_code),
                            ada_params,
                            amount,
                            "USD",
                            purchase.getPurchaseToken()
                    );
                    GKManager.share().adjustTrackEvent(
                            manager.application.getApplicationContext(),
                            manager.application.getString(R.string.gk_adjust_pay_uv_track_code),
                            ada_params
                    );
                    Log.e("gksdk", "consume product success");
                    Log.e("current order null", "3");
                    // The current order is cleared only after a successful consume, so on failure
                    // it stays set.
                    manager.currentOrder = null;
                } else {
                    Log.e("gksdk", "consume product failed:"
                            + billingResult.getDebugMessage());
                    // A retry happens only when shouldRetry is true and the code is ERROR, while
                    // any other failure code is just logged.
                    if (shouldRetry
                            && billingResult.getResponseCode()
                            == BillingClient.BillingResponseCode.ERROR) {
                        manager.restorePurchases();
                    }
                }
            }
        });

        // Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged, so
        // pending purchases are skipped, and the acknowledge result is not read.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken());
                manager.billingClient
                        .acknowledgePurchase(acknowledgePurchaseParams.build(),
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    }
                                });
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
    }
}
