/*
 * Bundles an order's details as immutable final fields, from the order id and payment token
 * through the SKU, quantity and optional payload, transaction and account ids to the payments
 * activity configuration.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;

/**
 * A store order being paid for: its id and payment token, what it buys and where it is paid.
 */
@AnyThread
final class OrderInfo {
    final long orderId;
    @NonNull
    final AccessToken accessToken;
    @NonNull
    final NonEmptyString skuNe;
    /**
     * How many units of the SKU are bought; no range is checked here.
     */
    final int quantity;
    /**
     * The nullable fields are stored as given, and null means the order has no such value.
     */
    @Nullable
    final String developerPayload;
    @Nullable
    final String externalTransactionId;
    @Nullable
    final String obfuscatedAccountId;
    @Nullable
    final String obfuscatedProfileId;
    @NonNull
    final ConfigWithoutIntegration.Payments.Activity activity;

    /**
     * Only assigns and checks nothing, so callers must supply the non-null fields.
     */
    OrderInfo(long orderId, @NonNull AccessToken accessToken, @NonNull NonEmptyString skuNe, int quantity,
              @Nullable String developerPayload, @Nullable String externalTransactionId,
              @Nullable String obfuscatedAccountId, @Nullable String obfuscatedProfileId,
              @NonNull ConfigWithoutIntegration.Payments.Activity activity) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.quantity = quantity;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.activity = activity;
    }
}
