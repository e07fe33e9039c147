/*
 * IabHelper builds one of these for each outcome; every nonzero code, the helper's negative ones
 * included, is a failure.
 */
package com.alsalin.games.worldship.util;

/**
 * Outcome of a billing call: the response code and a message. Response 0 is success.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message: new IabResult(7, "Unable to buy item") prints as
		// "IabResult: Unable to buy item (response: 7)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage;
	}
}
