package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the outcome of BillingClient.queryPurchasesAsync on the main thread.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
