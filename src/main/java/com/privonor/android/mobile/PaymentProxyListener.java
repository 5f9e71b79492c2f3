/*
 * Runs one payment attempt through a proxy activity and reports its outcome through the shared
 * newFuture. When the proxy opens, the listener builds an XPayments intent from the payment and
 * activity settings and starts it for a result. When the proxy closes, it unregisters the payment
 * nonce and classifies the result. It then either fails the future at once or asks the server for
 * the invoice status with retries. For a completed invoice it also fetches order details before
 * completing the future with the invoice and its purchases. A navigation listener, if given, is
 * added when the proxy opens and removed when it closes.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Holds everything one payment attempt needs so the two proxy callbacks can run without outside
 * state; onProxyActivityOpened is expected to run before onProxyActivityClosed.
 */
class PaymentProxyListener implements ProxyActivity.IListener {
  final String token;
  final ConfigWithoutIntegration.Payments.Activity paymentActivity;
  final Optional<NavigationEventManager.IEventListener> maybeNavigationEventListener;

  final BillingClientImplPrivonor billingClient;
  final Consumer<Error> failPaymentFlow;
  final ConfigWithoutIntegration.Payments paymentsConfig;
  final AccessToken paymentToken;
  final boolean sandboxEnabled;
  final BillingFlowTokenParams params;
  /**
   * The same canceller is passed to both the invoice status retries and the order detail retries,
   * so cancelling it stops either stage.
   */
  final AsyncRetryScheduler.Canceller retryCanceller;
  final ConfigWithoutIntegration.Common commonConfig;
  /**
   * Left carries the failure as a BillingResult; Right pairs the server invoice with the purchases
   * produced for it, which may be an empty list.
   */
  final CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> newFuture;
  final ConfigWithoutIntegration.Payments.EventListeners eventListeners;
  /**
   * Key under which the flow sits in PaymentFlowRegistry; it is removed as the first step of
   * onProxyActivityClosed.
   */
  final String paymentNonce;

  /**
   * Only stores its arguments; nothing is checked for null here, so a bad value surfaces later
   * inside the callbacks' try blocks.
   */
  PaymentProxyListener(BillingClientImplPrivonor billingClient, Consumer<Error> failPaymentFlow, String token, ConfigWithoutIntegration.Payments.Activity paymentActivity, Optional<NavigationEventManager.IEventListener> maybeNavigationEventListener, ConfigWithoutIntegration.Payments paymentsConfig, AccessToken paymentToken, boolean sandboxEnabled, ConfigWithoutIntegration.Payments.EventListeners eventListeners, String paymentNonce, CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> newFuture, ConfigWithoutIntegration.Common commonConfig, AsyncRetryScheduler.Canceller retryCanceller, BillingFlowTokenParams params) {
    this.billingClient = billingClient;
    this.failPaymentFlow = failPaymentFlow;
    this.token = token;
    this.paymentActivity = paymentActivity;
    this.maybeNavigationEventListener = maybeNavigationEventListener;
    this.paymentsConfig = paymentsConfig;
    this.paymentToken = paymentToken;
    this.sandboxEnabled = sandboxEnabled;
    this.eventListeners = eventListeners;
    this.paymentNonce = paymentNonce;
    this.newFuture = newFuture;
    this.commonConfig = commonConfig;
    this.retryCanceller = retryCanceller;
    this.params = params;
  }

  @Override
  public void onProxyActivityOpened(@NonNull Either<Error, Activity> proxyActivityEither) {
    // Any exception while building or starting the intent ends the flow through failPaymentFlow
    // rather than escaping into the proxy activity.
    try {
      proxyActivityEither.voidFold(
          error -> {
            // Left means no activity could host the payment, so nothing is launched and the flow
            // fails with the token and cause.
            failPaymentFlow.accept(
                Error.of(
                    "Payment flow never got an activity to run in (token=%s error=%s)",
                    token,
                    error));
          },
          activity -> {
            Logger.debug(
                "Starting a proxy activity for payment (token=%s activity=%s)",
                token,
                paymentActivity);

            // Registered before launch and removed in onProxyActivityClosed once the close has
            // been handled.
            maybeNavigationEventListener.ifPresent(NavigationEventManager::addListener);

            // The scheme and host are copied onto the builder separately and only when non-null,
            // so a URI missing either part leaves that builder setting untouched.
            BillingClientImplPrivonor.RedirectUrl redirectUrl =
                BillingClientImplPrivonor.makePaymentRedirectUrl(activity, paymentsConfig);

            XPayments.IntentBuilder intentBuilder =
                XPayments.createIntentBuilder(activity)
                    .accessToken(paymentToken)
                    .isSandbox(sandboxEnabled);

            if (redirectUrl.getUri().getScheme() != null) {
              intentBuilder.setRedirectUriScheme(redirectUrl.getUri().getScheme());
            }
            if (redirectUrl.getUri().getHost() != null) {
              intentBuilder.setRedirectUriHost(redirectUrl.getUri().getHost());
            }

            intentBuilder.setActivityType(
                ActivityUtils.convActivityToActivityType(paymentActivity));

            // The activity config's isSystem flag decides whether the payment is forced into the
            // system browser.
            intentBuilder.setForceSystemBrowser(paymentActivity.isSystem());

            // A missing setting and any unmapped value both end up as null on the builder; for
            // example a configured 2 maps to Optional.empty and then orElse(null).
            intentBuilder
                .setActivityOrientationLock(
                    Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                        .flatMap(
                            orientationLock -> {
                              // 0 locks to portrait, 1 to landscape, anything else leaves it unlocked
                              switch (orientationLock) {
                                case 0:
                                  return Optional.of(ActivityOrientationLock.PORTRAIT);
                                case 1:
                                  return Optional.of(ActivityOrientationLock.LANDSCAPE);
                              }
                              return Optional.empty();
                            })
                        .orElse(null));

            // The image comes from mapIfTrustedWebActivity applied with the TWA-to-image
            // converter.
            intentBuilder.setTrustedWebActivityImage(
                paymentActivity.mapIfTrustedWebActivity(
                    ActivityUtils::convertTWAActivityToImage));

            // The request code here is what onProxyActivityClosed compares against to recognise
            // this payment's result.
            activity.startActivityForResult(
                intentBuilder.build(), BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT);

            // Both the listener container and its opened listener must be non-null; the callback
            // is posted to the main thread right after the launch call returns, not when payment
            // finishes.
            if (eventListeners != null && eventListeners.getOpenedListener() != null) {
              billingClient.scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
            }
          });
    } catch (Exception e) {
      failPaymentFlow.accept(
          Error.of(e, "Payment flow could not be started (token=%s)", token));
    }
  }

  @Override
  public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
    try {
      // Unregistering comes first, before any parsing or querying, so the nonce is released even
      // if a later step throws.
      PaymentFlowRegistry.unregisterPayment(paymentNonce);

      // These two values carry the decision out of the classification below: whether the server
      // must be asked, and an optional invoice id hint for that query.
      boolean needPaymentStatusCheck;
      Maybe<Long> maybeProjectedInvoiceId;

      // Three cases: a null result still queries the server without a hint, a wrong request code
      // fails at once, and a matching code parses the result and queries with any invoice id
      // found.
      if (result == null
          || result.getRequestCode() != BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT) {
        if (result != null) {
          Logger.errorD(
              "Payments activity returned an unexpected request code"
                  + " (expected=%d actual=%d token=%s)",
              BillingClientImplPrivonor.RC_PRIVONOR_PAYMENT,
              result.getRequestCode(),
              token);

          // A foreign request code fails the future directly with no server check;
          // makeSureResultReceived later finds it already done.
          FutureUtils.completeAsLeft(
              newFuture,
              Error.of("Payments activity closed unexpectedly (unexpected request code)")
                  .toBillingResult());

          needPaymentStatusCheck = false;
          maybeProjectedInvoiceId = Maybe.none();
        } else {
          // With no result at all the outcome is unknown, so the invoice status is still looked
          // up, just without an invoice id hint.
          Logger.errorD(
              "Payments activity closed unexpectedly, checking invoice status with the server"
                  + " (token=%s)..",
              token);

          needPaymentStatusCheck = true;
          maybeProjectedInvoiceId = Maybe.none();
        }
      } else {
        // normal result

        Logger.debug(
            "Proxy activity received a payment result (resultCode=%d resultData=%s)",
            result.getCode(),
            result.getData());

        XPayments.Result xPaymentsResult;
        try {
          // A parse failure is logged but not fatal; the null result simply yields no invoice id
          // hint.
          xPaymentsResult = XPayments.Result.fromResultIntent(result.getData());
        } catch (Exception parseResultError) {
          Logger.errorD(
              parseResultError,
              "Failed to parse the payment activity's result for a billing flow with the"
                  + " token (token=%s)",
              token);
          xPaymentsResult = null;
        }

        needPaymentStatusCheck = true;
        // The hint is present only when the parsed result exists and an invoice id can be
        // extracted from it; otherwise null is passed to the query.
        maybeProjectedInvoiceId =
            Maybe.ofNullable(xPaymentsResult).flatMap(r -> Maybe.fromOptional(MiscUtils.extractInvoiceIdFromResult(r)));
      }

      if (needPaymentStatusCheck) {
        // Uses the pending-order-status override from the configured retry policies, falling back
        // to the default profile; the same policy is reused for the order detail query.
        AsyncRetryScheduler.RetryPolicy invoiceCheckRetryPolicy =
            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                commonConfig.getRetryPolicies(),
                RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                RetryProfile::getDefault);
        // The status query runs on the billing thread pool, and exceptions it throws become Left
        // values. When the status cannot be obtained, its error supplier builds a BillingResult
        // with code 6 if cancellation-reason querying is enabled, otherwise 1. The fold then sends
        // failures and invoices to separate handlers.
        FutureUtils.voidFold(
            FutureUtils.recoverAsLeft(
                BillingClientImplPrivonor.queryInvoiceStatusAsync(
                    paymentToken,
                    maybeProjectedInvoiceId.orElse(null),
                    sandboxEnabled,
                    invoiceCheckRetryPolicy,
                    retryCanceller,
                    () ->
                        Error.of(
                                "Payment flow has failed because invoice status couldn't be"
                                    + " queried (expected_invoice_id=%s token=%s)",
                                maybeProjectedInvoiceId
                                    .map(String::valueOf)
                                    .orElse("n/a"),
                                paymentToken)
                            .toBillingResult(
                                paymentsConfig.isQueryCancellationReasonEnabled()
                                    ? 6
                                    : 1),
                    billingClient.threadPool),
                throwable -> {
                  // Turns a thrown exception into an ordinary failure so the fold below only has
                  // to handle Left and Right.
                  Error componentError = Error.of(throwable, "Failed to query the invoice status (token=%s)", token);
                  Logger.errorD(componentError);
                  return componentError.toBillingResult();
                },
                billingClient.threadPool.getExecutorService()),
            failureResult -> {
              // User cancellations are logged only as warnings, other failures as errors; in both
              // cases the future fails with the query's own result.
              if (failureResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                Logger.errorD(failureResult.toString());
              } else {
                Logger.warnD("Invoice status query failed: %s", failureResult.toString());
              }

              FutureUtils.completeAsLeft(newFuture, failureResult);
            },
            invoice -> {
              XPayments.Status status = null;
              // DONE maps to COMPLETED and CANCELED to CANCELLED; any other status is logged and
              // treated as UNKNOWN, which follows the same non-completed path as a cancellation.
              switch (invoice.getStatus()) {
                case DONE:
                  status = XPayments.Status.COMPLETED;
                  break;
                case CANCELED:
                  status = XPayments.Status.CANCELLED;
                  break;
                default:
                  Logger.debug(
                      "Unexpected invoice status: " + invoice.getStatus());
                  status = XPayments.Status.UNKNOWN;
                  break;
              }

              // A completed invoice splits on whether it carries a completed order id: with one,
              // order details are fetched; without one, the outcome depends on the
              // missing-order-id setting.
              if (status == XPayments.Status.COMPLETED) {
                OptionalUtils.voidFold(
                    invoice.getCompletedOrderId(),
                    completedOrderId -> {
                      // Order details are fetched with the same retry policy and canceller as the
                      // status query; server errors become BillingResults and thrown exceptions
                      // are recovered into Left.
                      FutureUtils.voidFold(
                          FutureUtils.recoverAsLeft(
                              FutureUtils.runWithRetry(
                                  () ->
                                      FutureUtils.mapLeft(
                                          Server.queryOrderDetailsAsync(
                                              completedOrderId,
                                              billingClient
                                                  .integration
                                                  .getAuthentication()
                                                  .getProjectId(),
                                              paymentToken,
                                              billingClient.threadPool
                                                  .getExecutorService()),
                                          Error::toBillingResult,
                                          billingClient.threadPool
                                              .getExecutorService()),
                                  invoiceCheckRetryPolicy,
                                  retryCanceller,
                                  billingClient.threadPool
                                      .getExecutorService()),
                              throwable -> {
                                Error componentError = Error.of(throwable, "Failed to query information for an order (token=%s)", token);
                                Logger.errorD(componentError);
                                return componentError.toBillingResult();
                              },
                              billingClient.threadPool.getExecutorService()),
                          failedOrderQuery -> {
                            // The failed query's debug message is folded into the error so the log
                            // and the caller see why the order lookup failed.
                            Error componentError =
                                Error.of(
                                    "Failed to query information for an order (token=%s):\n  %s",
                                    token,
                                    failedOrderQuery
                                        .getDebugMessage());
                            Logger.errorD(componentError);
                            FutureUtils.completeAsLeft(
                                newFuture,
                                componentError.toBillingResult());
                          },
                          orderQueryResult -> {
                            // Only the first item of the order is used; an order with no items
                            // fails the flow.
                            OptionalUtils.voidFold(
                                orderQueryResult
                                    .getItems()
                                    .stream()
                                    .findFirst(),
                                ourItem -> {
                                  // Builds the order info from the completed order id, token,
                                  // first item's SKU and quantity and the developer payload, then
                                  // keeps any Left unchanged and pairs a successful purchase list
                                  // with the invoice.
                                  newFuture.complete(
                                      BillingClientImplPrivonor.createSingleBillingFlowResult(
                                              new OrderInfo(
                                                  completedOrderId,
                                                  paymentToken,
                                                  ourItem.getSkuNe(),
                                                  ourItem.getQuantity(),
                                                  params
                                                      .getDeveloperPayload(),
                                                  null,
                                                  null,
                                                  null,
                                                  paymentActivity),
                                              invoice
                                                  .getInvoiceId())
                                          .mapRight(
                                              purchases ->
                                                  Pair.create(
                                                      invoice,
                                                      purchases)));
                                },
                                () -> {
                                  Error componentError =
                                      Error.of(
                                          "Payment status doesn't contain the item information (token=%s)",
                                          token);
                                  Logger.errorD(componentError);
                                  FutureUtils.completeAsLeft(
                                      newFuture,
                                      componentError
                                          .toBillingResult());
                                });
                          },
                          billingClient.threadPool
                              .getExecutorService());
                    },
                    () -> {
                      // A non-null per-call override wins over the config flag; for example, an
                      // override of false with a config of true skips the synthetic purchase and
                      // completes with an empty list.
                      if (Optional.ofNullable(
                              params
                                  .getInvokePurchasesUpdatedIfOrderIdMissingOverride())
                          .orElse(
                              paymentsConfig
                                  .isInvokePurchasesUpdatedIfOrderIdMissing())) {
                        long invoiceId = invoice.getInvoiceId();
                        // The signature is generated with the invoice id passed as both arguments;
                        // a null result fails the flow instead of creating a purchase.
                        UUID uuid =
                            Purchase.generateSignature(invoiceId, invoiceId);
                        if (uuid != null) {
                          // A purchase is synthesized from the invoice id, the current time and
                          // the developer payload. A creation error becomes a BillingResult, and a
                          // created purchase is wrapped in a one-element list paired with the
                          // invoice.
                          newFuture.complete(
                              Purchase.create(
                                      null,
                                      1,
                                      Purchase.Origin.LIVE,
                                      System.currentTimeMillis(),
                                      uuid,
                                      invoiceId,
                                      -1L,
                                      params.getDeveloperPayload(),
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null)
                                  .mapBoth(
                                      Error::toBillingResult,
                                      purchase ->
                                          Pair.create(
                                              invoice,
                                              Collections.singletonList(
                                                  purchase))));
                        } else {
                          Error componentError =
                              Error.of(
                                  "Failed to generate a purchase signature for a"
                                      + " customized payment token without an order"
                                      + " ID (invoice_id=%d token=%s)",
                                  invoiceId,
                                  token);
                          FutureUtils.completeAsLeft(
                              newFuture,
                              componentError.toBillingResult());
                        }
                      } else {
                        // With the setting off, the flow still succeeds but reports the invoice
                        // with no purchases.
                        FutureUtils
                            .<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>
                                completeAsRight(
                                    newFuture,
                                    Pair.create(
                                        invoice, Collections.emptyList()));
                      }
                    });
              } else if (paymentsConfig.isQueryCancellationReasonEnabled()
                  && invoice.getInvoiceId() != -1) {
                // Non-completed invoices fail with code 6 only when cancellation-reason querying
                // is on and the invoice id is not -1; for example, a CANCELED invoice with id 42
                // gets 6, while one with id -1 falls through to code 1.
                FutureUtils.completeAsLeft(
                    newFuture,
                    Error.of(
                            "Payment flow has failed (token=%s status=%s)",
                            token,
                            invoice.getStatus())
                        .toBillingResult(6));
              } else {
                FutureUtils.completeAsLeft(
                    newFuture,
                    Error.of(
                            "Payment flow has been canceled (token=%s)",
                            token)
                        .toBillingResult(1));
              }
            },
            billingClient.threadPool.getExecutorService());
      } else {
        // Only the wrong-request-code branch reaches here, and it has already completed the
        // future, so this is a guard against leaving the future pending.
        makeSureResultReceived();
      }
      // Removal happens synchronously, before the asynchronous status and order queries above have
      // finished.
      maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
    } catch (Exception e) {
      // A throw anywhere in the close handling ends the flow through failPaymentFlow; the nonce
      // has already been unregistered by then unless the unregister itself threw.
      failPaymentFlow.accept(Error.of(e, "Payment flow could not be concluded (token=%s)", token));
    }
  }
  /**
   * Completes the future as a failure only if nothing else has completed it, and otherwise does
   * nothing.
   */
  private void makeSureResultReceived() {
    if (!newFuture.isDone()) {
      Logger.errorD(
              "Payment future was not resolved by any branch (token=%s)", token);
      FutureUtils.completeAsLeft(
              newFuture,
              Error.of("Payment flow ended in an unexpected state (token=%s)", token).toBillingResult());
    }
  }
}
