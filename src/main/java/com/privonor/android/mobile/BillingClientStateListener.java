package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the outcome of BillingClient.startConnection on the main thread.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
