/*
 * Connects the billing client to a web payment store, then runs product queries, purchase queries,
 * consumption, validation and purchase launches on top of it. Connection progress lives in one
 * volatile state object (Disconnected, Connecting, Connected, Authenticated, Closed), which is
 * replaced under the instance lock. Most operations first await authenticateAsync and then check
 * that state again. Network steps run on the thread pool's executor, and listener callbacks are
 * posted to the main thread, mostly only while the client is not closed. A purchase launch opens a
 * proxy activity whose listener completes a future, and this class turns that future into
 * onPurchasesUpdated calls.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * Wraps the connection state that stopped startConnection from beginning a new connection. The
     * completion handler in startConnection reads it to answer with OK, ALREADY_CONNECTING,
     * SERVICE_DISCONNECTED or a wrong-state error.
     */
    private static final class WrongConnectionState {
        @NonNull
        final IBillingConnectionState connectionState;

        WrongConnectionState(@NonNull IBillingConnectionState connectionState) {
            this.connectionState = connectionState;
        }
    }

    // region (constants)

    static final class CustomParams {
        /**
         * Reserved keys that makeCustomParameters fills from configuration and BillingFlowParams
         * values. Entries the caller supplies in customParameters are applied after these and can
         * replace any of them.
         */
        @NonNull
        static final String CUSTOM_USER_ID = "custom_user_id";
        @NonNull
        static final String CUSTOM_PAYLOAD = "custom_payload";
        @NonNull
        static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
        @NonNull
        static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
        @NonNull
        static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        @NonNull
        static final String CUSTOM_TRACKING_ID = "custom_tid";
        @NonNull
        static final String CUSTOM_ID = "custom_id";

        /**
         * Pairs each reserved custom-parameter key with the name of the configuration or builder
         * setter that fills it. Map.of builds an immutable map and throws at class initialisation
         * on a duplicate key, so each reserved key appears exactly once.
         */
        @NonNull
        public static final Map<String, String> RESERVED_KEY_SETTERS = Map.of(
                CUSTOM_USER_ID, "Config.Payments.withCustomUserId",
                CUSTOM_PAYLOAD, "BillingFlowParams.Builder.setDeveloperPayload",
                CUSTOM_OBFUSCATED_ACCOUNT_ID, "BillingFlowParams.Builder.setObfuscatedAccountId",
                CUSTOM_OBFUSCATED_PROFILE_ID, "BillingFlowParams.Builder.setObfuscatedProfileId",
                CUSTOM_EXTERNAL_TRANSACTION_ID, "BillingFlowParams.Builder.setExternalTransactionId",
                CUSTOM_TRACKING_ID, "BillingFlowParams.Builder.setTrackingId",
                CUSTOM_ID, "Config.Payments.withAttributionUserId");
    }

    static final int RC_PRIVONOR_PAYMENT = Math.abs(-1881982296);

    /**
     * Orders invoices by numeric id alone, so taking the maximum picks the invoice with the
     * highest id. The rest of the code treats that invoice as the most recent.
     */
    @NonNull
    private static final Comparator<Server.OrderStatusInfo.Invoice> INVOICES_BY_RECENCY =
            Comparator.comparingLong(Server.OrderStatusInfo.Invoice::getInvoiceId);

    /**
     * Boolean ordering puts false before true, so under max a DONE invoice outranks every other
     * status, and ties fall back to the higher id. Example: of id 7 CANCELED and id 4 DONE, max
     * returns id 4. Of id 7 CANCELED and id 9 CANCELED, it returns id 9.
     */
    @NonNull
    private static final Comparator<Server.OrderStatusInfo.Invoice> INVOICES_BY_OUTCOME_THEN_RECENCY =
            Comparator.<Server.OrderStatusInfo.Invoice, Boolean>comparing(
                    it -> it.getStatus() == InvoicesDataResponse.Status.DONE
            ).thenComparing(INVOICES_BY_RECENCY);

    // endregion

    @FunctionalInterface
    interface AuthenticationCall {
        /**
         * Runs one authentication attempt against the connected state's JWT cache and yields
         * either a failure result or an AuthPayload. authenticateAsync repeats the call under the
         * authenticate retry policy.
         */
        @AnyThread
        @NonNull
        CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
                @NonNull IAuthentication authentication,
                @NonNull Context context,
                @NonNull ThreadPool threadPool,
                @NonNull JWTCache jwtCache);
    }

    /**
     * Integration settings. The authentication block supplies the project id used by the store and
     * event managers. The optional events block decides whether purchases arrive through the event
     * manager or through paged inventory queries.
     */
    @NonNull
    final Config.Integration.Privonor integration;
    /**
     * Its executor runs the asynchronous steps in this class. endConnection calls shutdownNow on
     * it, so work still queued at that point is dropped.
     */
    @NonNull
    final ThreadPool threadPool;
    /**
     * Read again on each retry attempt inside authenticateAsync, so assigning another call takes
     * effect from the next attempt. The default delegates to AuthenticatorFactory.authenticate.
     */
    @NonNull
    volatile AuthenticationCall authenticationCall = AuthenticatorFactory::authenticate;
    /**
     * Holds the whole connection lifecycle. It is read without a lock almost everywhere, and
     * volatile makes each replacement visible across threads. Every write in this class happens
     * inside a block synchronized on this instance, so a check followed by a set inside such a
     * block is not interleaved with another writer.
     */
    @NonNull
    private volatile IBillingConnectionStatePrivonor connectionState =
            BillingConnectionStatePrivonor.Disconnected.getInstance();
    /**
     * Built once from the application context and handed to each event manager created in
     * authenticateAsync, so it does not depend on any single Activity.
     */
    @NonNull
    private final FocusMonitor focusMonitor;
    /**
     * Caches ProductDetails built from fetched items. queryProductDetailsAsync passes getOrBuild
     * as the builder, so repeated queries can reuse earlier conversions.
     */
    @NonNull
    private final ProductDetailsMemo productDetailsMemo = new ProductDetailsMemo();

    /**
     * The context from args is narrowed to its application context and cast to Application for
     * FocusMonitor. Construction therefore throws ClassCastException if that context is not an
     * Application.
     */
    BillingClientImplPrivonor(
            @NonNull Config.Integration.Privonor integration,
            @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);
        this.integration = integration;
        this.threadPool = args.getThreadPool();
        this.focusMonitor = new FocusMonitor((Application) args.getContext().getApplicationContext());
    }

    @Override
    @AnyThread
    @NonNull
    public IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    /**
     * Launches a purchase for an existing payment token and creates no order. The returned OK only
     * means the flow started. The real outcome reaches getListener().onPurchasesUpdated later,
     * through paymentFuture, which PaymentProxyListener completes once the proxy activity is in
     * place.
     */
    @Override
    @NonNull
    @UiThread
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowTokenParams params) {
        // A closed client cannot be reopened, so the launch is refused at once instead of trying
        // to authenticate.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
        final ConfigWithoutIntegration.Payments.EventListeners eventListeners = payments.getEventListeners();
        final boolean debug = common.isDebugEnabled();
        final StartStopWatch launchFlowTotalWatch = debug ? new StartStopWatch() : null;
        final boolean sandboxEnabled = common.isSandboxEnabled();
        final String paymentToken = params.getPaymentToken();

        Logger.debug("[LaunchBillingFlow] Sandbox: " + sandboxEnabled + " Token: " + paymentToken);

        // The cancellation error is built lazily, so its message is formatted only when a
        // cancellation is actually reported.
        final Supplier<Error> makeCancelledError = () -> Error.of("Payment flow using token has been cancelled (token=%s)", paymentToken);
        final BillingFlowCanceller canceller = params.getCanceller();

        // A canceller that was triggered before the launch produces a USER_CANCELED result
        // synchronously, and nothing is scheduled.
        if (canceller != null && canceller.isCancelled()) {
            return makeCancelledError.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }

        // Bridges the caller's BillingFlowCanceller to the retry scheduler: cancelling the flow
        // calls rs.cancel on the canceller handed to PaymentProxyListener. Without a caller
        // canceller this stays null, and any retry loop that receives it runs to its policy
        // limits.
        final AsyncRetryScheduler.Canceller retryCanceller = Optional.ofNullable(canceller)
                .map(c -> {
                    final AsyncRetryScheduler.Canceller rs = new AsyncRetryScheduler.Canceller();
                    c.setCallback(rs::cancel);
                    return rs;
                })
                .orElse(null);

        // The first completion decides the outcome, because CompletableFuture ignores later ones.
        // The left side holds a failure result; the right side holds the final invoice and the
        // purchases built from it.
        final CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> paymentFuture = new CompletableFuture<>();
        // Logs the error and completes paymentFuture with its result. It handles setup exceptions
        // here and, through cleanupAfterPaymentError, failures reported after the proxy opens.
        final Consumer<Error> failPayment = err -> {
            Logger.errorD(err);
            FutureUtils.completeAsLeft(paymentFuture, err.toBillingResult());
        };

        // Created only when debug timing is on. A null logger also makes authenticateAsync skip
        // its own stopwatch.
        final Consumer<StartStopWatch> authenticationWatchLogger =
                launchFlowTotalWatch != null
                        ? watch -> watch.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                        : null;

        // recoverAsLeft turns an exceptionally completed authentication future into a Left result.
        // The main-thread step below therefore receives an Either even when authentication throws,
        // and paymentFuture still gets completed.
        FutureUtils.ifCompleted(
                FutureUtils.recoverAsLeft(
                        authenticateAsync(authenticationWatchLogger),
                        err -> {
                            final Error dependencyFailure = Error.of(err,
                                    "Payment flow could not authenticate (token=%s)",
                                    paymentToken);
                            Logger.errorD(dependencyFailure);
                            return dependencyFailure.toBillingResult();
                        },
                        threadPool.getExecutorService()),
                payloadValue ->
                        scheduleOnMainThread(() ->
                        {
                            try {
                                // A Left from authentication ends the launch with that result;
                                // only a Right goes on to the payment UI. The fold runs on the
                                // main thread because the intent builder and ProxyActivity.open
                                // both use the Activity.
                                payloadValue.voidFold(
                                        (@NonNull BillingResult output) -> FutureUtils.completeAsLeft(paymentFuture, output),
                                        (@NonNull AuthPayload input) -> {
                                            Logger.debug("[LaunchBillingFlow] Warming up the payments module..");
                                            try {
                                                // An intent is built and thrown away so that the
                                                // payments module is set up before the real screen
                                                // opens. Errors are ignored because the real build
                                                // in PaymentProxyListener.onProxyActivityOpened reports its own failure.
                                                new XPayments.IntentBuilder(activity)
                                                        .accessToken(new AccessToken("dummy"))
                                                        .isSandbox(sandboxEnabled)
                                                        .setPayStationClosedCallback(isResultOk -> {})
                                                        .build();
                                            }
                                            catch (Exception ignored) {}
                                            // The state is read again after authentication,
                                            // because endConnection or a failed authentication may
                                            // have moved it away from authenticated while the
                                            // future was pending. In that case the launch fails
                                            // with a wrong-state result instead of opening the UI.
                                            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                            if (connectionState.isAuthenticated()) {
                                                final AccessToken privonorPaymentToken = new AccessToken(params.getPaymentToken());
                                                // Adjusts the configured payment activity type to
                                                // what this Activity can host. The adjusted value
                                                // goes to the proxy listener, which builds the real
                                                // payment screen.
                                                final ConfigWithoutIntegration.Payments.Activity adjustedActivity =
                                                        ActivityUtils.adjustForOptimalActivity(activity, payments.getActivity());
                                                // Present only when a loaded listener is configured.
                                                // The wrapper ignores all navigation events except
                                                // loading finished, failed and aborted, and for each
                                                // of those it posts onLoaded to the main thread, so
                                                // onLoaded can fire more than once per flow.
                                                final Optional<NavigationEventManager.IEventListener> eventManagerListener =
                                                        Optional.ofNullable(eventListeners)
                                                                .flatMap(l -> Optional.ofNullable(l.getLoadedListener()))
                                                                .map(loadedListener -> (NavigationEventManager.IEventListener) event -> {
                                                                    if (!(event instanceof NavigationEvent.LoadingFinished) &&
                                                                            !(event instanceof NavigationEvent.LoadingFailed) &&
                                                                            !(event instanceof NavigationEvent.LoadingAborted)) {
                                                                        return;
                                                                    }
                                                                    scheduleOnMainThread(loadedListener::onLoaded);
                                                                });
                                                // A fresh random nonce for each launch. It is the
                                                // key of this flow in PaymentFlowRegistry, and the
                                                // cleanup path unregisters the same key.
                                                final String paymentNonce = UUID.randomUUID().toString();
                                                // Undoes the registry entry and the navigation
                                                // listener before reporting the failure, so a failed
                                                // flow leaves neither behind.
                                                final Consumer<Error> cleanupAfterPaymentError = err -> {
                                                    PaymentFlowRegistry.unregisterPayment(paymentNonce);
                                                    eventManagerListener.ifPresent(NavigationEventManager::removeListener);
                                                    failPayment.accept(err);
                                                };

                                                // Registered before ProxyActivity.open, so the entry
                                                // exists when the proxy listener runs. NON_TAGGED
                                                // differs from the product flow's TAGGED
                                                // registration, which goes with a nonce placed into
                                                // the order's return URL.
                                                PaymentFlowRegistry.registerPayment(
                                                        paymentNonce,
                                                        PaymentFlowRegistry.NonceType.NON_TAGGED);

                                                // The proxy listener receives everything it needs to
                                                // build the payment intent, follow the payment and
                                                // complete paymentFuture. This method keeps no other
                                                // reference to it.
                                                ProxyActivity.open(activity, new PaymentProxyListener(
                                                        BillingClientImplPrivonor.this,
                                                        cleanupAfterPaymentError,
                                                        paymentToken,
                                                        adjustedActivity,
                                                        eventManagerListener,
                                                        payments,
                                                        privonorPaymentToken,
                                                        sandboxEnabled,
                                                        eventListeners,
                                                        paymentNonce,
                                                        paymentFuture,
                                                        common,
                                                        retryCanceller,
                                                        params));
                                            }
                                            else {
                                                // Reached when the state is no longer authenticated.
                                                // The result names the state that was expected and
                                                // the one found.
                                                FutureUtils.completeAsLeft(paymentFuture, BillingResult.forWrongState(
                                                        "LaunchBillingFlow",
                                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                        connectionState));
                                            }
                                        });
                            }
                            catch (Exception e) {
                                // Any exception thrown while preparing the UI, including from
                                // ProxyActivity.open, becomes a failure result, so paymentFuture
                                // still completes.
                                failPayment.accept(Error.of(e, "Payment flow could not be set up (token=%s)", paymentToken));
                            }
                        }),
                threadPool.getExecutorService());

        // Runs once paymentFuture completes, by whichever path above completed it. Delivery
        // happens on the main thread and is skipped if the client has closed in the meantime.
        FutureUtils.ifCompleted(
                paymentFuture,
                result -> {
                    if (launchFlowTotalWatch != null)
                        launchFlowTotalWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);
                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal()
                                    .ifNotClosed(() ->
                                            result.voidFold(
                                                    (final BillingResult output) -> {
                                                        // Reference comparison: only the shared
                                                        // USER_CANCELED constant is replaced with a message
                                                        // naming the token, and the response code is kept.
                                                        // Other cancellation results pass through unchanged,
                                                        // but they still reach the cancelled listener
                                                        // because that check below compares response codes.
                                                        final BillingResult finalResult = output == BillingResultHelper.USER_CANCELED
                                                                ? makeCancelledError.get().toBillingResult(output.getResponseCode())
                                                                : output;
                                                        getListener().onPurchasesUpdated(finalResult, null);
                                                        // The cancelled listener runs after
                                                        // onPurchasesUpdated and only for the USER_CANCELED
                                                        // code. Other failures notify only the purchases
                                                        // listener.
                                                        if (output.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED &&
                                                                eventListeners != null && eventListeners.getCancelledListener() != null) {
                                                            eventListeners.getCancelledListener().onCancelled();
                                                        }
                                                    },
                                                    (final Pair<Server.OrderStatusInfo.Invoice, List<Purchase>> output) -> {
                                                        // An empty purchase list still counts as success. No
                                                        // onPurchasesUpdated call is made, only an info log
                                                        // with the invoice id, and the completed listener
                                                        // below still fires.
                                                        final List<Purchase> purchases = output.second;
                                                        if (!purchases.isEmpty()) {
                                                            getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                                                        }
                                                        else {
                                                            Logger.info(
                                                                    "[LaunchBillingFlow] Payment was successful, the result came without a valid order ID " +
                                                                            "and will likely be handled on the developer's backend (invoice_id=%d)",
                                                                    output.first.getInvoiceId());
                                                        }
                                                        // Fires for every successful outcome, whether or not
                                                        // purchases were reported above.
                                                        if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                                                            eventListeners.getCompletedListener().onCompleted();
                                                        }
                                                    }
                                            )));
                },
                threadPool.getExecutorService());
        // Returned before any asynchronous step finishes. Failures after this point arrive only
        // through onPurchasesUpdated.
        return BillingResultHelper.OK;
    }

    /**
     * Product-based launch. It validates the request, authenticates, creates a store order for the
     * single product with retries, and then opens the payment UI through an OrderProxyListener.
     * Like the token variant, it returns OK once started and reports the outcome through
     * onPurchasesUpdated.
     */
    @Override
    @NonNull
    @UiThread
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = params.productDetailsParamsList;
        // Exactly one product is accepted. An empty list and a list of two or more get different
        // synchronous error results.
        if (productDetailsParamsList.isEmpty()) {
            return BillingResultHelper.EMPTY_SKU_LIST;
        }
        if (productDetailsParamsList.size() > 1) {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
        final StartStopWatch launchFlowTotalWatch = common.isDebugEnabled() ? new StartStopWatch() : null;
        final boolean sandboxEnabled = common.isSandboxEnabled();
        final ProductDetails productDetails = productDetailsParamsList.get(0).getProductDetails();

        // A direct purchase of virtual currency is refused before any network call, and the log
        // points to buying a currency package instead.
        if ("virtual_currency".equals(productDetails.getProductType())) {
            Logger.warn(
                    "[LaunchBillingFlow] Rejecting a direct virtual currency purchase (sku=%s); " +
                            "use virtual currency package (a currency bundle) instead.",
                    productDetails.getProductId());
            return BillingResultHelper.VIRTUAL_CURRENCY_NOT_PURCHASABLE;
        }

        // Guarded so that the Optional chain and the string formatting run only when debug logging
        // is allowed. Missing one-time offer details print as n/a.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            final Optional<ProductDetails.OneTimePurchaseOfferDetails> offerDetails = Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails());
            Logger.debug("[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
                    sandboxEnabled,
                    productDetails.getProductId(),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice).orElse("n/a"),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode).orElse("n/a"),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros).map(String::valueOf).orElse("n/a"));
        }

        final Supplier<Error> makeCancelledError = () -> Error.of("Payment flow has been cancelled (sku=%s)", productDetails.getProductId());
        final BillingFlowCanceller canceller = params.getCanceller();

        if (canceller != null && canceller.isCancelled()) {
            return makeCancelledError.get().toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }

        // Same bridging as in the token flow. Here retryCanceller also reaches the create-order
        // retry loop, besides being passed to the proxy listener.
        final AsyncRetryScheduler.Canceller retryCanceller = Optional.ofNullable(canceller)
                .map(cnc -> {
                    final AsyncRetryScheduler.Canceller rs = new AsyncRetryScheduler.Canceller();
                    cnc.setCallback(rs::cancel);
                    return rs;
                })
                .orElse(null);

        // Created before the order because createOrderAsync writes it into an internal return URL,
        // and the registry entry below uses the same value. That is how a redirect is tied back to
        // this flow.
        final String paymentNonce = UUID.randomUUID().toString();
        final ConfigWithoutIntegration.Payments.EventListeners eventListeners = payments.getEventListeners();
        // The right side is an Optional so the proxy listener can finish without purchases to
        // report. An empty Optional causes no listener call at all, not even to the completed
        // listener.
        final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> paymentFuture = new CompletableFuture<>();
        final Consumer<Error> failPayment = err -> {
            Logger.errorD(err);
            FutureUtils.completeAsLeft(paymentFuture, err.toBillingResult());
        };

        final Consumer<StartStopWatch> authenticationWatchLogger = launchFlowTotalWatch != null
                ? watch -> watch.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                : null;

        FutureUtils.ifCompleted(
                FutureUtils.recoverAsLeft(
                        FutureUtils.flatMapRight(
                                authenticateAsync(authenticationWatchLogger),
                                authPayload ->
                                {
                                    // Checked on the executor before creating the order. A state
                                    // that is not authenticated returns a Left without contacting
                                    // the store. The error is logged only while the client is not
                                    // closed, since closing is a normal way to reach this branch.
                                    final IBillingConnectionState connectionState = getBillingConnectionStateInternal();
                                    if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                        final BillingConnectionStatePrivonor.IAuthenticated authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                                        final ConfigWithoutIntegration.Payments.Activity adjustedActivity = ActivityUtils.adjustForOptimalActivity(activity, payments.getActivity());
                                        final BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsList.get(0);

                                        // runWithRetry repeats createOrderAsync under the
                                        // create-order retry policy (a configured override,
                                        // otherwise the default profile) and stops early when
                                        // retryCanceller fires. Each attempt builds the payment
                                        // options again but reuses the same nonce.
                                        return FutureUtils.runWithRetry(
                                                () ->
                                                        createOrderAsync(
                                                                params,
                                                                productDetailsParams,
                                                                productDetailsParams.getQuantity(),
                                                                getContext(),
                                                                authPayload.authenticatorWithToken,
                                                                common,
                                                                payments,
                                                                adjustedActivity,
                                                                authenticatedState.getStoreManager(),
                                                                threadPool,
                                                                paymentNonce,
                                                                launchFlowTotalWatch != null
                                                                        ? watch -> watch.stop("[LaunchBillingFlow] Formed an order", Logger::verbose)
                                                                        : null),
                                                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                        common.getRetryPolicies(),
                                                        RetryPolicies::getCreateOrderRetryProfileOverride,
                                                        RetryProfile::getDefault),
                                                retryCanceller,
                                                threadPool.getExecutorService());

                                    } else {
                                        final BillingResult result = BillingResult.forWrongState(
                                                "LaunchBillingFlow",
                                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                connectionState);
                                        connectionState.ifNotClosed(() -> Logger.errorD(result.toString()));
                                        return FutureUtils.completedAsLeft(result);
                                    }
                                },
                                threadPool.getExecutorService()),
                        err -> {
                            // Reached only when the chain completed exceptionally. A Left returned
                            // by createOrderAsync or by the state check passes through unchanged.
                            final Error dependencyFailure = Error.of(err,
                                    "Payment flow could not create its order (sku=%s)",
                                    productDetails.getProductId());
                            Logger.errorD(dependencyFailure);
                            return dependencyFailure.toBillingResult();
                        },
                        threadPool.getExecutorService()),
                orderMaybe ->
                        scheduleOnMainThread(() ->
                        {
                            try {
                                orderMaybe.voidFold(
                                        (final BillingResult output) -> FutureUtils.completeAsLeft(paymentFuture, output),
                                        (final OrderInfo orderInfo) ->
                                        {
                                            Logger.debug(
                                                    "Created an order for a product (sku=%s order_id=%d access_token=%s)",
                                                    orderInfo.skuNe,
                                                    orderInfo.orderId,
                                                    orderInfo.accessToken);

                                            // Same second state check as in the token flow. It
                                            // also takes the purchase and store managers from the
                                            // current authenticated state, so the proxy listener
                                            // works with this session's managers.
                                            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                            if (connectionState.isAuthenticated()) {
                                                final BillingConnectionStatePrivonor.IAuthenticated privonorConnectionState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                                                final PrivonorPurchaseManager purchaseManager = privonorConnectionState.getPurchaseManager();
                                                final PrivonorStoreManager storeManager = privonorConnectionState.getStoreManager();
                                                final Optional<NavigationEventManager.IEventListener> eventManagerListener =
                                                        Optional.ofNullable(eventListeners)
                                                                .flatMap(l -> Optional.ofNullable(l.getLoadedListener()))
                                                                .map(loadedListener -> (NavigationEventManager.IEventListener) event -> {
                                                                    if (!(event instanceof NavigationEvent.LoadingFinished) &&
                                                                            !(event instanceof NavigationEvent.LoadingFailed) &&
                                                                            !(event instanceof NavigationEvent.LoadingAborted)) {
                                                                        return;
                                                                    }
                                                                    scheduleOnMainThread(loadedListener::onLoaded);
                                                                });
                                                final Consumer<Error> cleanupAfterPaymentError = err -> {
                                                    PaymentFlowRegistry.unregisterPayment(paymentNonce);
                                                    eventManagerListener.ifPresent(NavigationEventManager::removeListener);
                                                    failPayment.accept(err);
                                                };

                                                // TAGGED registration pairs with the nonce that
                                                // createOrderAsync puts into the order's return URL
                                                // when that URL is internal.
                                                PaymentFlowRegistry.registerPayment(
                                                        paymentNonce,
                                                        PaymentFlowRegistry.NonceType.TAGGED);
                                                // The function before the nonce looks up the bundle
                                                // contents of a bought SKU. Any lookup error is
                                                // mapped to none, so a failed lookup is treated like
                                                // a product without bundle details instead of
                                                // failing the payment.
                                                ProxyActivity.open(activity, new OrderProxyListener(
                                                        BillingClientImplPrivonor.this,
                                                        orderInfo,
                                                        eventManagerListener,
                                                        sandboxEnabled,
                                                        payments,
                                                        eventListeners,
                                                        common,
                                                        purchaseManager,
                                                        paymentFuture,
                                                        retryCanceller,
                                                        sku -> FutureUtils.map(
                                                                resolveBundleContentsAsync(storeManager, common, sku, threadPool),
                                                                bundleOutcome -> bundleOutcome.fold(
                                                                        err -> Maybe.<ProductDetails.BundleDetails>none(),
                                                                        bundleDetails -> bundleDetails),
                                                                threadPool.getExecutorService()),
                                                        paymentNonce));
                                            } else {
                                                FutureUtils.completeAsLeft(
                                                        paymentFuture,
                                                        BillingResult.forWrongState(
                                                                "LaunchBillingFlow",
                                                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                                connectionState));
                                            }
                                        });
                            }
                            catch (Exception e) {
                                // Exceptions while preparing the UI complete paymentFuture with a
                                // failure that names the SKU.
                                failPayment.accept(Error.of(e, "Payment flow could not be set up (sku=%s)", productDetails.getProductId()));
                            }
                        }),
                threadPool.getExecutorService());

        FutureUtils.ifCompleted(
                paymentFuture,
                result -> {
                    if (launchFlowTotalWatch != null)
                        launchFlowTotalWatch.stop("[LaunchBillingFlow] Total", Logger::verbose);
                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal()
                                    .ifNotClosed(() ->
                                            result.voidFold(
                                                    (final BillingResult output) -> {
                                                        // As in the token flow, only the shared
                                                        // USER_CANCELED instance is replaced, here with a
                                                        // message naming the SKU. The cancelled listener
                                                        // below still keys off the response code.
                                                        final BillingResult finalResult = output == BillingResultHelper.USER_CANCELED
                                                                ? makeCancelledError.get().toBillingResult(output.getResponseCode())
                                                                : output;
                                                        getListener().onPurchasesUpdated(finalResult, null);
                                                        if (output.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED &&
                                                                eventListeners != null && eventListeners.getCancelledListener() != null) {
                                                            eventListeners.getCancelledListener().onCancelled();
                                                        }
                                                    },
                                                    (final Optional<List<Purchase>> output) ->
                                                            output.ifPresent(purchases -> {
                                                                // A present Optional is reported as it is, even when
                                                                // its list is empty. An absent Optional reports
                                                                // nothing.
                                                                getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                                                                if (eventListeners != null && eventListeners.getCompletedListener() != null) {
                                                                    eventListeners.getCompletedListener().onCompleted();
                                                                }
                                                            })
                                            )));
                },
                threadPool.getExecutorService());

        return BillingResultHelper.OK;
    }

    @Override
    @AnyThread
    public void acknowledgePurchase(
            @NonNull AcknowledgePurchaseParams acknowledgePurchaseParams,
            @NonNull AcknowledgePurchaseResponseListener listener) {
        // Acknowledgement is not offered by this client. The listener always receives
        // NOT_SUPPORTED, posted to the main thread like the other callbacks.
        scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    /**
     * Consumes a purchase given by its token. It decodes the token, then asks the session's
     * purchase manager to consume it under the consume retry policy. When the client is closed the
     * method returns without ever calling the listener.
     */
    @Override
    @AnyThread
    public void consumeAsync(
            @NonNull final ConsumeParams params,
            @NonNull final ConsumeResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch consumeTotalWatch = common.isDebugEnabled() ? new StartStopWatch() : null;

        final Consumer<StartStopWatch> authenticationWatchLogger = consumeTotalWatch != null
                ? watch -> watch.stop("[Consume] Authenticated", Logger::verbose)
                : null;

        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(authenticationWatchLogger),
                        authPayload ->
                        {
                            // The lock keeps the state check and the start of consumption
                            // together, so endConnection, which takes the same lock, cannot
                            // replace the state between them.
                            synchronized (this) {
                                final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                                if (!(connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
                                    final BillingResult output = BillingResult.forWrongState(
                                            "Consume",
                                            BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                            connectionState);
                                    connectionState.ifNotClosed(() -> Logger.errorD(output.toString()));
                                    return FutureUtils.completedAsLeft(output);
                                }

                                // parse yields a Left for a malformed token and an empty Optional
                                // when no token data is decoded. Both become failure results
                                // without any network call.
                                return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                                        .fold(
                                                err -> FutureUtils.completedAsLeft(err.toBillingResult()),
                                                maybePurchaseTokenData -> OptionalUtils.fold(
                                                        maybePurchaseTokenData,
                                                        (DecodedPurchaseTokenPrivonor ptd) -> {
                                                            Logger.debug(
                                                                    "[Consume] Decoded a purchase token: (%s)",
                                                                    ptd);
                                                            return ((BillingConnectionStatePrivonor.IAuthenticated) connectionState)
                                                                    .getPurchaseManager()
                                                                    .consume(
                                                                            authPayload.authenticatorWithToken.authToken,
                                                                            params,
                                                                            ptd,
                                                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                                    getConfig().getCommon().getRetryPolicies(),
                                                                                    RetryPolicies::getConsumePurchasesRetryProfileOverride,
                                                                                    RetryProfile::getDefault),
                                                                            threadPool,
                                                                            consumeTotalWatch != null
                                                                                    ? watch -> watch.stop("[Consume] Purchase manager consumption", Logger::verbose)
                                                                                    : null);
                                                        },
                                                        () -> FutureUtils.completedAsLeft(Error.of("A valid purchase token is required for consumption").toBillingResult()))
                                        );
                            }
                        },
                        threadPool.getExecutorService()),
                res -> {
                    // On success the listener receives the caller's own token string, not a value
                    // returned by the consume call. Results are dropped if the client has closed
                    // in the meantime.
                    if (consumeTotalWatch != null)
                        consumeTotalWatch.stop("[Consume] Total", Logger::verbose);
                    scheduleOnMainThread(() -> {
                        getBillingConnectionStateInternal()
                                .ifNotClosed(() -> res.voidFold(
                                        (BillingResult err) -> listener.onConsumeResponse(err, null),
                                        (DecodedPurchaseToken ign) -> listener.onConsumeResponse(BillingResultHelper.OK, params.getPurchaseToken())
                                ));
                    });
                },
                threadPool.getExecutorService());
    }

    /**
     * Validates a purchase by asking the store for the status of the original order recorded in
     * its token. Only PAID or DONE counts as valid. When the client is closed nothing is reported.
     */
    @Override
    @AnyThread
    public void validateAsync(
            @NonNull final ValidateParams params,
            @NonNull final ValidateResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch validateTotalWatch = common.isDebugEnabled() ? new StartStopWatch() : null;

        final Consumer<StartStopWatch> authenticationWatchLogger = validateTotalWatch != null
                ? watch -> watch.stop("[Validate] Authenticated", Logger::verbose)
                : null;

        FutureUtils.ifCompleted(
                FutureUtils.<BillingResult, AuthPayload, String>flatMapRight(
                        authenticateAsync(authenticationWatchLogger),
                        ign ->
                        {
                            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                            if (!(connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated))
                                return FutureUtils.completedAsLeft(BillingResult.forWrongState(
                                        "Validate",
                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                        connectionState));

                            // Two checks run before any network call: the token must decode, and
                            // the decoded data must carry an original order id. Either failure
                            // becomes a Left with its own message.
                            return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                                    .flatMapRight(maybePurchaseTokenData -> OptionalUtils.fold(
                                            maybePurchaseTokenData,
                                            (DecodedPurchaseTokenPrivonor purchaseTokenData) -> Either.ofOptional(
                                                    purchaseTokenData.getOriginalOrderId(),
                                                    () -> Error.of("Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                                                            params.getPurchaseToken()))
                                                    .mapRight(originalOrderId -> Pair.create(originalOrderId, purchaseTokenData)),
                                            () -> Either.left(Error.of("A valid purchase token is required for validation"))))
                                    .fold(
                                            err -> FutureUtils.completedAsLeft(err.toBillingResult()),
                                            valueMaybe ->
                                            {
                                                final Long originalOrderId = valueMaybe.first;
                                                final DecodedPurchaseTokenPrivonor purchaseTokenData = valueMaybe.second;
                                                final StartStopWatch validateQueryStatusWatch = validateTotalWatch != null ? new StartStopWatch() : null;

                                                // A failed status query is logged and replaced with
                                                // a generic failure naming the token. A successful
                                                // query whose status is missing or neither PAID nor
                                                // DONE gets a failure with the response code given
                                                // to toBillingResult, naming the SKU and the order
                                                // id.
                                                return FutureUtils.map(
                                                        ((BillingConnectionStatePrivonor.IAuthenticated) connectionState).getStoreManager().queryOrderStatusAsync(
                                                                originalOrderId,
                                                                threadPool.getExecutorService()),
                                                        result ->
                                                        {
                                                            if (validateQueryStatusWatch != null)
                                                                validateQueryStatusWatch.stop("[Validate] Privonor order status", Logger::verbose);
                                                            return result.fold(
                                                                    err ->
                                                                    {
                                                                        Logger.errorD(err);
                                                                        return Either.left(Error.of("Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken()).toBillingResult());
                                                                    },
                                                                    orderStatusMaybe -> orderStatusMaybe
                                                                            .contains(status -> status == StoreApi.OrderStatus.PAID || status == StoreApi.OrderStatus.DONE)
                                                                            ? Either.right(params.getPurchaseToken())
                                                                            : Either.left(Error.of("The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
                                                                                            purchaseTokenData.getSkuNe(),
                                                                                            originalOrderId)
                                                                                    .toBillingResult(8)
                                                                    ));
                                                        },
                                                        threadPool.getExecutorService());
                                            });
                        },
                        threadPool.getExecutorService()),
                res -> {
                    // On success the listener receives the caller's token. Results are dropped
                    // once the client is closed.
                    if (validateTotalWatch != null)
                        validateTotalWatch.stop("[Validate] Total", Logger::verbose);
                    scheduleOnMainThread(() -> {
                        getBillingConnectionStateInternal()
                                .ifNotClosed(() -> res.voidFold(
                                        (BillingResult err) -> listener.onValidateResponse(err, null),
                                        validPurchaseToken -> listener.onValidateResponse(BillingResultHelper.OK, validPurchaseToken)
                                ));
                    });
                },
                threadPool.getExecutorService());
    }

    /**
     * Tears down only a live connection. Authenticated parts go first (event manager, then store
     * manager), then the JWT cache, and then the state becomes Closed. startConnection refuses to
     * restart from Closed, so a closed instance cannot be reused.
     */
    @Override
    @AnyThread
    public void endConnection() {
        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
            if (!connectionState.isClosed() && !connectionState.isDisconnected()) {
                if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                    final BillingConnectionStatePrivonor.IAuthenticated authenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                    authenticated.getEventManager().ifPresent(PrivonorEventManager::shutdown);
                    Logger.debug("Shutdown the event manager..");
                    authenticated.getStoreManager().shutdown();
                    Logger.debug("Shutdown the store manager..");
                }
                // The JWT cache belongs to the connected part of the state. The cast relies on
                // isConnected meaning that the state implements IConnected.
                if (connectionState.isConnected()) {
                    ((BillingConnectionStatePrivonor.IConnected) connectionState).getJWTCache().shutdown();
                }
                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
            }
        }
        // Runs outside the lock on every call, even when the state was already Closed or
        // Disconnected. shutdownNow drops queued tasks, so operations started earlier may never
        // report back.
        threadPool.getExecutorService().shutdownNow();
    }

    @Override
    @AnyThread
    public void getBillingConfigAsync(
            @NonNull final GetBillingConfigParams params,
            @NonNull final BillingConfigResponseListener listener) {
        // Billing config is not offered. The listener always receives NOT_SUPPORTED with a null
        // config, on the main thread.
        scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Fetches product details. After authentication it collects the requested ids into a set,
     * fetches the matching items from the store, and assembles ProductDetails filtered by product
     * type. Responses are posted to the main thread and dropped once the client is closed; a
     * closed client returns at once without calling the listener.
     */
    @Override
    @AnyThread
    public void queryProductDetailsAsync(
            @NonNull final QueryProductDetailsParams params,
            @NonNull final ProductDetailsResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch productDetailsTotalWatch = common.isDebugEnabled() ? new StartStopWatch() : null;
        // Used only when the fetch future completes exceptionally. The logged error is delivered
        // unless the client has closed by then.
        final Consumer<Error> failQuery = err -> {
            Logger.errorD(err);
            scheduleOnMainThread(() ->
                    getBillingConnectionStateInternal()
                            .ifNotClosed(() -> listener.onProductDetailsResponse(err.toBillingResult(), null)));
        };

        final Consumer<StartStopWatch> authenticationWatchLogger = productDetailsTotalWatch != null
                ? watch -> watch.stop("[QueryProductDetails] Authenticated", Logger::verbose)
                : null;

        // voidFold splits the two outcomes. A Left from authentication, including a recovered
        // exception, goes straight to the listener, while a Right continues with the query.
        FutureUtils.voidFold(
                FutureUtils.recoverAsLeft(
                        authenticateAsync(authenticationWatchLogger),
                        err ->
                        {
                            final Error dependencyFailure = Error.of(err,
                                    "Product details query gave up (sku_count=%d)",
                                    params.getProductList().size());
                            Logger.errorD(dependencyFailure);
                            return dependencyFailure.toBillingResult();
                        },
                        threadPool.getExecutorService()),
                result -> scheduleOnMainThread(() ->
                        getBillingConnectionStateInternal()
                                .ifNotClosed(() -> listener.onProductDetailsResponse(result, null))),
                authPayload -> {
                    synchronized (this) {
                        final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
                        // A state that is not authenticated here gets a generic ERROR result. The
                        // detailed wrong-state message is only logged at debug level, and only
                        // while the client is not closed.
                        if (!(connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
                            connectionState.ifNotClosed(
                                    () -> Logger.debug(
                                            MiscUtils.buildWrongConnectionStateErrorMessage(
                                                    "[QueryProductDetails]",
                                                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                    connectionState)));
                            scheduleOnMainThread(() -> getBillingConnectionStateInternal()
                                    .ifNotClosed(() -> listener.onProductDetailsResponse(BillingResult.create(
                                            BillingClient.BillingResponseCode.ERROR,
                                            "Failed to create a product details query request"), null)));
                            return;
                        }

                        final BillingConnectionStatePrivonor.IAuthenticated authenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                        // Collected into a set, so a duplicated id is fetched once. Assembly later
                        // walks the original request list, so a duplicated id yields one
                        // ProductDetails per occurrence.
                        final Set<String> requestedSkus = params.getProductList().stream()
                                .map(QueryProductDetailsParams.Product::getProductId)
                                .collect(Collectors.toSet());

                        Logger.debug("Fetching virtual items from the server (sku_count=%d)", requestedSkus.size());

                        FutureUtils.ifCompleted(
                                fetchVirtualItemsBySkusAsync(
                                        authenticated.getStoreManager(),
                                        common,
                                        requestedSkus,
                                        threadPool,
                                        productDetailsTotalWatch != null
                                                ? watch -> watch.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose)
                                                : null),
                                virtualItemsBySku -> {
                                    final StartStopWatch productDetailsAssemblyWatch = productDetailsTotalWatch != null ? new StartStopWatch() : null;
                                    // The flags decide whether unknown products are skipped and
                                    // whether bundles or virtual currency may answer an inapp
                                    // request (see matchesRequestedProductType). Each item is
                                    // converted through the memo.
                                    final Either<BillingResult, List<ProductDetails>> eitherProductDetails = assembleQueryProductDetailsResult(
                                            params,
                                            virtualItemsBySku,
                                            common.isSkipNonExistentProductsOnQuery(),
                                            common.isAllowBundlesAsInApp(),
                                            common.isAllowVirtualCurrencyAsInApp(),
                                            productDetailsMemo::getOrBuild);

                                    if (productDetailsAssemblyWatch != null)
                                        productDetailsAssemblyWatch.stop("[QueryProductDetails] Assembled product details", Logger::verbose);
                                    if (productDetailsTotalWatch != null)
                                        productDetailsTotalWatch.stop("[QueryProductDetails] Total", Logger::verbose);
                                    scheduleOnMainThread(() ->
                                            getBillingConnectionStateInternal()
                                                    .ifNotClosed(() -> eitherProductDetails
                                                            .voidFold(
                                                                    (BillingResult err) -> listener.onProductDetailsResponse(err, null),
                                                                    (List<ProductDetails> productDetails) -> listener.onProductDetailsResponse(BillingResultHelper.OK, productDetails))));
                                },
                                err -> failQuery.accept(Error.of(err,
                                        "Product details fetch or assembly gave up (sku_count=%d)",
                                        requestedSkus.size())),
                                threadPool.getExecutorService());
                    }
                },
                threadPool.getExecutorService());
    }

    @Override
    @AnyThread
    public void queryPurchaseHistoryAsync(
            @NonNull QueryPurchaseHistoryParams queryPurchaseHistoryParams,
            @NonNull PurchaseHistoryResponseListener listener) {
        // Purchase history is not offered. The listener always receives NOT_SUPPORTED with a null
        // list.
        scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Returns owned purchases. Concurrent calls share one in-flight query: the authenticated state
     * stores the pending future, later callers wait on it, and it is removed from the state when
     * it completes.
     */
    @Override
    @AnyThread
    public void queryPurchasesAsync(
            @NonNull final QueryPurchasesParams params,
            @NonNull final PurchasesResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch queryTotalWatch = common.isDebugEnabled() ? new StartStopWatch() : null;

        final Consumer<StartStopWatch> authenticationWatchLogger = queryTotalWatch != null
                ? watch -> watch.stop("[QueryPurchases] Authenticated", Logger::verbose)
                : null;

        FutureUtils.ifCompleted(
                FutureUtils.flatMapRight(
                        authenticateAsync(authenticationWatchLogger),
                        authPayload ->
                        {
                            synchronized (this) {
                                final IBillingConnectionState connectionState = getBillingConnectionStateInternal();
                                if (!(connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
                                    final Error err = Error.of(
                                            MiscUtils.buildWrongConnectionStateErrorMessage(
                                                    "[QueryPurchases]",
                                                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
                                                    connectionState));
                                    connectionState.ifNotClosed(() -> Logger.errorD(err));
                                    return FutureUtils.completedAsLeft(err.toBillingResult());
                                }

                                final BillingConnectionStatePrivonor.IAuthenticated authenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                                // When a pending future exists it is returned as it is, so a
                                // caller arriving during a query receives that query's result even
                                // if its own params differ.
                                return FutureUtils.mapRight(
                                        OptionalUtils.fold(authenticated.getPurchasesQueryFuture(),
                                                (final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> pendingFuture) ->
                                                {
                                                    Logger.debug("Found a pending purchases fetch request, waiting on it..");
                                                    return pendingFuture;
                                                },
                                                () ->
                                                {
                                                    Logger.debug("No pending purchases fetch request found, creating a new one..");
                                                    final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> newFuture = authenticated
                                                            .getPurchaseManager()
                                                            .query(
                                                                    authPayload.authenticatorWithToken.authToken,
                                                                    params,
                                                                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                                            getConfig().getCommon().getRetryPolicies(),
                                                                            RetryPolicies::getQueryPurchasesRetryProfileOverride,
                                                                            RetryProfile::getDefault),
                                                                    threadPool,
                                                                    queryTotalWatch != null
                                                                            ? watch -> watch.stop("[QueryPurchases] Fetched purchases", Logger::verbose)
                                                                            : null);

                                                    // The new future is stored in the state under the
                                                    // same lock that checked for a pending one, so a
                                                    // concurrent call sees it and cannot start a second
                                                    // query.
                                                    setBillingConnectionState(authenticated.withPurchasesQueryFutureI(newFuture));

                                                    FutureUtils.ifCompleted(
                                                            newFuture,
                                                            ign ->
                                                            {
                                                                // After the query completes, this clears whatever
                                                                // pending future the current state holds, after
                                                                // checking that the state is still authenticated. If
                                                                // the session has ended in the meantime there is
                                                                // nothing to clear.
                                                                synchronized (BillingClientImplPrivonor.this) {
                                                                    if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                                                        final BillingConnectionStatePrivonor.IAuthenticated authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                                                                        authenticatedState.getPurchasesQueryFuture().ifPresent(future1 -> {
                                                                            Logger.debug("Removing existing pending purchases fetch request");
                                                                            setBillingConnectionState(authenticatedState.withPurchasesQueryFutureI(null));
                                                                        });
                                                                    }
                                                                }
                                                            },
                                                            threadPool.getExecutorService());

                                                    return newFuture;
                                                }),
                                        PrivonorPurchaseManager.QueryResult::getPurchases,
                                        threadPool.getExecutorService());
                            }
                        },
                        threadPool.getExecutorService()),
                res -> {
                    if (queryTotalWatch != null)
                        queryTotalWatch.stop("[QueryPurchases] Total", Logger::verbose);
                    scheduleOnMainThread(() ->
                            getBillingConnectionStateInternal()
                                    .ifNotClosed(() -> res.voidFold(
                                            (BillingResult err) -> listener.onQueryPurchasesResponse(err, null),
                                            (List<Purchase> purchases) -> listener.onQueryPurchasesResponse(BillingResultHelper.OK, purchases)
                                    )));
                },
                threadPool.getExecutorService());
    }

    /**
     * Connects in stages. Under the lock, Disconnected becomes Connecting; then, from the
     * executor, domain overrides and browser settings are applied on the main thread, a JWT cache
     * is created, and the resulting Connected state is installed. initFuture carries the outcome
     * to the handler registered first, which is the only place that calls the listener.
     */
    @Override
    @AnyThread
    public void startConnection(@NonNull BillingClientStateListener listener) {
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch startWatch = common.isDebugEnabled() ? new StartStopWatch() : null;
        // An empty Optional means nothing is reported. A Left means the call found a state other
        // than Disconnected. A Right holds either an initialization failure or the new Connected
        // state.
        final CompletableFuture<Optional<Either<WrongConnectionState, Either<BillingResult, ? extends IBillingConnectionStatePrivonor>>>> initFuture = new CompletableFuture<>();

        FutureUtils.ifCompleted(
                initFuture,
                maybeStartOutcome ->
                        maybeStartOutcome.ifPresent(
                                startOutcome -> startOutcome.voidFold(
                                        (@NonNull WrongConnectionState wcs) -> {
                                            // The states are checked in this order: already
                                            // connected, still connecting, closed, and then any
                                            // other state as a wrong-state error.
                                            final IBillingConnectionState connectionState = wcs.connectionState;
                                            if (connectionState.isConnected()) {
                                                Logger.warn("Client is already initialized. No need to re-initialize");
                                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
                                            }
                                            else if (connectionState.isConnecting()) {
                                                Logger.warn("Client is already being initialized");
                                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
                                            }
                                            else if (connectionState.isClosed()) {
                                                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
                                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
                                            }
                                            else {
                                                final Error err = Error.of(
                                                        MiscUtils.buildWrongConnectionStateErrorMessage(
                                                                "Client initialization has been attempted while in a",
                                                                BillingConnectionStatePrivonor.Disconnected.getInstance().toString(),
                                                                connectionState));
                                                Logger.warn(err.toString());
                                                scheduleOnMainThread(() -> listener.onBillingSetupFinished(err.toBillingResult()));
                                            }
                                        },
                                        initOutcome ->
                                                scheduleOnMainThread(() -> {
                                                    if (startWatch != null)
                                                        startWatch.stop("[StartConnection] Total", Logger::verbose);
                                                    initOutcome.voidFold(
                                                            initFailure ->
                                                            {
                                                                // A failed initialization closes the client through
                                                                // endConnection, which also shuts down the executor,
                                                                // so this instance cannot be started again.
                                                                endConnection();
                                                                listener.onBillingSetupFinished(initFailure);
                                                            },
                                                            connectedState -> {
                                                                synchronized (BillingClientImplPrivonor.this) {
                                                                    // The new state is installed only if nothing has
                                                                    // changed the state since Connecting, for example an
                                                                    // endConnection call. Otherwise the Connected state
                                                                    // is discarded with a warning, and the listener is
                                                                    // not called.
                                                                    if (getBillingConnectionStateInternal().isConnecting()) {
                                                                        setBillingConnectionState(connectedState);
                                                                        listener.onBillingSetupFinished(BillingResultHelper.OK);
                                                                        // Unless deferred authentication is enabled,
                                                                        // authentication starts right after setup, so later
                                                                        // calls find it in progress or finished. The
                                                                        // returned future is not observed; a failure shows
                                                                        // only in logs and in the state falling back to
                                                                        // Connected.
                                                                        if (!common.isDeferredAuthenticationEnabled()) {
                                                                            scheduleOnMainThread(() ->
                                                                                    authenticateAsync(
                                                                                            startWatch != null
                                                                                                    ? watch -> watch.stop("[StartConnection] Authenticated", Logger::verbose)
                                                                                                    : null));
                                                                        }
                                                                    }
                                                                    else {
                                                                        Logger.warn(BillingResult.forWrongState("StartConnection", BillingConnectionStatePrivonor.Connecting.getStaticName(), getBillingConnectionStateInternal()).toString());
                                                                    }
                                                                }
                                                            });
                                                }))),
                threadPool.getExecutorService());

        synchronized (this) {
            final IBillingConnectionStatePrivonor connectionState = getBillingConnectionStateInternal();
            if (connectionState.isDisconnected()) {
                Logger.verbose("Client has started the initialization process (version: %s)", "3.0.58");
                // Set inside the lock before any asynchronous work, so a second startConnection
                // call sees Connecting and is answered with ALREADY_CONNECTING.
                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());

                CompletableFuture.runAsync(() -> {
                    // Checked again because endConnection may have closed the client between
                    // scheduling this task and running it.
                    synchronized (BillingClientImplPrivonor.this) {
                        if (getBillingConnectionStateInternal().isConnecting()) {
                            final ConfigWithoutIntegration.Payments payments = getConfig().getPayments();

                            // Present only when at least one domain is configured. The missing one
                            // is passed to the builder below as null.
                            final Optional<Pair<Optional<String>, Optional<String>>> domainOverrides = Optional
                                    .ofNullable(payments.getDomainOverrideConfig())
                                    .flatMap(domainConfig -> {
                                        final Optional<String> production = Optional.ofNullable(domainConfig.getProductionDomain());
                                        final Optional<String> sandbox = Optional.ofNullable(domainConfig.getSandboxDomain());
                                        return OptionalUtils.of(
                                                production.isPresent() || sandbox.isPresent(),
                                                () -> Pair.create(production, sandbox));
                                    });

                            final CompletableFuture<Void> domainApplied = new CompletableFuture<>();
                            OptionalUtils.voidFold(
                                    domainOverrides,
                                    domains -> {
                                        // Applied on the main thread, with the same domains for
                                        // both payment page versions V3 and V4. domainApplied
                                        // completes only after that, so the later steps run after
                                        // the domain config is set.
                                        scheduleOnMainThread(() -> {
                                            final PayStationDomainConfig domainConfig = PayStationDomainConfig.newBuilder()
                                                    .setProductionDomain(domains.first.orElse(null))
                                                    .setSandboxDomain(domains.second.orElse(null))
                                                    .build();
                                            XPayments.setCustomDomainConfig(
                                                    CustomDomainConfig.newBuilder()
                                                            .setDomainConfig(
                                                                    XPayments.PayStationVersion.V3,
                                                                    domainConfig)
                                                            .setDomainConfig(
                                                                    XPayments.PayStationVersion.V4,
                                                                    domainConfig)
                                                            .build());
                                            Logger.debug(
                                                    "Applied domain overrides (production=%s sandbox=%s)",
                                                    domains.first.orElse("<default>"),
                                                    domains.second.orElse("<default>"));
                                            domainApplied.complete(null);
                                        });
                                    },
                                    () -> domainApplied.complete(null));
                            // Chain order: domain overrides, then browser and cache setup on the
                            // main thread, then JWTCache.create on the executor. Its error maps to
                            // a billing result, and its success becomes a Connected state.
                            FutureUtils.ifCompleted(
                                    FutureUtils.map(
                                            FutureUtils.flatMap(
                                                    domainApplied,
                                                    ign ->
                                                    {
                                                        final CompletableFuture<Void> builderApplied = new CompletableFuture<>();
                                                        scheduleOnMainThread(() -> {
                                                            // Browser provider settings apply only to the
                                                            // embedded browser activity type. Other activity
                                                            // types leave BrowserUtils untouched.
                                                            try {
                                                                final ConfigWithoutIntegration.Payments.Activity activity = payments.getActivity();

                                                                if (activity instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser)
                                                                {
                                                                    ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser activityEmbedded =
                                                                            (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) activity;
                                                                    BrowserUtils.setUserBlacklistedProviders(activityEmbedded.getBlacklistedProviders());
                                                                    BrowserUtils.setEmbeddedProviderBlacklistEnabled(activityEmbedded.isInternalProviderBlacklistEnabled());
                                                                    BrowserUtils.setUserBlacklistedTWAProviders(activityEmbedded.getBlacklistedTWAProviders());
                                                                    BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(activityEmbedded.isInternalTWAProviderBlacklistEnabled());
                                                                    BrowserUtils.setUserProviderWeights(activityEmbedded.getProviderWeights());
                                                                    BrowserUtils.setUserFallbackToFirstAvailableTWA(activityEmbedded.isFallbackToFirstAvailableTWAProvider());
                                                                }

                                                                PayStationCache.Companion.getInstance(getContext());
                                                                Logger.debug("Initialized PayStation activity cache");
                                                            } catch (Exception e) {
                                                                // A failure here is only logged. builderApplied
                                                                // completes in either case, so the connection
                                                                // continues without the cache.
                                                                Logger.warn(e, "Failed to initialize the PayStation cache");
                                                            }
                                                            builderApplied.complete(null);
                                                        });
                                                        return builderApplied;
                                                    },
                                                    threadPool.getExecutorService()),
                                            ign ->
                                                    JWTCache.create(getContext(), 0, null)
                                                            .mapBoth(
                                                                    Error::toBillingResult,
                                                                    BillingConnectionStatePrivonor.Connected::new),
                                            threadPool.getExecutorService()),
                                    initOutcome -> initFuture.complete(Optional.of(Either.right(initOutcome))),
                                    threadPool.getExecutorService());
                        }
                        else {
                            // If the state has moved away from Connecting, a closed client gets an
                            // empty outcome and no callback at all. Any other state gets a
                            // wrong-state result.
                            initFuture.complete(
                                    OptionalUtils.of(
                                            !getBillingConnectionStateInternal().isClosed(),
                                            () -> Either.right(Either.left(
                                                    BillingResult.forWrongState(
                                                            "Connecting",
                                                            BillingConnectionStatePrivonor.Connecting.getStaticName(),
                                                            getBillingConnectionStateInternal())))));
                        }
                    }
                }, threadPool.getExecutorService());
            }
            else {
                // The Left carries the blocking state to the completion handler registered above.
                initFuture.complete(Optional.of(Either.left(new WrongConnectionState(connectionState))));
            }
        }
    }

    /**
     * Only PRODUCT_DETAILS is reported as supported. Each known unsupported feature has its own
     * result, and any other string gets UNKNOWN_FEATURE.
     */
    @Override
    @AnyThread
    @NonNull
    public BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature) {
        switch (feature) {
            case BillingClient.FeatureType.SUBSCRIPTIONS:
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE:
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            case BillingClient.FeatureType.ALTERNATE_BILLING_ONLY:
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            case BillingClient.FeatureType.PRODUCT_DETAILS:
                return BillingResultHelper.OK;
            case BillingClient.FeatureType.IN_APP_MESSAGING:
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION:
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            case BillingClient.FeatureType.BILLING_CONFIG:
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            default:
                return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    /**
     * Returns the current auth token through authenticateAsync, so a call may trigger the first
     * authentication or a re-authentication. A closed client returns without calling back.
     * Otherwise the callback is posted to the main thread without a closed check.
     */
    @Override
    @AnyThread
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
        if (getBillingConnectionStateInternal().isClosed()) {
            return;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch getTokenTotalWatch = common.isDebugEnabled() ? new StartStopWatch() : null;

        final Consumer<StartStopWatch> authenticationWatchLogger = getTokenTotalWatch != null
                ? watch -> watch.stop("[GetAuthenticationToken] Authenticated", Logger::verbose)
                : null;

        FutureUtils.ifCompleted(
                authenticateAsync(authenticationWatchLogger),
                (@NonNull Either<BillingResult, AuthPayload> res)
                        -> scheduleOnMainThread(() -> res.voidFold(
                        (@NonNull BillingResult output) -> callback.onAuthenticationTokenReceived(output, null),
                        (@NonNull AuthPayload authPayload) -> callback.onAuthenticationTokenReceived(BillingResultHelper.OK, authPayload.authenticatorWithToken.authToken)
                )),
                threadPool.getExecutorService());
    }

    // region (state)

    @AnyThread
    private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor state) {
        connectionState = state;
    }

    @AnyThread
    @NonNull
    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return connectionState;
    }

    // endregion

    // region helpers

    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(@Nullable Consumer<StartStopWatch> watchLogger) {

        final StartStopWatch authenticationWatch = watchLogger != null ? new StartStopWatch() : null;

        final Config.Integration.Privonor.Authentication integrationAuth = this.integration.getAuthentication();
        // Resolved once per call and used both for a first authentication and for
        // re-authentication.
        final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                getConfig().getCommon().getRetryPolicies(),
                RetryPolicies::getAuthenticateRetryProfileOverride,
                RetryProfile::getDefault);

        // `resultFuture` is the future handed back to the caller. `futureOrNewState` holds either a
        // ready future to return as it is (Left), or a new authenticated state that still needs
        // the init step chained on and installed (Right).
        CompletableFuture<Either<BillingResult, AuthPayload>> resultFuture;
        // The decision and the installation of the new state both happen under the lock, so two
        // concurrent callers cannot each build an authenticated state from the same Connected
        // state.
        synchronized (this) {
            final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
            final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> futureOrNewState;
            // From Connected, a full session is built: the retried authentication future, purchase
            // and event managers, and a store manager. The init step chained on below decides
            // whether callers see success.
            if (state instanceof BillingConnectionStatePrivonor.Connected) {
                final BillingConnectionStatePrivonor.Connected connectedState = (BillingConnectionStatePrivonor.Connected) state;
                Logger.debug("Performing initial authentication.");
                // Each retry attempt calls authenticate again with the same JWT cache. The future
                // completes with the first success or with the retry policy's final failure.
                final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = FutureUtils.runWithRetry(
                        () -> authenticationCall.authenticate(integrationAuth, getContext(), threadPool, connectedState.getJWTCache()),
                        retryPolicy,
                        threadPool.getExecutorService());
                final PrivonorEventManager eventManager;
                final PrivonorPurchaseManager purchaseManager;
                final Optional<Config.Integration.Privonor.Events> eventsConfig = Optional.ofNullable(integration.getEvents());
                // With an events block, purchases are discovered by the event manager and
                // delivered directly to onPurchasesUpdated. Without one, a paged inventory manager
                // fetches them when purchases are queried.
                if (eventsConfig.isPresent())
                {
                    final Config.Integration.Privonor.Events events = eventsConfig.get();

                    Logger.debug(
                            "Created an event manager:\n\t" +
                                    "DefaultQueryPeriod=%s\n\t" +
                                    "QueryPeriodWhenExpecting=%s\n\t" +
                                    "HandleExternalFreePurchases=%s\n\t" +
                                    "HasCustomListener=%s",
                            events.getDefaultQueryPeriod() != null
                                    ? events.getDefaultQueryPeriod().getPeriodMillis() + "ms"
                                    : "off",
                            events.getQueryProfileIfExpectingPurchases() != null
                                    ? StringUtils.format(
                                            "%dms (timeout=%dms max_tick_count=%s)",
                                            events.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                            events.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                            events.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0L
                                                    ? (Object) events.getQueryProfileIfExpectingPurchases().getMaxTickCount()
                                                    : "n/a")
                                    : "off",
                            events.isExternalFreePurchaseHandlingEnabled()
                                    ? "yes"
                                    : "no",
                            events.getEventListener() != null);

                    eventManager = new PrivonorEventManager(
                            getConfig().getCommon(),
                            focusMonitor,
                            threadPool);

                    // A configured default period installs an infinite query profile under a fixed
                    // internal name. Without it, no default profile is applied here.
                    if (events.getDefaultQueryPeriod() != null)
                        eventManager.applyQueryProfile("__internal_default_query_profile__", EventQueryProfile.createInfinite(events.getDefaultQueryPeriod()));

                    // Each fetched purchase is reported alone, as a singleton list on the main
                    // thread. An error is logged and never forwarded to the listener.
                    purchaseManager = new PrivonorPurchaseManagerEvents(
                            events,
                            eventManager,
                            fetchedPurchase -> fetchedPurchase.voidFold(
                                    Logger::error,
                                    newPurchases ->
                                            MainThreadScheduler.schedule(() -> getListener().onPurchasesUpdated(BillingResultHelper.OK, Collections.singletonList(newPurchases)))));

                    // The custom listener's boolean answer becomes CONSUME when it is true and an
                    // empty Optional otherwise.
                    if (events.getEventListener() != null)
                        eventManager.addListener(event -> OptionalUtils.of(events.getEventListener().onEvent(event), () -> PrivonorEventManager.ListenerResult.CONSUME));
                }
                else {
                    // Fetches pages of 50. The stop check reads the live state for each page and
                    // returns true, meaning stop, once the client is no longer authenticated.
                    purchaseManager = new PrivonorPurchaseManagerInventory(
                            50,
                            (offset, count, tag) -> checkIfAuthenticatedForPagedFetcher(offset, count, getBillingConnectionStateInternal(), tag));
                    eventManager = null;
                }

                Logger.debug(
                        "Purchase query manager: " + purchaseManager.getClass().getSimpleName());

                // The auth future stored in the new state is wrapped so that a failure is logged
                // and, on the main thread, the state falls back to Connected if it is still
                // authenticated. The next authenticateAsync call then starts again from Connected.
                futureOrNewState = Either.right(
                        new BillingConnectionStatePrivonor.Authenticated(
                                connectedState,
                                FutureUtils.mapLeft(
                                        authFuture,
                                        result ->
                                        {
                                            Logger.errorD("Authentication failed: " + result.toString());
                                            scheduleOnMainThread(() -> {
                                                synchronized (BillingClientImplPrivonor.this) {
                                                    if (getBillingConnectionStateInternal().isAuthenticated()) {
                                                        setBillingConnectionState(((BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal()).toConnected());
                                                    }
                                                }
                                            });
                                            return result;
                                        },
                                        threadPool.getExecutorService()),
                                eventManager,
                                purchaseManager,
                                new PrivonorStoreManager(
                                        integration.getAuthentication().getProjectId(),
                                        makeStoreAnalytics(getConfig().getAnalytics()),
                                        getConfig().getCommon().getProductCacheTtlMillis().orElse(null))));
            }
            else if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                // Re-uses the existing session instead of building a new one.
                final BillingConnectionStatePrivonor.IAuthenticated authenticatedState = (BillingConnectionStatePrivonor.IAuthenticated) state;
                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
                final CompletableFuture<Either<BillingResult, AuthPayload>> stateFuture = authenticatedState.getAuthFuture();
                // A finished future means the session already exists: a new future
                // re-authenticates from the previous payload, and a previous failure passes
                // through as its Left. An unfinished future is returned directly, so concurrent
                // callers share one attempt.
                if (stateFuture.isDone()) {
                    futureOrNewState = Either.right(
                            authenticatedState.withAuthFutureI(FutureUtils.flatMapRight(
                                    stateFuture,
                                    payload -> FutureUtils.runWithRetry(
                                            () -> payload.authenticatorWithToken.reauthenticate(getContext(), threadPool),
                                            retryPolicy,
                                            threadPool.getExecutorService()),
                                    threadPool.getExecutorService())));
                }
                else {
                    futureOrNewState = Either.left(stateFuture);
                }
            }
            else {
                // Any state that is neither Connected nor authenticated gets an immediate
                // wrong-state failure, with no network work.
                futureOrNewState = Either.left(FutureUtils.completedAsLeft(
                        BillingResult.forWrongState(
                                "Authentication",
                                BillingConnectionStatePrivonor.Connected.getStaticName(),
                                state)));
            }
            // For a new state, the init step is chained onto its auth future, and the result
            // replaces the current state. The returned future is the chained one, so callers see
            // success only after init has succeeded.
            resultFuture = futureOrNewState.getLeftOr((final BillingConnectionStatePrivonor.IAuthenticated authenticatedState) -> {
                final BillingConnectionStatePrivonor.IAuthenticated newState = authenticatedState.withAuthFutureI(
                        FutureUtils.map(
                                authenticatedState.getAuthFuture(),
                                payloadOutcome -> payloadOutcome.flatMapRight(payload -> {
                                    // Only a payload carrying a newly issued token runs init:
                                    // analytics setup, passing the token to the store manager, and
                                    // starting the event manager with the project id. Other
                                    // payloads skip all of it.
                                    if (payload instanceof AuthPayload.WithNewToken) {
                                        final Either<BillingResult, AuthPayload> initOutcome = initPrivonor(
                                                (AuthPayload.WithNewToken) payload,
                                                getConfig().getAnalytics(),
                                                watchLogger != null
                                                        ? watch -> watch.stop("[Authentication] Initialized Privonor", Logger::verbose)
                                                        : null);

                                        // Runs even when initialization returned a Left, so the
                                        // store manager holds the newest token either way.
                                        authenticatedState.getStoreManager().updateAuthToken(payload.authenticatorWithToken.authToken);

                                        // With no event manager, rightUnit lets the chain succeed.
                                        // In both cases the payload returned by init is what
                                        // callers receive.
                                        return initOutcome
                                                .flatMapRight(initSuccess ->
                                                        OptionalUtils.fold(
                                                                authenticatedState.getEventManager(),
                                                                eventManager -> eventManager.start(
                                                                        integrationAuth.getProjectId(),
                                                                        initSuccess.authenticatorWithToken.authToken)
                                                                        .mapLeft(Error::toBillingResult),
                                                                Either::<BillingResult>rightUnit)
                                                                .mapRight(ign -> initSuccess));
                                    }
                                    else {
                                        return Either.right(payload);
                                    }
                                }),
                                threadPool.getExecutorService()
                        ));
                setBillingConnectionState(newState);
                return newState.getAuthFuture();
            });
            // The stopwatch is stopped after the whole chain, so the logged time includes init.
            if (watchLogger != null) {
                resultFuture = FutureUtils.map(resultFuture, fullOutcome -> {
                            watchLogger.accept(authenticationWatch);
                            return fullOutcome;
                        },
                        threadPool.getExecutorService());
            }
        }
        return resultFuture;
    }

    @NonNull
    static RedirectUrl makePaymentRedirectUrl(@NonNull Context context, @NonNull ConfigWithoutIntegration.Payments payments) {
        final String internalHost = "xpayment." + context.getPackageName();
        final Uri uri = Maybe.ofNullable(payments.getRedirectUri())
                .orElseGet(() -> Uri.parse("app://" + internalHost));
        return "app".equals(uri.getScheme()) && internalHost.equals(uri.getHost())
                ? RedirectUrl.forInternal(uri)
                : RedirectUrl.forCustom(uri);
    }

    /**
     * Pairs a redirect URI with whether it is the package-derived internal one. Only internal URLs
     * get the nonce query parameter in createOrderAsync.
     */
    static final class RedirectUrl {
        @NonNull
        private final Uri uri;
        private final boolean internal;

        @NonNull
        Uri getUri() {
            return uri;
        }

        boolean isInternal() {
            return internal;
        }

        @NonNull
        static RedirectUrl forInternal(@NonNull Uri uri) {
            return new RedirectUrl(uri, true);
        }

        @NonNull
        static RedirectUrl forCustom(@NonNull Uri uri) {
            return new RedirectUrl(uri, false);
        }

        private RedirectUrl(@NonNull Uri uri, boolean internal) {
            this.uri = uri;
            this.internal = internal;
        }
    }

    /**
     * Builds payment options and asks the store manager to create an order for one SKU, completing
     * the returned future with an OrderInfo or a failure result. All the work runs on the
     * executor. Exceptions thrown while building the options also become a Left, so the future
     * completes as long as the store call does.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
            @NonNull final BillingFlowParams flowParams,
            @NonNull final BillingFlowParams.ProductDetailsParams params,
            @Nullable final Integer count,
            @NonNull final Context context,
            @NonNull final AuthenticatorWithToken authenticatorWithToken,
            @NonNull final ConfigWithoutIntegration.Common common,
            @NonNull final ConfigWithoutIntegration.Payments payments,
            @NonNull final ConfigWithoutIntegration.Payments.Activity activity,
            @NonNull final PrivonorStoreManager storeManager,
            @NonNull final ThreadPool threadPool,
            @NonNull final String paymentNonce,
            @Nullable Consumer<StartStopWatch> watchLogger) {

        final StartStopWatch orderCreationWatch = watchLogger != null ? new StartStopWatch() : null;
        final CompletableFuture<Either<BillingResult, OrderInfo>> future = new CompletableFuture<>();
        final ProductDetails productDetails = params.getProductDetails();
        // Shared by the synchronous catch and by recoverAsLeft, so both kinds of failure carry the
        // same message naming the SKU.
        final Function<Throwable, Error> toOrderCreationFailed = err -> Error.of(err, "Gave up creating an order (sku=%s)", productDetails.getProductId());
        final Consumer<Throwable> failOrderCreation = err -> {
            Error orderCreationFailure = toOrderCreationFailed.apply(err);
            Logger.errorD(orderCreationFailure);
            FutureUtils.completeAsLeft(future, orderCreationFailure.toBillingResult());
        };

        CompletableFuture.runAsync(
                () -> {
                    try {
                        Logger.debug("Started creating an order for a product (sku=%s)", productDetails.getProductId());

                        final RedirectUrl redirectUrl = makePaymentRedirectUrl(context, payments);
                        final Uri.Builder returnUrlBuilder = redirectUrl.getUri().buildUpon();

                        // The nonce lets the internal redirect be matched back to this payment flow
                        if (redirectUrl.isInternal()) {
                            returnUrlBuilder.appendQueryParameter("__xrn", paymentNonce);
                        }

                        // A custom redirect URI is sent without the nonce parameter, exactly as
                        // configured.
                        final String returnUrl = returnUrlBuilder.build().toString();

                        Logger.debug("Payments redirect URL: " + returnUrl);

                        // A configured locale override wins. Otherwise the device default applies
                        // only when fallback is enabled; with neither set, currency, language and
                        // country are all sent as null.
                        final Optional<LocaleInfo> localeOverride = OptionalUtils.or(
                                common.getLocaleOverride(),
                                () -> OptionalUtils.of(
                                        common.isFallbackToDeviceLocale(),
                                        LocaleInfo::getDefault));

                        // Currency is sent only when the locale info carries a currency code.
                        // Language and country come from its Locale.
                        final String currencyCode = localeOverride
                                .flatMap(li -> li.getCurrencyCode().map(NonEmptyString::getString))
                                .orElse(null);
                        final String language = localeOverride
                                .map(li -> li.getLocale().getLanguage())
                                .orElse(null);
                        final String country = localeOverride
                                .map(li -> li.getLocale().getCountry())
                                .orElse(null);

                        Logger.debug(
                                "PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
                                NonEmptyString.of(currencyCode).map(NonEmptyString::toString).orElse("n/a"),
                                NonEmptyString.of(language).map(NonEmptyString::toString).orElse("n/a"));

                        final ConfigWithoutIntegration.Payments.Theme theme = payments.getTheme();
                        final Optional<Integer> paymentMethod = Optional.ofNullable(flowParams.paymentMethodId);
                        // A tracking id that fails to parse is logged and dropped, and the order
                        // is still created without it. A blank id is never parsed at all.
                        final Optional<StoreApi.TrackingId> trackingId = NonEmptyString.of(flowParams.trackingId)
                                .flatMap(s -> StoreApi.TrackingId.parse(s.getString())
                                        .fold(
                                                err -> {
                                                    Logger.error(err);
                                                    return Optional.empty();
                                                },
                                                Optional::of));
                        final Map<String, String> customParams = makeCustomParameters(payments, flowParams, trackingId.orElse(null));
                        // An explicit close-button setting decides visibility. Without one the
                        // button is shown unless the activity is custom tabs; a missing activity
                        // counts as not custom tabs.
                        final StoreApi.PaymentOptions.MobileHeader mobileHeader = StoreApi.PaymentOptions.MobileHeader
                                .getDefault()
                                .withCloseButtonShown(OptionalUtils.fold(
                                        Optional.ofNullable(payments.getCloseButton()),
                                        ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                                        () -> !Optional.ofNullable(payments.getActivity()).filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs).isPresent()));
                        // A desktop header is sent only when show-logo is configured, carrying
                        // that value as logo visibility.
                        final Optional<StoreApi.PaymentOptions.DesktopHeader> desktopHeader = Optional.ofNullable(payments.isShowLogoEnabled())
                                .map(displayLogo -> StoreApi.PaymentOptions.DesktopHeader.getDefault().withLogoVisible(displayLogo));
                        final StoreApi.PaymentOptions.Ui defaultUi = StoreApi.PaymentOptions.Ui.getDefault();
                        // An unset size stays null. An unset style falls back to the default UI's
                        // theme.
                        final StoreApi.PaymentOptions.Ui ui = defaultUi
                                .withSize(Optional.ofNullable(theme.getSize()).map(ConfigWithoutIntegration.Payments.Theme::sizeToString).orElse(null))
                                .withTheme(Optional.ofNullable(theme.getStyle()).map(ConfigWithoutIntegration.Payments.Theme.Style::toString).orElseGet(() -> defaultUi.getTheme().orElse(null)))
                                .withDesktopHeader(desktopHeader.orElse(null))
                                .withMobileHeader(mobileHeader);
                        // An unset redirect condition and an unset timeout both fall back to 3.
                        // Manual redirection is allowed for any status, and the button caption is
                        // passed as configured.
                        final StoreApi.PaymentOptions.RedirectPolicy redirectPolicy = StoreApi.PaymentOptions.RedirectPolicy
                                .getDefault()
                                .withRedirectConditions(ConfigWithoutIntegration.Payments.redirectConditionToString(
                                        Optional.ofNullable(payments.getRedirectCondition()).orElse(3)))
                                .withDelay(Optional.ofNullable(payments.getRedirectTimeoutSecs()).orElse(3))
                                .withStatusForManualRedirection("any")
                                .withRedirectButtonCaption(payments.getRedirectButtonText());
                        final Optional<String> externalTransactionToken = Optional.ofNullable(flowParams.externalTransactionToken);
                        // The activity's four kinds map in fold order to external browser, web
                        // view, custom tabs and trusted web activity. Only the last case receives
                        // a value, which is ignored.
                        final StoreApi.BrowserType browserType = activity.fold(
                                () -> StoreApi.BrowserType.EXTERNAL,
                                () -> StoreApi.BrowserType.WEB_VIEW,
                                () -> StoreApi.BrowserType.CUSTOM_TABS,
                                a -> StoreApi.BrowserType.TRUSTED_WEB_ACTIVITY
                        );
                        Logger.debug("BrowserType: %s (activity=%s)", browserType, activity);
                        // The buy-button solution is set only when enabled, otherwise null. Email
                        // consent and the browser type come from the values above.
                        final StoreApi.PaymentOptions.ProjectSettings projectSettings = StoreApi.PaymentOptions.ProjectSettings
                                .getDefault()
                                .withUi(ui)
                                .withPaymentMethodId(paymentMethod.orElse(null))
                                .withReturnUrl(returnUrl)
                                .withRedirectPolicy(redirectPolicy)
                                .withExternalId(flowParams.externalTransactionId)
                                .withSolution(
                                        payments.isBuyButtonSolutionEnabled()
                                                ? StoreApi.Solution.BUY_BUTTON
                                                : null)
                                .withSdkTokenSettings(StoreApi.PaymentOptions.SdkTokenSettings
                                        .getDefault()
                                        .withBrowserType(browserType))
                                .withEmailConsent(payments.isEmailCollectionConsentOptInEnabled());

                        // Detection may find no install source, and then none is sent.
                        final Maybe<StoreApi.InstallSource> installSource = StoreApi.InstallSource.detect(context);
                        Logger.debug("InstallSource: " + installSource.map(StoreApi.InstallSource::getValue).orElse("n/a"));

                        final StoreApi.PaymentOptions paymentOptions = StoreApi.PaymentOptions
                                .getDefault()
                                .withCurrency(currencyCode)
                                .withLocale(language)
                                .withCountry(country)
                                .withSandbox(common.isSandboxEnabled())
                                .withCustomParameters(customParams)
                                .withTrackingId(trackingId.orElse(null))
                                .withInstallSource(installSource.orElse(null))
                                .withProjectSettings(projectSettings);

                        // A missing quantity counts as 1. The same value goes to the store and
                        // into OrderInfo.
                        final int actualCount = count != null ? count : 1;

                        // recoverAsLeft turns an exceptionally completed store call into an Error,
                        // so both outcomes arrive at one of the two branches below.
                        FutureUtils.voidFold(
                                FutureUtils.recoverAsLeft(
                                        storeManager.createOrderBySkuAsync(
                                                productDetails.getProductId(),
                                                paymentOptions,
                                                actualCount,
                                                externalTransactionToken.orElse(null),
                                                threadPool.getExecutorService()),
                                        toOrderCreationFailed,
                                        threadPool.getExecutorService()),
                                err -> {
                                    // When the error message contains the specific code checked
                                    // here, the log gains a hint about the external transaction ID
                                    // setting. The failure result itself carries only the error.
                                    final Optional<String> tokenHint = Optional.of(err.message)
                                            .flatMap(msg ->
                                                    OptionalUtils.of(
                                                            msg.contains("[0401-2000]"),
                                                            () -> StringUtils.format(
                                                                    "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, " +
                                                                            "but you're not specifying the ID via `%s.%s`, see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                                                                    BillingFlowParams.class.getSimpleName(),
                                                                    BillingFlowParams.ProductDetailsParams.class.getSimpleName())));
                                    Logger.error(
                                            "Failed to create an order on Privonor (sku=%s): %s%s",
                                            productDetails.getProductId(),
                                            err,
                                            tokenHint.map(msg -> " (" + msg + ")").orElse(""));
                                    // The result keeps the store error's recoverability, so
                                    // whatever handles it sees the same recoverability as the
                                    // store reported.
                                    FutureUtils.completeAsLeft(future, Error
                                            .of("Failed to create order for an item (sku=%s): %s", productDetails.getProductId(), err)
                                            .withRecoverability(err.getRecoverability())
                                            .toBillingResult());
                                },
                                result ->
                                {
                                    Logger.debug(
                                            "Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
                                            productDetails.getProductId(),
                                            result.getOrderId(),
                                            result.getToken());

                                    if (watchLogger != null) {
                                        watchLogger.accept(orderCreationWatch);
                                    }
                                    // A blank product id cannot form an OrderInfo, so that case
                                    // ends with ITEM_UNAVAILABLE even though the store has already
                                    // created the order.
                                    OptionalUtils.voidFold(
                                            NonEmptyString.of(productDetails.getProductId()),
                                            productSku -> FutureUtils.completeAsRight(future, new OrderInfo(
                                                    result.getOrderId(),
                                                    new AccessToken(result.getToken()),
                                                    productSku,
                                                    actualCount,
                                                    flowParams.developerPayload,
                                                    flowParams.externalTransactionId,
                                                    flowParams.obfuscatedAccountId,
                                                    flowParams.obfuscatedProfileId,
                                                    activity)),
                                            () -> FutureUtils.completeAsLeft(future, BillingResult.create(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product doesn't have a valid SKU specified")));
                                },
                                threadPool.getExecutorService());
                    }
                    catch (Exception e) {
                        // Covers exceptions thrown while assembling the options, before the store
                        // call starts.
                        failOrderCreation.accept(e);
                    }
                },
                threadPool.getExecutorService());

        return future;
    }

    @NonNull
    static Map<String, String> makeCustomParameters(
            @NonNull final ConfigWithoutIntegration.Payments payments,
            @NonNull final BillingFlowParams flowParams,
            @Nullable final StoreApi.TrackingId trackingId) {
        // Keeps insertion order, so reserved keys appear in a fixed order followed by new caller
        // keys. A caller key that replaces a reserved one keeps the reserved key's position.
        final Map<String, String> customParams = new LinkedHashMap<>();
        // Values go in only when NonEmptyString.maybeOf yields one. A tracking id is added only when
        // it parsed.
        NonEmptyString.maybeOf(payments.getCustomUserId()).ifSome(v -> customParams.put(CustomParams.CUSTOM_USER_ID, v.getString()));
        NonEmptyString.maybeOf(payments.getAttributionUserId()).ifSome(v -> customParams.put(CustomParams.CUSTOM_ID, v.getString()));
        NonEmptyString.maybeOf(flowParams.developerPayload).ifSome(v -> customParams.put(CustomParams.CUSTOM_PAYLOAD, v.getString()));
        NonEmptyString.maybeOf(flowParams.obfuscatedAccountId).ifSome(v -> customParams.put(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, v.getString()));
        NonEmptyString.maybeOf(flowParams.obfuscatedProfileId).ifSome(v -> customParams.put(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, v.getString()));
        NonEmptyString.maybeOf(flowParams.externalTransactionId).ifSome(v -> customParams.put(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, v.getString()));
        if (trackingId != null) {
            customParams.put(CustomParams.CUSTOM_TRACKING_ID, trackingId.getValue());
        }
        // Caller entries are added last and overwrite same-named reserved keys. Example:
        // customParameters holding custom_payload mapped to x replaces the developer payload set
        // above.
        customParams.putAll(flowParams.customParameters);
        return customParams;
    }

    /**
     * Resolves each requested product in request order and collects the results. A Left for any
     * product becomes the whole result, and products resolved to none are left out of the list.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, List<ProductDetails>> assembleQueryProductDetailsResult(
            @NonNull QueryProductDetailsParams params,
            @NonNull Map<String, Either<Error, Maybe<FetchedVirtualItem>>> itemsBySku,
            boolean skipNonExistentProductsOnQuery,
            boolean allowBundlesAsInApp,
            boolean allowVirtualCurrencyAsInApp,
            @NonNull Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> productDetailsMemo) {
        final List<QueryProductDetailsParams.Product> requestedProducts = params.getProductList();
        return ListUtils.collect(requestedProducts, requestedProduct ->
                        resolveProduct(
                                requestedProduct,
                                itemsBySku,
                                skipNonExistentProductsOnQuery,
                                allowBundlesAsInApp,
                                allowVirtualCurrencyAsInApp,
                                productDetailsMemo))
                .flatMapRight(
                        resolvedProducts -> {
                            // A list left empty after resolution, for example because every
                            // product was skipped, becomes an ITEM_UNAVAILABLE failure listing all
                            // requested ids. Callers therefore never get OK with an empty list.
                            if (resolvedProducts.isEmpty()) {
                                return Either.left(Error.of(
                                        "No requested products could be fetched [%s]",
                                        ListUtils.reduceToString(requestedProducts, QueryProductDetailsParams.Product::getProductId))
                                        .toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                            }
                            else {
                                return Either.right(resolvedProducts);
                            }
                        });
    }

    /**
     * Resolves one requested product against the fetch results. A missing map entry and a fetch
     * error fail regardless of the skip flag. An absent item or a type mismatch goes through
     * resolveUnavailableProduct, which applies the flag.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, Maybe<ProductDetails>> resolveProduct(
            @NonNull final QueryProductDetailsParams.Product requestedProduct,
            @NonNull final Map<String, Either<Error, Maybe<FetchedVirtualItem>>> itemsBySku,
            final boolean skipNonExistentProductsOnQuery,
            final boolean allowBundlesAsInApp,
            final boolean allowVirtualCurrencyAsInApp,
            @NonNull final Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> productDetailsMemo) {
        return Maybe.ofNullable(itemsBySku.get(requestedProduct.getProductId()))
                .fold(
                        itemMaybe -> itemMaybe
                                .mapLeft(Error::toBillingResult)
                                .flatMapRight(virtualItem -> virtualItem.fold(
                                        item -> {
                                            final String requestedProductType = requestedProduct.getProductType();
                                            // An item type that is missing or does not parse
                                            // defaults to the requested type, so such items always
                                            // match.
                                            final String actualProductType = item.getVirtualItem().getType()
                                                    .flatMap(PrivonorItemType::parse)
                                                    .map(PrivonorItemType::getProductType)
                                                    .orElse(requestedProductType);
                                            return matchesRequestedProductType(
                                                            requestedProductType,
                                                            actualProductType,
                                                            allowBundlesAsInApp,
                                                            allowVirtualCurrencyAsInApp)
                                                    ? productDetailsMemo.apply(item).mapRight(Maybe::of)
                                                    : resolveUnavailableProduct(requestedProduct, Maybe.of(actualProductType), skipNonExistentProductsOnQuery);
                                        },
                                        () -> resolveUnavailableProduct(requestedProduct, Maybe.none(), skipNonExistentProductsOnQuery)
                                )),
                        () -> Either.left(Error.of("Fetch returned no outcome for the requested product (sku=%s)", requestedProduct.getProductId()).toBillingResult()));
    }

    /**
     * Example: a request for inapp answered by a bundle matches only when allowBundlesAsInApp is
     * true. A request for bundle answered by an inapp item never matches, because the widening
     * applies only to inapp requests.
     */
    @AnyThread
    private static boolean matchesRequestedProductType(
            @NonNull final String requestedProductType,
            @NonNull final String actualProductType,
            final boolean allowBundlesAsInApp,
            final boolean allowVirtualCurrencyAsInApp) {
        return actualProductType.equals(requestedProductType) ||
                ("inapp".equals(requestedProductType) &&
                        ((allowBundlesAsInApp && "bundle".equals(actualProductType)) ||
                                (allowVirtualCurrencyAsInApp && "virtual_currency".equals(actualProductType))));
    }

    /**
     * The message names the actual type when it is known. With the skip flag the product is logged
     * and becomes none, so it is dropped from the list; without it the result is ITEM_UNAVAILABLE.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, Maybe<ProductDetails>> resolveUnavailableProduct(
            @NonNull final QueryProductDetailsParams.Product requestedProduct,
            @NonNull final Maybe<String> actualProductType,
            final boolean skipNonExistentProductsOnQuery) {
        final String message = actualProductType.fold(
                type -> StringUtils.format(
                        "Requested product is not available as the requested type (sku=%s requested_type=%s actual_type=%s)",
                        requestedProduct.getProductId(),
                        requestedProduct.getProductType(),
                        type),
                () -> StringUtils.format("Requested product (sku=%s) not available", requestedProduct.getProductId()));
        if (skipNonExistentProductsOnQuery) {
            Logger.warn(message);
            return Either.right(Maybe.none());
        }
        return Either.left(Error.of(message).toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
    }

    /**
     * Sets the analytics values. Any exception becomes a Left, which fails the authentication
     * chain in authenticateAsync. The stopwatch is stopped only on success.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, AuthPayload> initPrivonor(
            @NonNull final AuthPayload.WithNewToken payload,
            @NonNull final ConfigWithoutIntegration.Analytics analytics,
            @Nullable Consumer<StartStopWatch> watchLogger) {
        final StartStopWatch initWatch = watchLogger != null ? new StartStopWatch() : null;
        try {
            initPrivonorAnalytics(analytics);
        }
        catch (Exception e) {
            return Either.left(Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult());
        }
        Logger.verbose("Initialized Privonor subsystems.");
        if (watchLogger != null) {
            watchLogger.accept(initWatch);
        }
        return Either.right(payload);
    }

    /**
     * A missing game engine name or version becomes an empty string. The SDK name and version are
     * fixed constants.
     */
    @NonNull
    private static PrivonorApiAnalytics makeStoreAnalytics(@NonNull ConfigWithoutIntegration.Analytics analytics) {
        return PrivonorApiAnalytics
                .of("mobile")
                .withSdkVersion("3.0.58")
                .withGameEngine(Optional.ofNullable(analytics.getGameEngine()).orElse(""))
                .withGameEngineVersion(Optional.ofNullable(analytics.getGameEngineVersion()).orElse(""));
    }

    /**
     * Called on each new-token init. Each call writes the same config-derived values again.
     */
    private static void initPrivonorAnalytics(@NonNull ConfigWithoutIntegration.Analytics analytics) {
        final PrivonorApiAnalytics storeAnalytics = makeStoreAnalytics(analytics);
        final String sdk = storeAnalytics.getSdk();
        final String sdkVersion = storeAnalytics.getSdkVersion();
        final String engine = storeAnalytics.getGameEngine();
        final String engineVersion = storeAnalytics.getGameEngineVersion();
        // Both analytics utilities receive the same four values, taken from one PrivonorApiAnalytics
        // instance.
        AnalyticsUtils.setSdk(sdk);
        AnalyticsUtils.setSdkVersion(sdkVersion);
        AnalyticsUtils.setGameEngine(engine);
        AnalyticsUtils.setGameEngineVersion(engineVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setSdk(sdk);
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion(sdkVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(engine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(engineVersion);
    }

    /**
     * Only CANCELED or finished statuses count as definitive. DONE is preferred, then the highest
     * id. An empty result means the order is still in progress.
     */
    @NonNull
    private static Optional<Server.OrderStatusInfo.Invoice> selectDefinitiveInvoice(@NonNull List<Server.OrderStatusInfo.Invoice> statuses) {
        return statuses.stream()
                .filter(it -> it.getStatus() == InvoicesDataResponse.Status.CANCELED || it.getStatus().isFinishedStatus())
                .max(INVOICES_BY_OUTCOME_THEN_RECENCY);
    }

    /**
     * Fallback for when the retry run ended without an answer. If the expected invoice never
     * appeared, it answers from all the invoices the server last reported.
     */
    @NonNull
    private static Either<BillingResult, Server.OrderStatusInfo.Invoice> resolveExhaustedAgainstOrder(
            @NonNull final AsyncRetryScheduler.Failure failure,
            @NonNull final AccessToken accessToken,
            @Nullable final Long expectedInvoiceId,
            @NonNull final List<Server.OrderStatusInfo.Invoice> lastKnownOrderInvoices) {

        // Without an expected id there was no filtering to fall back from, and with no reported
        // invoices there is nothing to pick, so the failure stands.
        if (expectedInvoiceId == null || lastKnownOrderInvoices.isEmpty()) {
            return Either.left(failure.toBillingResult());
        }

        // Only an exhausted run gets the fallback. Aborted, terminated and cancelled runs keep
        // their failure, as does an exhausted run whose reported invoices include none that is
        // definitive.
        return failure.fold(
                aborted -> Either.left(failure.toBillingResult()),
                exhausted -> OptionalUtils.fold(
                        selectDefinitiveInvoice(lastKnownOrderInvoices),
                        any ->
                        {
                            Logger.warn(
                                    "Expected invoice never appeared in the order, answering from every reported invoice " +
                                            "instead (access_token=%s expected_invoice_id=%d reported_invoices=%d)",
                                    accessToken.getToken(),
                                    expectedInvoiceId,
                                    lastKnownOrderInvoices.size());
                            return Either.right(any);
                        },
                        () -> Either.left(failure.toBillingResult())),
                terminated -> Either.left(failure.toBillingResult()),
                cancelled -> Either.left(failure.toBillingResult()));
    }

    /**
     * Polls the order status until it can pick a definitive invoice, retrying under the given
     * policy or the default one. An optional expected invoice id narrows the choice. On
     * exhaustion, onGiveUp or a generic failure feeds resolveExhaustedAgainstOrder.
     */
    @NonNull
    static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> queryInvoiceStatusAsync(
            @NonNull final AccessToken accessToken,
            @Nullable final Long expectedInvoiceId,
            boolean useSandbox,
            @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
            @Nullable final AsyncRetryScheduler.Canceller retryCanceller,
            @Nullable final Supplier<BillingResult> onGiveUp,
            @NonNull final ThreadPool threadPool) {

        Logger.debug(
                "Requesting invoice status (access_token=%s expected_invoice_id=%s)..",
                accessToken.getToken(),
                Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

        final AsyncRetryScheduler.RetryPolicy retryPolicyActual = retryPolicy != null
                ? retryPolicy
                : AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault());
        // Holds the invoices from the latest response, taken before any synthetic or filtered
        // replacement, so that the exhaustion fallback can consider everything the server
        // reported.
        final AtomicReference<List<Server.OrderStatusInfo.Invoice>> lastKnownOrderInvoices =
                new AtomicReference<>(Collections.emptyList());

        // On exhaustion, the caller's onGiveUp result is used when one is given; otherwise a
        // generic failure names the token.
        return FutureUtils.map(
                AsyncRetryScheduler.run(
                        retryPolicyActual.withOnExhausted(() -> {
                                    Logger.warnD(
                                            "Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or " +
                                                    "got stuck in processing (access_token=%s expected_invoice_id=%s)",
                                            accessToken.getToken(),
                                            Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                                    return OptionalUtils.fold(
                                            Optional.ofNullable(onGiveUp),
                                            Supplier::get,
                                            () -> Error.of("Exhausted all attempts to query actual invoice status (token=%s)", accessToken.getToken()).toBillingResult());
                                }),
                        retryCanceller,
                        () -> {
                            Logger.debug(
                                    "Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)",
                                    accessToken.getToken(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                            // A failed request terminates the retry run immediately instead of
                            // trying again. Only a missing expected invoice or a non-definitive
                            // status is retried.
                            return FutureUtils.fold(
                                    Server.queryOrderStatusAsync(
                                            accessToken,
                                            useSandbox,
                                            threadPool.getExecutorService()),
                                    err -> Either.left(AsyncRetryScheduler.Action.forTerminate(
                                            Error.of(
                                                    "Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'",
                                                    accessToken.getToken(),
                                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"),
                                                    err))),
                                    orderStatus -> {
                                        List<Server.OrderStatusInfo.Invoice> statuses = orderStatus.getInvoices();

                                        lastKnownOrderInvoices.set(statuses);

                                        // An order with no invoices is treated as canceled. A
                                        // synthetic CANCELED invoice with id -1 is selected at
                                        // once, and queryOrderStatusAsync uses id -1 to report
                                        // cancellation instead of failure.
                                        if (statuses.isEmpty()) {
                                            statuses = List.of(new Server.OrderStatusInfo.Invoice(
                                                    InvoicesDataResponse.Status.CANCELED,
                                                    -1L,
                                                    null));
                                        } else if (expectedInvoiceId != null) {
                                            // With an expected id, only invoices carrying that id
                                            // are considered. Until one appears the query is
                                            // retried, which is why the fallback in
                                            // resolveExhaustedAgainstOrder exists.
                                            final List<Server.OrderStatusInfo.Invoice> expectedMatches = statuses.stream()
                                                    .filter(st -> st.getInvoiceId() == expectedInvoiceId.longValue())
                                                    .collect(Collectors.toList());
                                            if (expectedMatches.isEmpty()) {
                                                Logger.debug(
                                                        "Expected invoice is not in the order status yet, will query again " +
                                                                "(expected_invoice_id=%d reported_invoices=%d)",
                                                        expectedInvoiceId,
                                                        statuses.size());
                                                return Either.left(AsyncRetryScheduler.Action.forTryAgain());
                                            } else {
                                                statuses = expectedMatches;
                                            }
                                        }

                                        // Example: invoices id 3 PROCESSING-like and id 5 DONE
                                        // give id 5; if neither is CANCELED or finished, the
                                        // result is empty and the run tries again.
                                        final Optional<Server.OrderStatusInfo.Invoice> definitiveInvoice = selectDefinitiveInvoice(statuses);

                                        if (!definitiveInvoice.isPresent() && Logger.isAllowed(LogLevel.DEBUG)) {
                                            Logger.debug(
                                                    "Waiting on a definitive invoice status, will attempt to query the status again " +
                                                            "(token=%s last_known_status=%s)",
                                                    accessToken.getToken(),
                                                    statuses.stream()
                                                            .max(INVOICES_BY_RECENCY)
                                                            .map(it1 -> it1.getStatus().toString())
                                                            .orElse("n/a"));
                                        }

                                        // A definitive invoice ends the run with success.
                                        // Otherwise another attempt is requested.
                                        return Either.ofOptional(definitiveInvoice, AsyncRetryScheduler.Action::forTryAgain);
                                    },
                                    threadPool.getExecutorService());
                        }),
                either -> either
                        .flatMapLeft(failure -> resolveExhaustedAgainstOrder(
                                        failure,
                                        accessToken,
                                        expectedInvoiceId,
                                        lastKnownOrderInvoices.get()))
                        .mapRight(invoice -> {
                            Logger.debug(
                                    "Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)",
                                    invoice.getStatus(),
                                    invoice.getCompletedOrderId().orElse(-1L),
                                    invoice.getInvoiceId(),
                                    Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                            return invoice;
                        }),
                threadPool.getExecutorService());
    }

    /**
     * A bundle with resolved details grants its flattened contents. Otherwise the ordered SKU
     * itself is granted.
     */
    @NonNull
    static Either<BillingResult, List<Purchase>> createBillingFlowResult(
            @NonNull final OrderInfo orderInfo,
            final long invoiceId,
            @NonNull final Maybe<ProductDetails.BundleDetails> bundleDetails) {
        return bundleDetails.fold(
                details -> createBundleBillingFlowResult(orderInfo, invoiceId, details),
                () -> createSingleBillingFlowResult(orderInfo, invoiceId));
    }

    /**
     * Builds one purchase for the ordered SKU and quantity. A null signature is thrown and then
     * caught like any other exception, so every failure becomes a Left naming the SKU, quantity,
     * invoice and order.
     */
    @NonNull
    static Either<BillingResult, List<Purchase>> createSingleBillingFlowResult(@NonNull final OrderInfo orderInfo, final long invoiceId) {
        try {
            final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
            if (signature == null) {
                throw new Exception("Failed to generate a signature for a payment result");
            }
            return Purchase.createForPrivonor(
                        orderInfo.skuNe,
                        orderInfo.quantity,
                        Purchase.Origin.LIVE,
                        System.currentTimeMillis(),
                        signature,
                        invoiceId,
                        orderInfo.orderId,
                        orderInfo.developerPayload,
                        orderInfo.externalTransactionId,
                        orderInfo.obfuscatedAccountId,
                        orderInfo.obfuscatedProfileId,
                        null,
                        null)
                    .mapRight(Collections::singletonList);
        }
        catch (Exception e) {
            return Either.left(Error.of(
                    "Failed to create a payment result (sku=%s quantity=%d invoice_id=%d order_id=%d):\n" +
                            "  %s",
                    orderInfo.skuNe,
                    orderInfo.quantity,
                    invoiceId,
                    orderInfo.orderId,
                    e.getMessage())
                    .toBillingResult());
        }
    }

    /**
     * Builds one purchase for each leaf of the bundle, each with the leaf's SKU and its multiplied
     * quantity.
     */
    @NonNull
    private static Either<BillingResult, List<Purchase>> createBundleBillingFlowResult(
            @NonNull final OrderInfo orderInfo,
            final long invoiceId,
            @NonNull final ProductDetails.BundleDetails bundleDetails) {
        // Contents are multiplied by the ordered quantity before flattening, so buying two bundles
        // doubles every leaf.
        final List<BundleContentLeaf> flattened = flattenBundleContents(bundleDetails.getContents(), orderInfo.quantity);
        if (flattened.isEmpty()) {
            return Either.left(Error.of(
                    "Bundle resolved to no content to grant (sku=%s order_id=%d)",
                    orderInfo.skuNe,
                    orderInfo.orderId)
                    .toBillingResult());
        }
        // One signature and one purchase time are shared by every purchase from the same bundle
        // order.
        final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
        if (signature == null) {
            return Either.left(Error.of(
                    "Failed to generate a signature for a bundle payment result (sku=%s invoice_id=%d order_id=%d)",
                    orderInfo.skuNe,
                    invoiceId,
                    orderInfo.orderId)
                    .toBillingResult());
        }

        final long purchaseTime = System.currentTimeMillis();

        // A blank leaf SKU makes the whole result a failure, so no partial grant is returned.
        return ListUtils.collect(
                flattened,
                it ->
                        NonEmptyString.of(
                                it.sku,
                                () -> Error.of(
                                    "Bundle content has a blank SKU, cannot grant it (bundle_sku=%s order_id=%d)",
                                    orderInfo.skuNe,
                                    orderInfo.orderId))
                                .mapLeft(Error::toBillingResult)
                                .flatMapRight(sku ->
                                    Purchase.createForPrivonor(
                                            sku,
                                            it.quantity,
                                            Purchase.Origin.LIVE,
                                            purchaseTime,
                                            signature,
                                            invoiceId,
                                            orderInfo.orderId,
                                            orderInfo.developerPayload,
                                            orderInfo.externalTransactionId,
                                            orderInfo.obfuscatedAccountId,
                                            orderInfo.obfuscatedProfileId,
                                            null,
                                            null))
                                .mapRight(Maybe::of));
    }

    /**
     * Example: ordering 2 of a bundle that holds 3 of an inner bundle, which holds 5 of item A,
     * yields a leaf A with quantity 2 × 3 × 5 = 30.
     */
    @NonNull
    private static List<BundleContentLeaf> flattenBundleContents(@NonNull final List<ProductDetails.ContentItem> contents, final int quantity) {
        final List<BundleContentLeaf> flattened = new ArrayList<>();
        for (final ProductDetails.ContentItem inner : contents) {
            final int accumulated = inner.getQuantity() * quantity;
            // A nested bundle with no listed contents is kept as a leaf with its own SKU and its
            // multiplied quantity, instead of disappearing.
            if (inner.getType() == ProductDetails.ContentItem.Type.BUNDLE && !inner.getContents().isEmpty()) {
                flattened.addAll(flattenBundleContents(inner.getContents(), accumulated));
            }
            else {
                flattened.add(new BundleContentLeaf(inner.getSku(), accumulated));
            }
        }
        return flattened;
    }

    // endregion

    // region (bundles)

    private static final class BundleContentLeaf {
        /**
         * Leaf SKU and total quantity after multiplying through every enclosing bundle level.
         */
        @NonNull
        private final String sku;
        private final int quantity;

        BundleContentLeaf(@NonNull String sku, int quantity) {
            this.sku = sku;
            this.quantity = quantity;
        }
    }

    /**
     * Applies the shared locale, batching, parallelism and product retry settings to one SKU
     * query. It is used both for product details and for bundle lookups.
     */
    @NonNull
    private static CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> fetchVirtualItemsBySkusAsync(
            @NonNull final PrivonorStoreManager storeManager,
            @NonNull final ConfigWithoutIntegration.Common common,
            @NonNull final Set<String> skus,
            @NonNull final ThreadPool threadPool,
            @Nullable final Consumer<StartStopWatch> watchLogger) {

        final Optional<LocaleInfo> localeOverride = OptionalUtils.or(
                common.getLocaleOverride(),
                () -> OptionalUtils.of(
                        common.isFallbackToDeviceLocale(),
                        LocaleInfo::getDefault));
        // The batch size is clamped to between 1 and 50. Examples: configured 0 gives 1,
        // configured 120 gives 50, and unset gives 50.
        final int maxProductCount = Math.max(1, Math.min(50, common.getMaxItemsPerProductRequest().orElse(50)));
        // An unset parallel-request limit is passed on as 0.
        final int maxParallelRequests = common.getMaxParallelProductRequests().orElse(0);

        return storeManager.queryVirtualItemsBySkusAsync(
                skus,
                localeOverride.map(li -> li.getLocale().getLanguage()).orElse(null),
                localeOverride.map(li -> li.getLocale().getCountry()).orElse(null),
                common.isFetchPersonalizedProductsOnly(),
                common.isUseGeoLocaleOnProductQuery(),
                maxProductCount,
                maxParallelRequests,
                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                        common.getRetryPolicies(),
                        RetryPolicies::getQueryProductsRetryProfileOverride,
                        RetryProfile::getDefault),
                threadPool.getExecutorService(),
                watchLogger);
    }

    /**
     * Looks up a single bundle SKU. A missing map entry and an absent item both give none; a fetch
     * or conversion error gives a Left. Otherwise the converted ProductDetails' bundle details are
     * returned, which may themselves be none.
     */
    @NonNull
    static CompletableFuture<Either<BillingResult, Maybe<ProductDetails.BundleDetails>>> resolveBundleContentsAsync(
            @NonNull final PrivonorStoreManager storeManager,
            @NonNull final ConfigWithoutIntegration.Common common,
            @NonNull final NonEmptyString bundleSku,
            @NonNull final ThreadPool threadPool) {

        return FutureUtils.map(
                fetchVirtualItemsBySkusAsync(
                        storeManager,
                        common,
                        Collections.singleton(bundleSku.getString()),
                        threadPool,
                        null),
                bundleItemsBySku -> Maybe
                        .ofNullable(bundleItemsBySku.get(bundleSku.getString()))
                        .orElseGet(() -> Either.right(Maybe.none()))
                        .mapLeft((Error err) -> err.toBillingResult())
                        .flatMapRight(bundleItemMaybe ->
                                bundleItemMaybe.fold(
                                        bundleItem ->
                                                ProductDetails.fromFetchedVirtualItem(bundleItem)
                                                        .mapRight(details -> Maybe.ofNullable(details.getBundleDetails())),
                                        () -> Either.right(Maybe.none()))),
                threadPool.getExecutorService());
    }

    // endregion

    @AnyThread
    private static boolean checkIfAuthenticatedForPagedFetcher(
            final int offset,
            final int count,
            @NonNull final IBillingConnectionStatePrivonor connectionState,
            @NonNull final String tag) {
        // Returning true tells the paged fetcher to stop. It is called with the live state for
        // each page.
        if (!connectionState.isAuthenticated()) {
            Logger.verbose(
                    "[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                    tag,
                    BillingConnectionStatePrivonor.Authenticated.getStaticName());
            return true;
        }
        return false;
    }

    // region (endpoints)

    @NonNull
    static CompletableFuture<Either<BillingResult, List<Purchase>>> queryOrderStatusAsync(
            @NonNull final OrderInfo orderInfo,
            @Nullable final Long expectedInvoiceId,
            boolean useSandbox,
            boolean productsHaveFinalStatuses,
            @NonNull final PrivonorPurchaseManager.IBundleContentResolver bundleContentResolver,
            @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
            @Nullable final AsyncRetryScheduler.Canceller retryCanceller,
            @NonNull final ThreadPool threadPool) {
        // Follows an order through queryInvoiceStatusAsync. A DONE invoice turns into purchases,
        // with bundle contents resolved first; any other status becomes a failure or a
        // cancellation. All failures are logged at debug level on the way out.
        Logger.debug("Requesting order status (order_id=%d sku=%s)..", orderInfo.orderId, orderInfo.skuNe);
        // The response code used on exhaustion depends on whether products have final statuses. It
        // is passed to queryInvoiceStatusAsync as onGiveUp.
        final Supplier<BillingResult> exhaustedQueryResult = () -> Error
                .of(
                        "Payment flow has failed because order status couldn't be queried (order_id=%s sku=%s)",
                        orderInfo.orderId,
                        orderInfo.skuNe)
                .toBillingResult(productsHaveFinalStatuses ? 6 : 1);
        return FutureUtils.map(
                FutureUtils.<Either<BillingResult, Server.OrderStatusInfo.Invoice>, Either<BillingResult, List<Purchase>>>flatMap(
                        queryInvoiceStatusAsync(
                                orderInfo.accessToken,
                                expectedInvoiceId,
                                useSandbox,
                                retryPolicy,
                                retryCanceller,
                                exhaustedQueryResult,
                                threadPool),
                        queryResultMaybe -> {
                            try {
                                return queryResultMaybe.fold(
                                        exhaustedResult -> FutureUtils.completed(Either.left(exhaustedResult)),
                                        (@NonNull Server.OrderStatusInfo.Invoice queryResult) -> {
                                            Logger.debug(
                                                    "Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                                                    queryResult.getStatus(),
                                                    orderInfo.orderId,
                                                    queryResult.getCompletedOrderId().orElse(-1L),
                                                    orderInfo.skuNe,
                                                    queryResult.getInvoiceId());
                                            // Only DONE grants anything. The bundle resolver
                                            // decides whether the ordered SKU or its flattened
                                            // contents become purchases.
                                            if (queryResult.getStatus() == InvoicesDataResponse.Status.DONE) {
                                                return FutureUtils.map(
                                                        bundleContentResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                                                        bundleDetailsOrErr  -> createBillingFlowResult(
                                                                orderInfo,
                                                                queryResult.getInvoiceId(),
                                                                bundleDetailsOrErr),
                                                        threadPool.getExecutorService());
                                            } else {
                                                // With final statuses and a real invoice (id other
                                                // than -1), the outcome is a failure that names the
                                                // status. Otherwise, including the synthetic invoice
                                                // for an empty order, it is a cancellation result.
                                                final BillingResult res = productsHaveFinalStatuses && queryResult.getInvoiceId() != -1L
                                                        ? Error.of(
                                                        "Payment flow has failed (order_id=%d sku=%s status=%s)",
                                                        orderInfo.orderId,
                                                        orderInfo.skuNe,
                                                        queryResult.getStatus())
                                                        .toBillingResult(6)
                                                        : Error
                                                        .of(
                                                                "Payment flow has been canceled (order_id=%d sku=%s)",
                                                                orderInfo.orderId,
                                                                orderInfo.skuNe)
                                                        .toBillingResult(1);
                                                return FutureUtils.completed(Either.left(res));
                                            }
                                        });
                            }
                            catch (Exception e) {
                                // An exception while building the result still yields a completed
                                // Left, so the caller's future does not hang.
                                return FutureUtils.completed(Either.left(Error
                                        .of(
                                                e,
                                                "Couldn't build the order status result (order_id=%d sku=%s)",
                                                orderInfo.orderId,
                                                orderInfo.skuNe)
                                        .toBillingResult()));
                            }
                        },
                        threadPool.getExecutorService()),
                result -> result.mapLeft(res -> {
                    // Logs every Left before handing it on. Successful results pass through
                    // unchanged.
                    Logger.debug(res.toString());
                    return res;
                }),
                threadPool.getExecutorService());
    }

    // endregion
}
