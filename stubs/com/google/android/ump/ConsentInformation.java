/*
 * Stand-in for the user consent SDK: a plain local class with only the members this game calls.
 * No form is ever needed: consent is reported as not required.
 */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
	public static final class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;

		private ConsentStatus() {
		}
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	private int status = ConsentStatus.UNKNOWN;

	/** Always succeeds, with status NOT_REQUIRED. */
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
		status = ConsentStatus.NOT_REQUIRED;
		success.onConsentInfoUpdateSuccess();
	}

	public boolean isConsentFormAvailable() {
		return false;
	}

	public int getConsentStatus() {
		return status;
	}
}
