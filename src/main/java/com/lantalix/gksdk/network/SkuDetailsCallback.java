/*
 * Receives the SKU query started by GKPayHandleActivity and launches the purchase screen from
 * GKManager's payActivity for the first SKU returned. When the list is null or empty, or
 * launchBillingFlow returns anything but OK, it clears the current order and reports the failure
 * through payCallback when one is set.
 */
package com.lantalix.gksdk.network;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lantalix.gksdk.GKManager;

import java.util.List;

public class SkuDetailsCallback implements SkuDetailsResponseListener {
    public final GKManager manager;

    public SkuDetailsCallback(GKManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(0))
                    .build();
            int code = manager.billingClient.launchBillingFlow(
                    manager.payActivity,
                    billingFlowParams
            ).getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) {
                Log.e("gksdk", "start billing success");
            } else {
                manager.currentOrder = null;
                if (manager.payCallback != null) {
                    // The failure text ends with the integer response code from launchBillingFlow.
                    manager.payCallback.onFailed("start billing failed " + code);
                }
            }
        } else {
            manager.currentOrder = null;
            if (manager.payCallback != null) {
                manager.payCallback.onFailed("no sku list");
            }
        }
    }
}
