// Stand-in for the Google Play store behind the in-app billing service, which can't be had here.
// It answers unpaid: billing is supported for "inapp", nothing is owned, and a buy intent opens a
// purchase screen whose outcome the host returns (the intent's extras are the purchase it would
// report). Only a test's own addOwnedPurchase call gives it an owned purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingStore extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final ArrayList<JSONObject> mOwned = new ArrayList<JSONObject>();
	private int mOrderCount;

	public StandInBillingStore(Context context) {
		mContext = context;
	}

	/** For tests: the store then reports this item as bought and not yet consumed. */
	public void addOwnedPurchase(String packageName, String sku, String developerPayload) {
		mOwned.add(newPurchase(packageName, sku, developerPayload));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// The stand-in has no catalogue, so no item has details.
		Bundle result = response(isBillingSupported(apiVersion, packageName, type));
		result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		int code = isBillingSupported(apiVersion, packageName, type);
		if (code == RESULT_OK && find(sku, "productId") != null) {
			code = RESULT_ITEM_ALREADY_OWNED;
		}
		Bundle result = response(code);
		if (code == RESULT_OK) {
			JSONObject purchase = newPurchase(packageName, sku, developerPayload);
			Intent screen = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE)
					.putExtra("RESPONSE_CODE", RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
					.putExtra("INAPP_DATA_SIGNATURE", "");
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrderCount, screen,
					PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		int code = isBillingSupported(apiVersion, packageName, type);
		Bundle result = response(code);
		if (code != RESULT_OK) {
			// An error answer holds the response code alone.
			return result;
		}
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned) {
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			signatures.add("");
		}
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(find(purchaseToken, "purchaseToken")) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private JSONObject find(String value, String key) {
		for (JSONObject purchase : mOwned) {
			if (purchase.optString(key).equals(value)) {
				return purchase;
			}
		}
		return null;
	}

	private JSONObject newPurchase(String packageName, String sku, String developerPayload) {
		mOrderCount++;
		try {
			return new JSONObject()
					.put("orderId", "order." + mOrderCount)
					.put("packageName", packageName)
					.put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("developerPayload", developerPayload)
					.put("purchaseToken", "token." + mOrderCount + "." + sku);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
