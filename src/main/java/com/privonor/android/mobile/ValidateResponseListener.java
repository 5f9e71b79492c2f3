package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the outcome of BillingClient.validateAsync on the main thread, with the valid token on success.
 */
public interface ValidateResponseListener {
    void onValidateResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}
