package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the answer of BillingClient.acknowledgePurchase on the main thread.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
