package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the answer of BillingClient.queryPurchaseHistoryAsync on the main thread; no history is offered, so the records are always null.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<Object> purchaseHistoryRecords);
}
