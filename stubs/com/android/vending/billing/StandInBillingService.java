package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, which is not part of this project. It holds what is
 * owned, and answers unpaid: Play's purchase screen ends cancelled unless setPaid has been called
 * with a private key, and then it ends with purchase JSON signed with that key. Register it as
 * Play's service for the intent IabHelper binds.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
	private final Context mContext;
	private PrivateKey mPaidKey = null;
	private String mScreenSku = null;
	private int mOrders = 0;
	/** Owned purchases by token: product id, purchase JSON, signature. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public StandInBillingService(Context context) {
		mContext = context;
	}

	/** Makes the purchase screen end paid, signing with this key. Only tests call it. */
	public synchronized void setPaid(PrivateKey key) {
		mPaidKey = key;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0, whatever the version or type; Play answers with an error code for ones it does
		// not support.
		return 0;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(sku)) {
				bundle.putInt("RESPONSE_CODE", 7);
				return bundle;
			}
		}
		mScreenSku = sku;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * Plays the purchase screen of the last buy intent and gives its result data. The result code
	 * is Activity.RESULT_OK when RESPONSE_CODE is 0, else Activity.RESULT_CANCELED.
	 */
	public synchronized Intent playPurchaseScreen() throws Exception {
		Intent result = new Intent();
		if (mPaidKey == null || mScreenSku == null) {
			return result.putExtra("RESPONSE_CODE", 1);
		}
		++mOrders;
		String token = "token." + mOrders + "." + System.nanoTime();
		// Carries only three fields; Play's purchase JSON also has packageName, purchaseTime and
		// purchaseState.
		String json = new JSONObject().put("orderId", "GPA.STANDIN-" + mOrders)
				.put("productId", mScreenSku).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mPaidKey);
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.put(token, new String[] { mScreenSku, json, signature });
		mScreenSku = null;
		return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	public static int resultCode(Intent screenResult) {
		return screenResult.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			data.add(owned[1]);
			signatures.add(owned[2]);
		}
		Bundle bundle = new Bundle();
		// Ignores type and continuationToken, and omits INAPP_PURCHASE_ITEM_LIST, which Play's
		// reply includes.
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
