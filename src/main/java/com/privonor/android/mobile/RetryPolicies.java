package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Consumer;

/**
 * Immutable set of optional retry profile overrides, one per operation. Every field is final and
 * each with... method returns a new instance, so an instance never changes after construction. A
 * null field means no override is set for that operation.
 */
public final class RetryPolicies {
    @Nullable
    private final RetryProfile defaultRetryProfileOverride;
    @Nullable
    private final RetryProfile pendingOrderStatusQueryRetryProfileOverride;
    @Nullable
    private final RetryProfile createOrderRetryProfileOverride;
    @Nullable
    private final RetryProfile authenticateRetryProfileOverride;
    @Nullable
    private final RetryProfile queryProductsRetryProfileOverride;
    @Nullable
    private final RetryProfile queryPurchasesRetryProfileOverride;
    @Nullable
    private final RetryProfile consumePurchasesRetryProfileOverride;

    /**
     * Null when no default override is set. The instance from getDefault() returns null from every
     * getter.
     */
    @Nullable
    public RetryProfile getDefaultRetryProfileOverride() {
        return defaultRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getPendingOrderStatusQueryRetryProfileOverride() {
        return pendingOrderStatusQueryRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getCreateOrderRetryProfileOverride() {
        return createOrderRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getAuthenticateRetryProfileOverride() {
        return authenticateRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getQueryProductsRetryProfileOverride() {
        return queryProductsRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getQueryPurchasesRetryProfileOverride() {
        return queryPurchasesRetryProfileOverride;
    }

    @Nullable
    public RetryProfile getConsumePurchasesRetryProfileOverride() {
        return consumePurchasesRetryProfileOverride;
    }

    /**
     * Returns a copy of this RetryPolicies object with one property replaced.
     * Passing null clears the override.
     *
     * @param profile - New RetryProfile value to use with this replacement instance
     * @return A new instance differing from this one by this one new value
     */
    @NonNull
    public RetryPolicies withDefaultRetryProfileOverride(@Nullable RetryProfile profile) {
        return copyWith(s -> s.defaultRetryProfileOverride = profile);
    }

    /**
     * Returns a copy of this RetryPolicies object with one property replaced.
     * Passing null clears the override.
     *
     * @param profile - New RetryProfile value to use with this replacement instance
     * @return A new instance differing from this one by this one new value
     */
    @NonNull
    public RetryPolicies withPendingOrderStatusQueryRetryProfileOverride(@Nullable RetryProfile profile) {
        return copyWith(s -> s.pendingOrderStatusQueryRetryProfileOverride = profile);
    }

    /**
     * Returns a copy of this RetryPolicies object with one property replaced.
     * Passing null clears the override.
     *
     * @param profile - New RetryProfile value to use with this replacement instance
     * @return A new instance differing from this one by this one new value
     */
    @NonNull
    public RetryPolicies withCreateOrderRetryProfileOverride(@Nullable RetryProfile profile) {
        return copyWith(s -> s.createOrderRetryProfileOverride = profile);
    }

    /**
     * Returns a copy of this RetryPolicies object with one property replaced.
     * Passing null clears the override.
     *
     * @param profile - New RetryProfile value to use with this replacement instance
     * @return A new instance differing from this one by this one new value
     */
    @NonNull
    public RetryPolicies withAuthenticateRetryProfileOverride(@Nullable RetryProfile profile) {
        return copyWith(s -> s.authenticateRetryProfileOverride = profile);
    }

    /**
     * Returns a copy of this RetryPolicies object with one property replaced.
     * Passing null clears the override.
     *
     * @param profile - New RetryProfile value to use with this replacement instance
     * @return A new instance differing from this one by this one new value
     */
    @NonNull
    public RetryPolicies withQueryProductsRetryProfileOverride(@Nullable RetryProfile profile) {
        return copyWith(s -> s.queryProductsRetryProfileOverride = profile);
    }

    /**
     * Returns a copy of this RetryPolicies object with one property replaced.
     * Passing null clears the override.
     *
     * @param profile - New RetryProfile value to use with this replacement instance
     * @return A new instance differing from this one by this one new value
     */
    @NonNull
    public RetryPolicies withQueryPurchasesRetryProfileOverride(@Nullable RetryProfile profile) {
        return copyWith(s -> s.queryPurchasesRetryProfileOverride = profile);
    }

    /**
     * Returns a copy of this RetryPolicies object with one property replaced.
     * Passing null clears the override.
     *
     * @param profile - New RetryProfile value to use with this replacement instance
     * @return A new instance differing from this one by this one new value
     */
    @NonNull
    public RetryPolicies withConsumePurchasesRetryProfileOverride(@Nullable RetryProfile profile) {
        return copyWith(s -> s.consumePurchasesRetryProfileOverride = profile);
    }

    /**
     * Each null field becomes "n/a" before the list is built, because List.of inside
     * ListBackport.asList throws NullPointerException on any null element. Without these guards,
     * toString would throw for the default instance, whose fields are all null.
     */
    @Override
    @NonNull
    public String toString() {
        return ListUtils.reduceToString(
            ListBackport.asList(
                "DefaultRetryProfileOverride: " + (defaultRetryProfileOverride != null ? defaultRetryProfileOverride : "n/a"),
                "PendingOrderStatusQueryRetryProfileOverride: " + (pendingOrderStatusQueryRetryProfileOverride != null ? pendingOrderStatusQueryRetryProfileOverride :"n/a"),
                "CreateOrderRetryProfileOverride: " + (createOrderRetryProfileOverride != null ? createOrderRetryProfileOverride :"n/a"),
                "AuthenticateRetryProfileOverride: " + (authenticateRetryProfileOverride != null ? authenticateRetryProfileOverride :"n/a"),
                "QueryProductsRetryProfileOverride: " + (queryProductsRetryProfileOverride != null ? queryProductsRetryProfileOverride :"n/a"),
                "QueryPurchasesRetryProfileOverride: " + (queryPurchasesRetryProfileOverride != null ? queryPurchasesRetryProfileOverride :"n/a"),
                "ConsumePurchasesRetryProfileOverride: " + (consumePurchasesRetryProfileOverride != null ? consumePurchasesRetryProfileOverride :"n/a")));
    }

    /**
     * Shared instance with every override null. The with... methods copy it rather than alter it.
     */
    @NonNull
    public static RetryPolicies getDefault() {
        // The JVM initializes the holder class on first access, so the instance is created lazily
        // and exactly once without explicit locking.
        return DefaultInstanceHolder.INSTANCE;
    }

    /**
     * Private, so instances come only from getDefault() and the with... copies. The argument order
     * must match ProxyState.toRetryPolicies and the holder. All seven parameters are RetryProfile,
     * so swapped arguments still compile.
     */
    private RetryPolicies(
        @Nullable RetryProfile defaultRetryProfileOverride,
        @Nullable RetryProfile pendingOrderStatusQueryRetryProfileOverride,
        @Nullable RetryProfile createOrderRetryProfileOverride,
        @Nullable RetryProfile authenticateRetryProfileOverride,
        @Nullable RetryProfile queryProductsRetryProfileOverride,
        @Nullable RetryProfile queryPurchasesRetryProfileOverride,
        @Nullable RetryProfile consumePurchasesRetryProfileOverride
    ) {
        this.defaultRetryProfileOverride = defaultRetryProfileOverride;
        this.pendingOrderStatusQueryRetryProfileOverride = pendingOrderStatusQueryRetryProfileOverride;
        this.createOrderRetryProfileOverride = createOrderRetryProfileOverride;
        this.authenticateRetryProfileOverride = authenticateRetryProfileOverride;
        this.queryProductsRetryProfileOverride = queryProductsRetryProfileOverride;
        this.queryPurchasesRetryProfileOverride = queryPurchasesRetryProfileOverride;
        this.consumePurchasesRetryProfileOverride = consumePurchasesRetryProfileOverride;
    }

    /**
     * Copies all seven fields into a mutable ProxyState, lets the caller change one, and builds a
     * fresh instance, leaving this one unchanged. A new field must be added to the constructor, to
     * ProxyState's constructor and toRetryPolicies, and to toString, or its value is dropped on
     * every copy.
     */
    @NonNull
    private RetryPolicies copyWith(@NonNull Consumer<ProxyState> mutate) {
        @NonNull final ProxyState proxy = new ProxyState(this);
        mutate.accept(proxy);
        return proxy.toRetryPolicies();
    }

    /**
     * Mutable scratch copy used only inside copyWith. It never escapes, so its public non-final
     * fields cannot affect a published RetryPolicies.
     */
    private static final class ProxyState {
        @Nullable
        public RetryProfile defaultRetryProfileOverride;
        @Nullable
        public RetryProfile pendingOrderStatusQueryRetryProfileOverride;
        @Nullable
        public RetryProfile createOrderRetryProfileOverride;
        @Nullable
        public RetryProfile authenticateRetryProfileOverride;
        @Nullable
        public RetryProfile queryProductsRetryProfileOverride;
        @Nullable
        public RetryProfile queryPurchasesRetryProfileOverride;
        @Nullable
        public RetryProfile consumePurchasesRetryProfileOverride;

        public ProxyState(@NonNull RetryPolicies retryPolicies) {
            defaultRetryProfileOverride = retryPolicies.defaultRetryProfileOverride;
            pendingOrderStatusQueryRetryProfileOverride = retryPolicies.pendingOrderStatusQueryRetryProfileOverride;
            createOrderRetryProfileOverride = retryPolicies.createOrderRetryProfileOverride;
            authenticateRetryProfileOverride = retryPolicies.authenticateRetryProfileOverride;
            queryProductsRetryProfileOverride = retryPolicies.queryProductsRetryProfileOverride;
            queryPurchasesRetryProfileOverride = retryPolicies.queryPurchasesRetryProfileOverride;
            consumePurchasesRetryProfileOverride = retryPolicies.consumePurchasesRetryProfileOverride;
        }

        @NonNull
        public RetryPolicies toRetryPolicies() {
            return new RetryPolicies(
                this.defaultRetryProfileOverride,
                this.pendingOrderStatusQueryRetryProfileOverride,
                this.createOrderRetryProfileOverride,
                this.authenticateRetryProfileOverride,
                this.queryProductsRetryProfileOverride,
                this.queryPurchasesRetryProfileOverride,
                this.consumePurchasesRetryProfileOverride);
        }
    }

    /**
     * Seven nulls: no operation has an override.
     */
    private static final class DefaultInstanceHolder {
        @NonNull
        public static final RetryPolicies INSTANCE = new RetryPolicies(null, null, null, null, null, null, null);
    }
}
