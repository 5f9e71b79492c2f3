package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the answer of BillingClient.getBillingConfigAsync on the main thread; no billing config is offered, so the config is always null.
 */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(@NonNull BillingResult billingResult, @Nullable Object billingConfig);
}
