/*
 * Holds a single UserChoiceDetails object from the Google Play Billing library so it can be passed
 * along as one payload value.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.android.billingclient.api.UserChoiceDetails;

final class GooglePlayUserChoiceDetailsPayload {
	@NonNull
	private final UserChoiceDetails userChoiceDetails;

	@NonNull
	public UserChoiceDetails getUserChoiceDetails() {
		return this.userChoiceDetails;
	}

	GooglePlayUserChoiceDetailsPayload(@NonNull UserChoiceDetails userChoiceDetails) {
		this.userChoiceDetails = userChoiceDetails;
	}
}
