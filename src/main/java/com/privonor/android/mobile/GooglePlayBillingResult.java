/*
 * Wraps a billing result from the directly linked Google Play Billing library and classifies its
 * response code. isSuccessful matches the OK code, and isRecoverable matches the
 * service-disconnected and network-error codes, both through isAnyOf. toBillingResult copies the
 * code and debug message into the package's BillingResult.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class GooglePlayBillingResult {
	@NonNull
	private static final List<Integer> RECOVERABLE_RESPONSE_CODES = Arrays.asList(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.NETWORK_ERROR);
	@NonNull
	private static final List<Integer> SUCCESSFUL_RESPONSE_CODES = Collections.singletonList(BillingClient.BillingResponseCode.OK);
	@NonNull
	private final com.android.billingclient.api.BillingResult nativeBillingResult;

	@NonNull
	public com.android.billingclient.api.BillingResult getNativeBillingResult() {
		return this.nativeBillingResult;
	}

	public BillingResult toBillingResult() {
		return BillingResult.create(getNativeBillingResult().getResponseCode(), getNativeBillingResult().getDebugMessage());
	}

	@AnyThread
	public boolean isRecoverable() {
		return isAnyOf(RECOVERABLE_RESPONSE_CODES);
	}

	@AnyThread
	public boolean isSuccessful() {
		return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
	}

	@AnyThread
	private boolean isAnyOf(@NonNull List<Integer> billingResponseCodes) {
		// Each listed code is an Integer and getResponseCode returns an int, so == unboxes and
		// compares values, not references.
		return billingResponseCodes.stream().anyMatch(billingResponseCode -> billingResponseCode == getNativeBillingResult().getResponseCode());
	}

	@NonNull
	@AnyThread
	public static GooglePlayBillingResult of(@NonNull com.android.billingclient.api.BillingResult nativeBillingResult) {
		return new GooglePlayBillingResult(nativeBillingResult);
	}

	public GooglePlayBillingResult(@NonNull com.android.billingclient.api.BillingResult nativeBillingResult) {
		this.nativeBillingResult = nativeBillingResult;
	}
}
