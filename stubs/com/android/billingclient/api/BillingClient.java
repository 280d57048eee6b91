// Stand-in for Play Billing's BillingClient: answers locally, purchases end cancelled unless a test
// has made the next one paid; history holds only records a test added.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final List<String> consumedTokens = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> acknowledgedTokens = Collections.synchronizedList(new ArrayList<String>());
    private static final List<PurchaseHistoryRecord> history = Collections.synchronizedList(new ArrayList<PurchaseHistoryRecord>());
    private static boolean nextPurchasePaid = false;

    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public static void addHistoryRecord(PurchaseHistoryRecord record) {
        history.add(record);
    }

    public static void reset() {
        consumedTokens.clear();
        acknowledgedTokens.clear();
        history.clear();
        nextPurchasePaid = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; Play Billing's real build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds, but only on a later main-looper turn, so isReady stays false until the
     * looper idles. onBillingServiceDisconnected is never called, unlike a real connection that
     * can drop.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Returns details with OK for every requested sku, known or not, whereas Play Billing returns
     * only products that exist.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Shows no purchase screen and does not check isReady, unlike the real client. The paid flag
     * is read once and cleared, so every flow after a paid one ends cancelled unless a test sets
     * the flag again.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        final String sku = params.skuDetails.getSku();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "canceled"), null);
                    return;
                }
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(paidPurchase(sku));
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static Purchase paidPurchase(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "order-" + UUID.randomUUID());
            json.put("productId", sku);
            json.put("quantity", 1);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseState", 0);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>(history);
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), records);
            }
        });
    }

    /**
     * Always answers OK, whatever the token, unlike Play Billing, which rejects unknown tokens;
     * the token is also recorded for tests.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.purchaseToken;
        consumedTokens.add(token);
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        acknowledgedTokens.add(params.purchaseToken);
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }
}
