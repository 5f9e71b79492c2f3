/*
 * Drives one payment through a proxy activity. When the proxy opens, the payment intent is built
 * from the order and configuration, started for a result and the opened-listener is notified. When
 * the proxy closes, the returned result becomes the outcome of newFuture. A completed status is
 * settled by the purchase manager at once, while a cancelled or missing status is double-checked
 * by an asynchronous order status query whose result completes the future on the thread pool's
 * executor. The payment nonce is unregistered on a failed open and on every close, and the
 * navigation listener added at open is removed at close.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEventManager;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Every field is fixed at construction; the open and close callbacks share them, and newFuture is
 * the single channel through which the payment outcome reaches the caller.
 */
class OrderProxyListener implements ProxyActivity.IListener {
    final BillingClientImplPrivonor owner;
    final OrderInfo orderInfo;
    /**
     * Added when the proxy opens and removed when it closes, so it only hears navigation events
     * during the payment.
     */
    final Optional<NavigationEventManager.IEventListener> maybeNavigationEventListener;
    /**
     * Passed both to the intent builder and to the order status queries, so the UI and the server
     * check use the same environment.
     */
    final boolean sandboxEnabled;
    final ConfigWithoutIntegration.Payments paymentsConfig;
    final ConfigWithoutIntegration.Payments.EventListeners eventListeners;
    final ConfigWithoutIntegration.Common commonConfig;
    /**
     * Only consulted when the payment activity reports COMPLETED.
     */
    final PrivonorPurchaseManager purchaseManager;
    /**
     * Right holds the purchases, or is empty when the purchase manager produced none.
     */
    final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> newFuture;
    /**
     * Handed to the order status queries so their retries can be stopped from outside.
     */
    final AsyncRetryScheduler.Canceller retryCanceller;
    final PrivonorPurchaseManager.IBundleContentResolver bundleContentResolver;
    /**
     * Key in PaymentFlowRegistry for this payment; it is released on a failed open and on every
     * close.
     */
    final String paymentNonce;

    /**
     * Only stores the references; nothing is validated or started until the proxy callbacks run.
     */
    OrderProxyListener(
            final BillingClientImplPrivonor owner,
            final OrderInfo orderInfo,
            final Optional<NavigationEventManager.IEventListener> maybeNavigationEventListener,
            final boolean sandboxEnabled,
            final ConfigWithoutIntegration.Payments paymentsConfig,
            final ConfigWithoutIntegration.Payments.EventListeners eventListeners,
            final ConfigWithoutIntegration.Common commonConfig,
            final PrivonorPurchaseManager purchaseManager,
            final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> newFuture,
            final AsyncRetryScheduler.Canceller retryCanceller,
            final PrivonorPurchaseManager.IBundleContentResolver bundleContentResolver,
            final String paymentNonce
    ) {
        this.owner = owner;
        this.orderInfo = orderInfo;
        this.maybeNavigationEventListener = maybeNavigationEventListener;
        this.sandboxEnabled = sandboxEnabled;
        this.paymentsConfig = paymentsConfig;
        this.eventListeners = eventListeners;
        this.commonConfig = commonConfig;
        this.purchaseManager = purchaseManager;
        this.newFuture = newFuture;
        this.retryCanceller = retryCanceller;
        this.bundleContentResolver = bundleContentResolver;
        this.paymentNonce = paymentNonce;
    }

    /**
     * Receives either an error or the live proxy activity; the payment UI is launched from that
     * activity so its result is delivered back to the proxy.
     */
    @Override
    public void onProxyActivityOpened(final @NonNull Either<Error, Activity> proxyActivityEither) {
        // Without an activity the nonce is released and the flow fails.
        if (proxyActivityEither.isLeft()) {
            PaymentFlowRegistry.unregisterPayment(paymentNonce);
            // The error is converted to a BillingResult so the waiting caller sees a failed
            // billing flow instead of a hanging future.
            FutureUtils.completeAsLeft(newFuture, proxyActivityEither.getLeft().toBillingResult());
            return;
        }
        final Activity proxyActivity = proxyActivityEither.getRight();
        Logger.debug(
                "Starting a proxy activity for payment (order_id=%d accessToken=%s activity=%s)",
                orderInfo.orderId,
                orderInfo.accessToken,
                orderInfo.activity
        );

        // Registered before the payment intent starts so navigation events from the payment screen
        // can reach the listener.
        maybeNavigationEventListener.ifPresent(NavigationEventManager::addListener);

        final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(proxyActivity)
                .accessToken(orderInfo.accessToken)
                .isSandbox(sandboxEnabled);
        // The redirect URL depends on the proxy activity and the payments config; its scheme and
        // host are each set only when the URI has them, otherwise the builder keeps its own value.
        final BillingClientImplPrivonor.RedirectUrl redirectUrl = BillingClientImplPrivonor.makePaymentRedirectUrl(proxyActivity, paymentsConfig);
        if (redirectUrl.getUri().getScheme() != null) {
            intentBuilder.setRedirectUriScheme(redirectUrl.getUri().getScheme());
        }
        if (redirectUrl.getUri().getHost() != null) {
            intentBuilder.setRedirectUriHost(redirectUrl.getUri().getHost());
        }
        // Both the activity type and the system-browser flag come from orderInfo.activity, so a
        // system activity forces the system browser.
        intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(orderInfo.activity));
        intentBuilder.setForceSystemBrowser(orderInfo.activity.isSystem());
        // A configured 0 maps to PORTRAIT and 1 to LANDSCAPE; any other value, for example 2,
        // yields Optional.empty(), and that or a missing setting passes null to the builder.
        intentBuilder.setActivityOrientationLock(Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                .flatMap(orientationLock -> {
                    switch (orientationLock) {
                        case 0: {
                            return Optional.of(ActivityOrientationLock.PORTRAIT);
                        }
                        case 1: {
                            return Optional.of(ActivityOrientationLock.LANDSCAPE);
                        }
                        default: {
                            return Optional.empty();
                        }
                    }
                })
                .orElse(null));
        // For a trusted web activity, a resource-id image becomes a drawable ref, a path image a
        // file ref, and the third variant the default ref; with no image set, R.drawable.square is
        // used.
        intentBuilder.setTrustedWebActivityImage(orderInfo.activity.mapIfTrustedWebActivity(twa ->
                Optional.ofNullable(twa.getImage())
                        .map(ref -> ref.fold(
                                resId -> TrustedWebActivityImageRef.forDrawableId(resId.getId()),
                                path -> TrustedWebActivityImageRef.forFilepath(path.getPath()),
                                TrustedWebActivityImageRef::getDefault
                        ))
                        .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square))));

        final Intent intent = intentBuilder.build();
        // RC_PRIVONOR_PAYMENT is the request code onProxyActivityClosed checks to recognise this
        // payment's result.
        startActivityForResultSafely(proxyActivity, intent, BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT);

        // Both the listener holder and its opened-listener must be non-null; the listener is then
        // run through scheduleOnMainThread.
        if ((eventListeners != null) && (eventListeners.getOpenedListener() != null)) {
            // The opened-listener is invoked on the main thread.

            //noinspection ConstantConditions
            owner.scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
        }
    }

    /**
     * A result carrying the payment request code is read as a payment result; a null result or any
     * other request code fails the flow with ERROR.
     */
    @Override
    public void onProxyActivityClosed(final @Nullable ProxyActivity.Result proxyActivityResult) {
        // Every close releases the nonce, whatever the outcome.
        PaymentFlowRegistry.unregisterPayment(paymentNonce);
        // Only a result with this flow's request code is parsed as a payment result.
        if ((proxyActivityResult != null) && (proxyActivityResult.getRequestCode() == BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT)) {
            Logger.debug(
                    "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                    proxyActivityResult.getCode(),
                    proxyActivityResult.getData()
            );

            // Parses the returned intent into a payment status, which selects one of the three
            // branches below.
            final XPayments.Result paymentResult = XPayments.Result.fromResultIntent(proxyActivityResult.getData());

            // Built from commonConfig's retry policies with the pending-order-status override and
            // the default profile; it is shared by both order status query branches.
            final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                    commonConfig.getRetryPolicies(),
                    RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                    RetryProfile::getDefault
            );

            // A completed payment is settled locally from the returned result without querying the
            // order status.
            if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
                // SKU was purchased successfully.

                final Either<BillingResult, Optional<List<Purchase>>> finalFlowResult = purchaseManager.completeBillingFlow(
                        paymentResult,
                        orderInfo,
                        BillingClientImplPrivonor::createSingleBillingFlowResult
                ).map(either -> either.mapRight(Optional::of)).orElseGet(() -> Either.right(Optional.empty()));
                // completeBillingFlow returns an Optional of an Either; a present Either has its
                // purchase list wrapped in Optional.of, and an absent one becomes
                // Right(Optional.empty()), meaning no purchases.
                newFuture.complete(finalFlowResult);
                Logger.debug("Payment activity has closed with `completed` (sku=%s order_id=%d)", orderInfo.skuNe.toString(), orderInfo.orderId);
            } else if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
                // SKU was not purchased and the user cancelled the payment (or an error occurred).

                final Long maybeExpectedInvoiceId = MiscUtils.extractInvoiceIdFromResult(paymentResult).orElse(null);

                // The check skips building the invoice-id text when debug logging is off; a
                // missing id prints as "n/a".
                if (Logger.isAllowed(LogLevel.DEBUG)) {
                    Logger.debug(
                            "Payment activity has closed with `canceled`, but will double-check with the server (sku=%s order_id=%s expected_invoice_id=%s)",
                            orderInfo.skuNe,
                            orderInfo.orderId,
                            Optional.ofNullable(maybeExpectedInvoiceId)
                                    .map(String::valueOf)
                                    .orElse("n/a")
                    );
                }

                // Query the order status asynchronously, using the expected invoice ID if known.

                final CompletableFuture<Either<BillingResult, List<Purchase>>> checkOrderStatusTaskResult = BillingClientImplPrivonor.queryOrderStatusAsync(
                        orderInfo,
                        maybeExpectedInvoiceId,
                        sandboxEnabled,
                        false,
                        bundleContentResolver,
                        retryPolicy,
                        retryCanceller,
                        owner.threadPool
                );
                // When the query finishes, a Right purchase list is wrapped in Optional.of and a
                // Left passes through unchanged, completing newFuture on the pool's executor.
                FutureUtils.ifCompleted(
                        checkOrderStatusTaskResult,
                        checkOrderStatusResult -> newFuture.complete(checkOrderStatusResult.mapRight(Optional::of)),
                        owner.threadPool.getExecutorService()
                );
            } else {
                // No status was returned, so the order status is checked with the server.

                Logger.debug(
                        "Payment activity didn't return any result, will check order status with the server (sku=%s order_id=%d)..",
                        orderInfo.skuNe,
                        orderInfo.orderId
                );

                // Same query as in the cancelled case, but with no expected invoice id, since no
                // payment result was available to extract one from.
                final CompletableFuture<Either<BillingResult, List<Purchase>>> checkOrderStatusTaskResult = BillingClientImplPrivonor.queryOrderStatusAsync(
                        orderInfo,
                        null,
                        sandboxEnabled,
                        false,
                        bundleContentResolver,
                        retryPolicy,
                        retryCanceller,
                        owner.threadPool
                );
                // Completes newFuture with the server's answer once the query finishes, in the
                // same way as the cancelled case.
                FutureUtils.ifCompleted(
                        checkOrderStatusTaskResult,
                        checkOrderStatusResult -> newFuture.complete(checkOrderStatusResult.mapRight(Optional::of)),
                        owner.threadPool.getExecutorService()
                );
            }
        } else {
            // Reached when the proxy closed with no result or with a result for a different
            // request code.
            final BillingResult result = BillingResult.create(
                    BillingClient.BillingResponseCode.ERROR,
                    "Payments activity closed unexpectedly (no result was provided)"
            );
            // Fails the flow so the caller's future does not stay pending.
            FutureUtils.completeAsLeft(newFuture, result);
        }

        // Runs right after the query is started, so the listener is removed even while the server
        // check is still pending.
        maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
    }

    // Starts the activity for a result; a null intent is skipped.
    public static void startActivityForResultSafely(final Activity activity, final Intent intent, final int requestCode) {
        // The call is logged before the null check, so it is recorded even when nothing is
        // started.
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // The request code comes back with the result, letting the close handler match it.
        activity.startActivityForResult(intent, requestCode);
    }
}
