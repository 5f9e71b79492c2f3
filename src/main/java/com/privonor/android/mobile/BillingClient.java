/*
 * Exposes the store's billing operations as one public object that forwards every call to an
 * IBillingClientImpl chosen at build time. The Builder collects a Context, a Config and a
 * PurchasesUpdatedListener. It bundles them with the application context and a new ThreadPool into
 * BillingClientImplArgs for a BillingClientImplPrivonor. Listener-based methods return at once and
 * report later, while isFeatureSupported, getConnectionState and both launchBillingFlow overloads
 * answer directly. The nested annotations name the response codes and the feature strings that
 * results and isFeatureSupported use.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.annotation.UiThread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The library's public entry: a billing client of the store that the Config's integration names.
 * Build one with newBuilder, start its connection, and make each call through it; each call goes to
 * the client of the integration. A client that has ended its connection can't be started again.
 */
public final class BillingClient {
    /**
     * Set once in the constructor; the client keeps no other state, so the connection state lives
     * in the impl.
     */
    @NonNull
    private final IBillingClientImpl impl;

    /**
     * Private, so Builder.build is the only way to get a client.
     */
    private BillingClient(@NonNull IBillingClientImpl impl) {
        this.impl = impl;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    /** The config and the purchases listener are required. */
    public static final class Builder {
        @NonNull
        private final Context context;
        /**
         * Both stay null until their setters run; setters may be called in any order or
         * repeatedly, and the last value wins.
         */
        @Nullable
        private Config config;
        @Nullable
        private PurchasesUpdatedListener listener;

        private Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder setConfig(@NonNull Config config) {
            this.config = config;
            return this;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public BillingClient build() throws IllegalArgumentException {
            // A missing value fails here, before any thread pool or impl is created.
            if (config == null || listener == null) {
                throw new IllegalArgumentException("A config and a purchases listener are required");
            }
            // The application context is used instead of the given one, and each build makes its
            // own ThreadPool, so two clients share no pool.
            final BillingClientImplArgs args =
                    new BillingClientImplArgs(config, context.getApplicationContext(), new ThreadPool(), listener);
            // The impl gets the config's integration as a separate argument beside the args
            // returned by excludeIntegration.
            return new BillingClient(new BillingClientImplPrivonor(config.getIntegration(), args.excludeIntegration()));
        }
    }

    @AnyThread
    public void startConnection(@NonNull BillingClientStateListener listener) {
        // Returns at once; the outcome reaches the state listener.
        impl.startConnection(listener);
    }

    @AnyThread
    public void endConnection() {
        impl.endConnection();
    }

    @AnyThread
    @NonNull
    public IBillingConnectionState getConnectionState() {
        // Asked of the impl on every call, so the value can differ between calls.
        return impl.getBillingConnectionState();
    }

    @AnyThread
    @NonNull
    public BillingResult isFeatureSupported(@FeatureType @NonNull String feature) {
        return impl.isFeatureSupported(feature);
    }

    @UiThread
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        // Runs on the UI thread and returns its BillingResult directly, unlike the query methods,
        // which answer through listeners.
        return impl.launchBillingFlow(activity, params);
    }

    @UiThread
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params) {
        // Overload resolution on the static params type decides which impl method runs.
        return impl.launchBillingFlow(activity, params);
    }

    @AnyThread
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                         @NonNull ProductDetailsResponseListener listener) {
        impl.queryProductDetailsAsync(params, listener);
    }

    @AnyThread
    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        impl.queryPurchasesAsync(params, listener);
    }

    @AnyThread
    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params,
                                          @NonNull PurchaseHistoryResponseListener listener) {
        impl.queryPurchaseHistoryAsync(params, listener);
    }

    @AnyThread
    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
        impl.consumeAsync(params, listener);
    }

    @AnyThread
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        // As with the other async calls, the answer arrives through the listener, whose interface
        // states it is called on the main thread.
        impl.acknowledgePurchase(params, listener);
    }

    @AnyThread
    public void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener) {
        impl.validateAsync(params, listener);
    }

    @AnyThread
    public void getBillingConfigAsync(@NonNull GetBillingConfigParams params,
                                      @NonNull BillingConfigResponseListener listener) {
        impl.getBillingConfigAsync(params, listener);
    }

    @AnyThread
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
        // The token comes back through the callback rather than as a return value.
        impl.getAuthenticationToken(callback);
    }

    /** Response codes of a BillingResult. */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    @IntDef({
            // Source-retained, so the compiler and lint check int arguments against these
            // constants, but nothing of the annotation remains at run time.
            BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.OK,
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR,
            BillingResponseCode.ITEM_NOT_OWNED,
            BillingResponseCode.NETWORK_ERROR,
    })
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        // Cancelled runs of AsyncRetryScheduler report this code.
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    /** Features that isFeatureSupported answers for. */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    @StringDef({
            // Also source-only; isFeatureSupported receives a plain String at run time, so a value
            // outside this set still reaches the impl.
            FeatureType.SUBSCRIPTIONS,
            FeatureType.SUBSCRIPTIONS_UPDATE,
            FeatureType.ALTERNATE_BILLING_ONLY,
            FeatureType.PRODUCT_DETAILS,
            FeatureType.IN_APP_MESSAGING,
            FeatureType.PRICE_CHANGE_CONFIRMATION,
            FeatureType.BILLING_CONFIG,
    })
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String ALTERNATE_BILLING_ONLY = "jjj";
        String PRODUCT_DETAILS = "fff";
        String IN_APP_MESSAGING = "bbb";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String BILLING_CONFIG = "ggg";
    }
}
