/*
 * Carries a billing result together with the purchase list that may accompany it. The list may be
 * null, and getPurchases wraps it in an Optional so callers see empty instead of null.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;

final class GooglePlayPurchasesUpdatePayload {
	@NonNull
	private final com.android.billingclient.api.BillingResult billingResult;
	@Nullable
	private final List<com.android.billingclient.api.Purchase> purchases;

	@NonNull
	public com.android.billingclient.api.BillingResult getBillingResult() {
		return this.billingResult;
	}

	@NonNull
	public Optional<List<com.android.billingclient.api.Purchase>> getPurchases() {
		return Optional.ofNullable(this.purchases);
	}

	GooglePlayPurchasesUpdatePayload(@NonNull com.android.billingclient.api.BillingResult billingResult,
			@Nullable List<com.android.billingclient.api.Purchase> purchases) {
		this.billingResult = billingResult;
		this.purchases = purchases;
	}
}
