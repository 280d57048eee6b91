/*
 * Creates a server-side order from the JSON order passed in the launching intent, then hands the
 * product to the billing client held by the shared GKManager. onCreate shows a progress dialog,
 * decodes the "order" extra into GKOrderInfo, builds a form body and posts it to /pay/pay_order.
 * The reply callback closes the dialog and this activity before acting on the reply. On success it
 * stores the server's order id on the order, makes it GKManager's current order and queries SKU
 * details, and SkuDetailsCallback then launches the purchase. Each failure path here reports
 * through GKManager's payCallback when one is set.
 */
package com.lantalix.gksdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.Gson;

import com.lantalix.gksdk.network.ApiClient;
import com.lantalix.gksdk.network.ApiResponse;
import com.lantalix.gksdk.network.BaseActivity;
import com.lantalix.gksdk.network.SkuDetailsCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class GKPayHandleActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showProgressDialog();
        String orderString = getIntent().getStringExtra("order");
        Gson gson = new Gson();
        GKOrderInfo orderInfo = gson.fromJson(orderString, GKOrderInfo.class);
        ApiClient apiClient = ApiClient.instance;
        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                dismissProgressDialog();
                // The activity finishes before the reply is handled, so the rest of this callback
                // works only from GKManager state and the captured orderInfo.
                finish();
                if (response.isSuccess()) {
                    String async_order_id = (String) response.data.get("order_id");
                    Log.e("GK Pay Log (pay order)", "pid:" + orderInfo.product_id + " oid:" + async_order_id);
                    // The server's order id replaces the caller's extras_params on the shared
                    // order, so later steps that read currentOrder see the server id.
                    orderInfo.extras_params = async_order_id;
                    Log.e("current order", orderInfo.product_id);
                    GKManager.share().currentOrder = orderInfo;
                    GKManager manager = GKManager.share();
                    BillingClient billingClient = manager.billingClient;
                    GKManager.GKManagerPayCallback payCallback;
                    String failReason;
                    // Both a billing client and an activity are needed, because SkuDetailsCallback
                    // passes payActivity to launchBillingFlow.
                    if (billingClient != null && manager.payActivity != null) {
                        if (!manager.billingConnecting) {
                            // When the client is not ready a connection is started, and the SKU
                            // query below is still sent in the same pass without waiting for the
                            // connection.
                            if (!billingClient.isReady()) {
                                manager.billingClient.startConnection(manager.billingStateListener);
                            }
                            ArrayList<String> skuList = new ArrayList<>();
                            skuList.add(orderInfo.product_id);
                            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                            // Subscription orders query type "subs" and all other orders "inapp",
                            // so an order with is_subs true is looked up as "subs".
                            builder.setSkusList(skuList).setType(orderInfo.is_subs ? "subs" : "inapp");
                            manager.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsCallback(manager));
                            return;
                        }
                        // While a connection is already in progress the order is dropped:
                        // currentOrder is cleared and the caller is told "connecting".
                        manager.currentOrder = null;
                        payCallback = manager.payCallback;
                        if (payCallback == null) {
                            return;
                        }
                        failReason = "connecting";
                    } else {
                        manager.currentOrder = null;
                        payCallback = manager.payCallback;
                        if (payCallback == null) {
                            return;
                        }
                        failReason = "billing or activity empty";
                    }
                    payCallback.onFailed(failReason);
                } else {
                    // A non-success reply passes on the server message, or "request failed" when
                    // the message is empty or null.
                    if (GKManager.share().payCallback != null) {
                        GKManager.share().payCallback.onFailed(TextUtils.isEmpty(response.message) ? "request failed" : response.message);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                dismissProgressDialog();
                finish();
                if (GKManager.share().payCallback != null) {
                    GKManager.share().payCallback.onFailed(errorMessage);
                }
            }
        };
        JSONObject body = new JSONObject();
        try {
            body.put("type", "google_pay");
            body.put("product_id", orderInfo.product_id);
            body.put("quantity", orderInfo.quantity);
            body.put("product_order_no", orderInfo.product_order_no);
            body.put("subject", orderInfo.subject);
            body.put("total", orderInfo.total);
            body.put("game_area", orderInfo.game_area);
            body.put("game_level", orderInfo.game_level);
            body.put("game_role_id", orderInfo.game_role_id);
            body.put("game_role_name", orderInfo.game_role_name);
            body.put("desc", orderInfo.desc);
            body.put("price", orderInfo.price);
            body.put("extras_params", orderInfo.extras_params);
        } catch (Exception e) {
            Log.e("gksdk", e.toString());
        }
        apiClient.postForm(apiClient.baseUrl + "/pay/pay_order", body, callback);
    }
}
