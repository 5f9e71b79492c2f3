/*
 * Base for one store's billing client. It keeps the construction args and reads config, context
 * and the purchases-updated listener from them, while subclasses supply every billing operation.
 * Most operations report through a listener or callback argument. launchBillingFlow and
 * isFeatureSupported instead return a BillingResult at once.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

/**
 * A billing client of one store. The BillingClient facade hands each call on to it.
 */
abstract class IBillingClientImpl {
    @NonNull
    private final BillingClientImplArgsBase<ConfigWithoutIntegration> args;

    /**
     * args is the only state held here, and the getters below read through it on each call.
     */
    IBillingClientImpl(@NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        this.args = args;
    }

    @AnyThread
    @NonNull
    ConfigWithoutIntegration getConfig() {
        return args.getConfig();
    }

    @AnyThread
    @NonNull
    Context getContext() {
        return args.getContext();
    }

    @AnyThread
    @NonNull
    PurchasesUpdatedListener getListener() {
        return args.getPurchasesUpdatedListener();
    }

    /** Always posts, so the runnable never runs inside the calling method. */
    @AnyThread
    void scheduleOnMainThread(@NonNull Runnable runnable) {
        MainThreadScheduler.schedule(runnable);
    }

    /**
     * Gives the current state; callers can use ifNotClosed on it to skip work once the client is
     * closed.
     */
    @NonNull
    public abstract IBillingConnectionState getBillingConnectionState();

    /**
     * Both launchBillingFlow overloads need an Activity and the UI thread, and return their
     * outcome directly rather than through a listener; this one takes BillingFlowTokenParams.
     */
    @UiThread
    @NonNull
    public abstract BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params);

    @UiThread
    @NonNull
    public abstract BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params);

    /**
     * The asynchronous operations return nothing; their outcome reaches only the listener passed
     * in.
     */
    public abstract void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                             @NonNull AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener);

    public abstract void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener);

    public abstract void endConnection();

    public abstract void getBillingConfigAsync(@NonNull GetBillingConfigParams params,
                                               @NonNull BillingConfigResponseListener listener);

    public abstract void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                                  @NonNull ProductDetailsResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params,
                                                   @NonNull PurchaseHistoryResponseListener listener);

    public abstract void queryPurchasesAsync(@NonNull QueryPurchasesParams params,
                                             @NonNull PurchasesResponseListener listener);

    /**
     * Takes a state listener rather than returning a result, while the current state can be read
     * from getBillingConnectionState.
     */
    public abstract void startConnection(@NonNull BillingClientStateListener listener);

    @NonNull
    public abstract BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature);

    public abstract void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback);
}
