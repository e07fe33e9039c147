/*
 * Keeps the raw JSON and the signature exactly as given, next to three fields read from the JSON.
 * Every field is set only in the constructor, and the getters expose them read-only.
 */
package com.alsalin.games.worldship.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON that Play signed.
 */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Throws JSONException when the text is not a JSON object. IabHelper's callers turn that
		// into a failure result.
		JSONObject o = new JSONObject(mOriginalJson);
		// optString gives an empty string for a missing key, so JSON without orderId still builds
		// a Purchase whose order id is "".
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
