/*
 * Binds Play's billing service in startSetup and keeps it in mService, which every later call
 * uses, so setup must finish before buying, querying or consuming. A purchase spans two calls that
 * share mRequestCode and mPurchaseListener: launchPurchaseFlow opens Play's screen from an
 * activity, and handleActivityResult, given that activity's result, checks the signature and
 * reports to the stored listener. queryInventoryAsync and consumeAsync each start a new thread and
 * post their listener back through mMainHandler. Each outcome reaches a listener as an IabResult,
 * carrying either Play's own code or one of the negative codes defined here.
 */
package com.alsalin.games.worldship.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Client of Play's in-app billing service (API version 3, items of type "inapp"). Service calls
 * of the *Async methods run off the UI thread; every listener runs on the main thread. Purchase
 * data is trusted only when its signature verifies against the public key given here.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes come from this helper, not from Play, whose response codes are zero or
	 * positive, so the two sets never overlap.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Built on the main looper, so the worker threads can post listener calls back to the main
	 * thread.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Stays -1 until launchPurchaseFlow stores a code, so every result that arrives before the
	 * first purchase falls through handleActivityResult as not ours.
	 */
	int mRequestCode = -1;
	/**
	 * Held from launchPurchaseFlow until handleActivityResult; dispose clears it.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context, so the helper and its service binding keep no reference to the
		// activity that created them.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks for API version 3 and type inapp. Any nonzero answer reaches the
					// listener as a failed IabResult; an exception becomes -1001.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls on mService throw NullPointerException.
				// launchPurchaseFlow and the async methods catch it and report a failure code.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// False means no Play service answered the intent. The connection is dropped so that
		// dispose does not unbind something that was never bound.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Can run twice: the second time mServiceConn is null and nothing is unbound.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Calls the service on the caller's thread, unlike the async methods, with an empty developer
	 * payload. Every failure reaches the listener with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts, because this code is the only thing that later ties
			// the activity result to this purchase.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, "Failed to launch the purchase flow", e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Finishes a purchase started by launchPurchaseFlow. Returns false for another request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// A missing RESPONSE_CODE reads as 0, so the result code alone decides; null data counts
		// as a bad response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Example: pressing Back on Play's screen gives RESULT_CANCELED with response 0,
			// reported as -1005; a Play error such as 7 is passed on as 7.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
					? IABHELPER_USER_CANCELLED : response, "Purchase not completed"), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// An unverified purchase never reaches the listener; it gets -1003 and a null purchase.
		if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed"), null);
			return true;
		}
		try {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature));
		} catch (Exception e) {
			// The Purchase constructor throws JSONException on malformed JSON, which lands here as
			// -1002.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
		}
		return true;
	}

	/**
	 * Fetches a single page only: the continuation token sent is null, and none in the reply is
	 * read.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The loop runs only on response 0. Another code leaves the inventory empty
					// but still reaches the listener with that code. Entries that fail
					// verification are skipped without a report.
					for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); ++i) {
						if (verifyPurchase(data.get(i), signatures.get(i))) {
							inv.mPurchases.add(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
						}
					}
				} catch (Exception e) {
					// Any exception lands here, including lists missing from the reply. Purchases
					// already added stay in the inventory the listener receives.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Inventory refresh");
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// Consumption goes by purchase token, not order id; a Purchase whose JSON had
					// no purchaseToken sends an empty string.
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getOrderId());
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * SHA1withRSA over the purchase JSON with the Base64 X.509 public key. Any error is a failure.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		// Parses the key again on every call. A null argument, a key that is bad Base64 or not
		// RSA, or a signature that does not match all end in the catch and count as unverified.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
					android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT))));
			// getBytes uses the platform charset, which is UTF-8 on Android.
			sig.update(purchaseData.getBytes());
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}
}
