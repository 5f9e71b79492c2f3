/*
 * Holds fixed BillingResults that the client returns for success and for common refusals, each
 * built once when the class loads. Each pairs a response code from
 * BillingClient.BillingResponseCode with a fixed message.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Shared results. Each is one instance, so a result can be recognised by reference.
 */
final class BillingResultHelper {
    private BillingResultHelper() {}

    /**
     * Code 0, the only shared result here that reports success.
     */
    @NonNull
    static final BillingResult OK = BillingResult.create(BillingClient.BillingResponseCode.OK, "");
    @NonNull
    static final BillingResult USER_CANCELED = BillingResult.create(BillingClient.BillingResponseCode.USER_CANCELED, "The user cancelled the purchase");
    /**
     * Code -1, the only result here that signals a missing connection rather than a request or
     * feature problem.
     */
    @NonNull
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected");
    /**
     * Uses DEVELOPER_ERROR (5) rather than SERVICE_DISCONNECTED for a repeated connect.
     */
    @NonNull
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "The client is already connecting");
    @NonNull
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "The product list is empty");
    /**
     * Code -2, the same code as the per-feature refusals below, so only the message or the
     * reference tells them apart.
     */
    @NonNull
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Purchasing more than one product at once is not supported");
    /**
     * Code 5, unlike the unsupported-feature results: it marks a wrong request rather than a
     * missing capability.
     */
    @NonNull
    static final BillingResult VIRTUAL_CURRENCY_NOT_PURCHASABLE = BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Virtual currency can't be purchased as a product");
    @NonNull
    static final BillingResult NOT_SUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported");
    /**
     * These per-feature results all share code -2 and differ only in their message.
     */
    @NonNull
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscriptions are not supported");
    @NonNull
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscription updates are not supported");
    @NonNull
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Alternative billing is not supported");
    @NonNull
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "In-app messages are not supported");
    @NonNull
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Price change confirmation is not supported");
    @NonNull
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Billing config is not supported");
    /**
     * Code 5 rather than -2, so an unknown feature string counts as a developer error, unlike a
     * known but unsupported feature.
     */
    @NonNull
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Unknown feature");
}
