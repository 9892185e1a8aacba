/*
 * Buys in-app products from Google Play for Unity and reports each result back to Unity. init
 * builds the shared billingClient and starts its connection, so it must run before pay. pay looks
 * up the product and launches the purchase flow for the first match. The billing library then
 * calls onPurchasesUpdated, which consumes each purchase; Unity hears of a success only after the
 * consume succeeds. Every failure goes through payFailed as "<code> <debug message>". onDestroy
 * ends the connection.
 */
package com.belrevik.KingAndDungeons;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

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
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Google Play billing for the game's gold. A bought item is consumed and then reported to Unity as
 * onPaySuccessed with the purchase's JSON; every other outcome is reported as onPayFailed with the
 * response code and debug message.
 */
public class GoogleIAPManager implements PurchasesUpdatedListener {

	private Activity mAct;
	/**
	 * Package-private so that tests can put a mock in its place. init replaces it, so any
	 * substitute must be set after init.
	 */
	BillingClient billingClient;

	public void init(Activity activity) {
		mAct = activity;
		// setListener(this) sends every purchase outcome, including a launch that fails, to
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// The setup result is only logged. pay neither waits for it nor checks it.
				Log.i("GoogleIAPManager", "billing setup: " + describe(billingResult));
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.i("GoogleIAPManager", "billing service disconnected");
			}
		});
	}

	/**
	 * Looks up payInfo's productId as an in-app product and starts its purchase; the outcome reaches
	 * onPurchasesUpdated.
	 */
	public void pay(Map<String, String> payInfo) {
		final String productId = payInfo.get("productId");
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(productId))
				.setType(BillingClient.SkuType.INAPP)
				.build();
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// A failed query is passed on unchanged, so Unity sees the library's own code and
				// message.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					payFailed(billingResult);
				} else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
					// An OK query that finds no product becomes ITEM_UNAVAILABLE. For productId
					// gold_100, Unity gets "4 No details for gold_100".
					payFailed(BillingResult.newBuilder()
							.setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
							.setDebugMessage("No details for " + productId)
							.build());
				} else {
					// A launch that fails is also reported to onPurchasesUpdated.
					billingClient.launchBillingFlow(mAct, BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetailsList.get(0))
							.build());
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// A null list counts as a failure even with an OK code. An OK code with an empty list
		// loops zero times and sends nothing to Unity.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
			payFailed(billingResult);
			return;
		}
		for (final Purchase purchase : purchases) {
			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			billingClient.consumeAsync(params, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult consumeResult, String purchaseToken) {
					if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// The callback reports the purchase captured from the loop, so each
						// consume reports its own JSON. The purchaseToken argument goes unused.
						UnityPlayer.UnitySendMessage("Scene", "onPaySuccessed", purchase.getOriginalJson());
					} else {
						payFailed(consumeResult);
					}
				}
			});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing library takes its results through onPurchasesUpdated, so nothing to do here.
	}

	public void onDestroy() {
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}

	private static void payFailed(BillingResult billingResult) {
		UnityPlayer.UnitySendMessage("Scene", "onPayFailed", describe(billingResult));
	}

	private static String describe(BillingResult billingResult) {
		// Joins the code and the message with one space; code 1 and "cancelled" give "1
		// cancelled".
		return billingResult.getResponseCode() + " " + billingResult.getDebugMessage();
	}
}
