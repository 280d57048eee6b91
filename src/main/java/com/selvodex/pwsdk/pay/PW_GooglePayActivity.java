/*
 * Drives a one-product purchase through its own billing client. Connection leads to the product
 * query, the product's details lead to the purchase flow, and the first purchased entry is sent to
 * the server. The product and order ids come from the PW_PayService singleton, so it must hold the
 * current order before this screen starts. The connection is ended in onDestroy.
 */
package com.selvodex.pwsdk.pay;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selvodex.pwsdk.base.PW_BaseActivity;
import com.selvodex.pwsdk.service.PW_PayService;

import java.util.ArrayList;
import java.util.List;

/**
 * Buys PW_PayService's product with its own billing client, after the SDK order was made. A paid
 * purchase is sent to the server (googleNotify); once the server delivered it, it is consumed and
 * checkPay is reported. A cancel or any billing failure reports cancelPay. Every end closes the
 * screen.
 */
public class PW_GooglePayActivity extends PW_BaseActivity implements PurchasesUpdatedListener {

	private BillingClient billingClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setListener(this) routes every purchase result to onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Any setup result other than OK ends the pay as cancelled.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					queryProduct();
				} else {
					cancelPay();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	private void queryProduct() {
		List<String> skuList = new ArrayList<String>();
		// Exactly one product id is queried, as a one-time in-app product, not a subscription.
		skuList.add(PW_PayService.getInstance().getProductId());
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// An error result, a null list and an empty list all end the same way, as a
				// cancelled pay.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
					cancelPay();
					return;
				}
				// Only the first details entry is used to build the purchase flow.
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
				// An OK launch only means the flow is showing; its result arrives later in
				// onPurchasesUpdated.
				if (billingClient.launchBillingFlow(PW_GooglePayActivity.this, flowParams).getResponseCode() != BillingClient.BillingResponseCode.OK) {
					cancelPay();
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				// Only the first PURCHASED entry is sent; an update holding only a PENDING
				// purchase finds none and falls through to cancelPay.
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					notifyServer(purchase);
					return;
				}
			}
		}
		// Reached on any non-OK response, including the user cancelling, on a null list, or when
		// no entry is purchased.
		cancelPay();
	}

	private void notifyServer(final Purchase purchase) {
		// The server gets the SDK order id plus the purchase JSON and its signature, so it can
		// check the purchase before delivering it.
		PW_PayService.getInstance().googlePayNotify(PW_PayService.getInstance().getSdkOrderId(), purchase.getOriginalJson(), purchase.getSignature(), new PW_ConsumeInterface() {
			@Override
			public void success() {
				// The server replies on a network thread; billing and the screen are used on the
				// main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						consume(purchase);
					}
				});
			}

			@Override
			public void failed() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelPay();
					}
				});
			}
		});
	}

	private void consume(Purchase purchase) {
		// Consuming the purchase token lets the same product be bought again.
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				// The consume result is not checked, so checkPay and finish follow whether or not
				// consuming worked.
				PW_PayService.getInstance().checkPay();
				finish();
			}
		});
	}

	private void cancelPay() {
		// The pay is reported as cancelled before the screen closes, as at every failing end here.
		PW_PayService.getInstance().cancelPay();
		finish();
	}

	@Override
	protected void onDestroy() {
		// The connection is released before the activity is torn down.
		billingClient.endConnection();
		super.onDestroy();
	}
}
