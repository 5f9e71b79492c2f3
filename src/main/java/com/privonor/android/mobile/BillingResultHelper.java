package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Shared results. Each is one instance, so a result can be recognised by reference.
 */
final class BillingResultHelper {
    private BillingResultHelper() {}

    @NonNull
    static final BillingResult OK = BillingResult.create(0, "");
    @NonNull
    static final BillingResult USER_CANCELED = BillingResult.create(1, "The user cancelled the purchase");
    @NonNull
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(-1, "The client is not connected");
    @NonNull
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(5, "The client is already connecting");
    @NonNull
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(5, "The product list is empty");
    @NonNull
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(-2, "Purchasing more than one product at once is not supported");
    @NonNull
    static final BillingResult VIRTUAL_CURRENCY_NOT_PURCHASABLE = BillingResult.create(5, "Virtual currency can't be purchased as a product");
    @NonNull
    static final BillingResult NOT_SUPPORTED = BillingResult.create(-2, "Not supported");
    @NonNull
    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(-2, "Subscriptions are not supported");
    @NonNull
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(-2, "Subscription updates are not supported");
    @NonNull
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(-2, "Alternative billing is not supported");
    @NonNull
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(-2, "In-app messages are not supported");
    @NonNull
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(-2, "Price change confirmation is not supported");
    @NonNull
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(-2, "Billing config is not supported");
    @NonNull
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(5, "Unknown feature");
}
