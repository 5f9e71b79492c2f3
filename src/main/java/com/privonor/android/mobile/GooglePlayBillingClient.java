package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * Holds one client of the Google Play Billing library.
 */
final class GooglePlayBillingClient {

	@NonNull
	private final com.android.billingclient.api.BillingClient billingClient;

	GooglePlayBillingClient(@NonNull final com.android.billingclient.api.BillingClient billingClient) {
		this.billingClient = billingClient;
	}

	/** Ends the client's connection; the client is not usable afterwards. */
	@AnyThread
	void shutdown() {
		billingClient.endConnection();
	}
}
