/*
 * Parses one purchase data JSON string into final fields when constructed and keeps the raw JSON
 * and signature next to them, so callers can read single values through the getters and still pass
 * on the text exactly as received. No setters exist, so a Purchase never changes after
 * construction.
 */
package jp.co.brisarex.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service (v3) reports it: its purchase data JSON and signature.
 */
public class Purchase {

	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	/**
	 * Kept unparsed beside mSignature so both can be handed on exactly as they arrived, not
	 * rebuilt from the parsed fields.
	 */
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;

		// Malformed JSON throws JSONException here, so no half-built Purchase exists. Missing keys
		// do not throw: optString yields an empty string, and optLong and optInt yield 0.
		JSONObject o = new JSONObject(json);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		// The JSON names the SKU productId.
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		// Only the order ID, SKU, time and state are printed; the token, payload and signature are
		// left out.
		return "Purchase orderId:" + mOrderId + " sku:" + mSku + " purchaseTime:" + mPurchaseTime
				+ " purchaseState:" + mPurchaseState;
	}
}
