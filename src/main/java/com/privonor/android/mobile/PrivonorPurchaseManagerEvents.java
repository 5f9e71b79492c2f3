/*
 * Serves purchases from a feed of payment events kept by the event manager. The constructor's
 * listener reacts to live events. It passes a payment to the free-purchase callback on the main
 * thread when its invoice ID was registered by completeBillingFlow, or when it has no invoice ID
 * and external free handling is on. query turns the manager's current events into purchases, and
 * callers that overlap share one in-flight future. consume picks a matching event not yet taken
 * and asks the manager to consume it. Two locks split the state: stateLock guards the expected
 * invoice IDs and the cached future, and consumedEventsLock guards the pending and consumed event
 * IDs.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager {
    /**
     * An event ID goes into pendingIds when a consume call selects it, and moves to consumedIds
     * once the event manager reports the consume succeeded. consume skips IDs found in either set.
     */
    private static final class ConsumedEvents {
        @NonNull public final Set<Integer> pendingIds  = new HashSet<>();
        @NonNull public final Set<Integer> consumedIds = new HashSet<>();
    }

    @NonNull private final PrivonorEventManager eventManager;

    /**
     * Invoice IDs registered by completeBillingFlow that no payment event has matched yet. Each is
     * removed by the first matching event, so a repeated event for the same invoice is not passed
     * on a second time. Guarded by stateLock.
     */
    @NonNull private final Set<Long> expectedInvoiceIds = new HashSet<>();
    @NonNull private final ConsumedEvents consumedEvents = new ConsumedEvents();
    /**
     * Held while consume filters purchases and marks the chosen ID pending, while query prunes
     * consumed IDs, and while a finished consume moves its ID from pending to consumed.
     */
    @NonNull private final Object consumedEventsLock = new Object();

    /**
     * Null when the config gives no profile. The expected IDs are still tracked then, but no
     * profile is applied or purged.
     */
    @Nullable private final PrivonorEventManager.QueryProfileArgs expectedInvoiceIdsQueryProfileArgs;

    /**
     * The query shared by callers that overlap. It is reset to null on the main thread after it
     * completes, so only calls made while a fetch is running share a result. Guarded by stateLock.
     */
    @Nullable private CompletableFuture<Either<BillingResult, QueryResult>> purchasesFuture = null;
    @NonNull private final Object stateLock = new Object();

    PrivonorPurchaseManagerEvents(@NonNull final Config.Integration.Privonor.Events config,
                                @NonNull final PrivonorEventManager eventManager,
                                @NonNull final Consumer<Either<Error, Purchase>> onFreePurchaseFetched) {
        this.eventManager = eventManager;
        // The profile from the config is wrapped under one fixed internal name, so the same args
        // object can later be both applied and purged.
        expectedInvoiceIdsQueryProfileArgs = Optional.ofNullable(config.getQueryProfileIfExpectingPurchases())
            .map(profile -> new PrivonorEventManager.QueryProfileArgs("__internal_expected_invoice_ids_query_profile__", profile))
            .orElse(null);

        // The listener returns CONSUME for mangled events and HANDLED for every payment event,
        // whether or not it was passed on. It returns empty for any other event type.
        eventManager.addListener(event -> {
            final PrivonorEvent.Payment paymentEvent;
            if (event instanceof PrivonorEvent.Payment) {
                paymentEvent = (PrivonorEvent.Payment) event;
            } else if (event instanceof PrivonorEvent.OrderPaid) {
                // An OrderPaid event carries a payment event inside it and is then treated exactly
                // like a bare payment.
                paymentEvent = ((PrivonorEvent.OrderPaid) event).getEvent();
            } else if (event instanceof PrivonorEvent.PaymentMangled) {
                Logger.debug(String.format(
                    Locale.getDefault(),
                    "Found a mangled purchase event, consuming it right away (id=%d): %s",
                    event.getId(),
                    event.getJson()
                ));
                return Optional.of(PrivonorEventManager.ListenerResult.CONSUME);
            } else {
                paymentEvent = null;
            }

            if (paymentEvent != null) {
                final boolean allowFree;
                if (paymentEvent.getInvoiceId().isPresent()) {
                    // Removing the ID inside the check makes each registration a one-shot match.
                    // Example: with {42} expected, the first event for invoice 42 returns true and
                    // empties the set, which purges the profile; a second event for 42 finds
                    // nothing and is only logged.
                    allowFree = OptionalUtils.contains(paymentEvent.getInvoiceId(), invoiceId -> {
                        synchronized (stateLock) {
                            final boolean wasEmpty = expectedInvoiceIds.isEmpty();
                            final boolean wasPresent = expectedInvoiceIds.remove(invoiceId);
                            // The purge runs only when the set changes from non-empty to empty, so
                            // events for unknown invoices that arrive while the set is already
                            // empty purge nothing.
                            if (null != expectedInvoiceIdsQueryProfileArgs &&
                                !wasEmpty &&
                                expectedInvoiceIds.isEmpty()) {
                                Logger.debug("[PrivonorPurchaseManagerEvents] Not expecting any invoice IDs anymore, disabling the special events query profile..");
                                eventManager.purgeQueryProfile(expectedInvoiceIdsQueryProfileArgs);
                            }
                            return wasPresent;
                        }
                    });
                } else {
                    // A payment without an invoice ID is never matched against the expected set;
                    // the config flag alone decides whether it is passed on.
                    allowFree = config.isExternalFreePurchaseHandlingEnabled();
                }

                if (allowFree) {
                    // The callback receives toPurchase's Either as it is, so a conversion error
                    // reaches it as a Left rather than being logged here.
                    MainThreadScheduler.schedule(() -> {
                        onFreePurchaseFetched.accept(paymentEvent.toPurchase());
                    });
                } else {
                    Logger.debug(String.format(
                        Locale.getDefault(),
                        "[PrivonorPurchaseManagerEvents] Received an event '%s' (id=%d), but it's not expected, skipping..",
                        PrivonorEvent.Payment.class.getSimpleName(),
                        paymentEvent.getId()
                    ));
                }

                // Payments that were not expected are also reported as HANDLED, not CONSUME, so
                // this listener does not consume them.
                return Optional.of(PrivonorEventManager.ListenerResult.HANDLED);
            } else {
                return Optional.empty();
            }
        });
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, QueryResult>>
    query(@NonNull final AuthToken authToken,
          @NonNull final QueryPurchasesParams queryParams,
          @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
          @NonNull final ThreadPool threadPool,
          @Nullable final Consumer<StartStopWatch> onPerfTimer) {
        // The result comes only from the event manager's feed, through the shared future in
        // queryImpl.
        return queryImpl(threadPool);
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>>
    consume(@NonNull final AuthToken authToken,
            @NonNull final ConsumeParams consumeParams,
            @NonNull final DecodedPurchaseToken purchaseToken,
            @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull final ThreadPool threadPool,
            @Nullable final Consumer<StartStopWatch> onPerfTimer) {
        // The token must be an Privonor token with an original order ID, otherwise this fails with a
        // billing error. A matching event must not be pending or consumed and must have the same
        // original order ID. If the token has an invoice ID, the purchase order ID must equal it;
        // without one, only purchases with a null order ID match. The first match wins.
        return OptionalUtils.fold(
            purchaseToken
                .asPrivonor()
                .flatMap(token -> token.getOriginalOrderId().map(originalOrderId -> Pair.create(
                    originalOrderId,
                    token.getInvoiceId()   // optional
                ))),
            orderIds -> FutureUtils.flatMapRight(queryImpl(threadPool), purchasesResult -> {
                // The lock is held from filtering until the chosen ID is marked pending, so a
                // concurrent consume for the same order cannot select the same event.
                synchronized (consumedEventsLock) {
                    return FutureUtils.map(
                        OptionalUtils.fold(
                            purchasesResult
                                .getPurchases()
                                .stream()
                                .filter(purchase -> purchase.getPurchaseEventId()
                                    .filter(id -> !consumedEvents.pendingIds.contains(id) && !consumedEvents.consumedIds.contains(id))
                                    .isPresent() &&
                                    MiscUtils.parseLong(purchase.getOriginalOrderId())
                                        .filter(originalOrderId -> originalOrderId.equals(orderIds.first))
                                        .isPresent() &&
                                    OptionalUtils.fold(
                                        orderIds.second,
                                        invoiceId -> MiscUtils.parseLong(purchase.getOrderId())
                                            .filter(orderId -> orderId.equals(invoiceId))
                                            .isPresent(),
                                        () -> null == purchase.getOrderId()
                                    ))
                                .findFirst()
                                .flatMap(Purchase::getPurchaseEventId),
                            eventId -> {
                                // Example: with matching events 7 and 9, and 7 listed first, the
                                // first call picks 7 and marks it pending here; a second call made
                                // while 7 is in flight skips it and picks 9.
                                consumedEvents.pendingIds.add(eventId);
                                // The manager's success value is replaced with the event ID, so
                                // the completion step below knows which ID to move into
                                // consumedIds.
                                return FutureUtils.mapRight(
                                    eventManager.consumeEvent(eventId),
                                    v -> eventId,
                                    threadPool.getExecutorService()
                                );
                            },
                            () -> FutureUtils.completedAsLeft(
                                Error
                                    .of(
                                        "Tried to consume an unknown purchase (originalOrderId=%d invoiceId=%s purchaseToken=%s free=%s)",
                                        orderIds.first,
                                        orderIds.second
                                            .map(String::valueOf)
                                            .orElse("n/a"),
                                        consumeParams.getPurchaseToken(),
                                        !orderIds.second.isPresent()
                                    )
                            )
                        ),
                        either -> either.mapBoth(
                            Error::toBillingResult,
                            eventId -> {
                                // The move from pending to consumed runs on the main thread under
                                // the same lock. The two error branches cover an ID that is no
                                // longer pending and one that is already recorded as consumed.
                                MainThreadScheduler.schedule(() -> {
                                    synchronized (consumedEventsLock) {
                                        if (!consumedEvents.pendingIds.remove(eventId)) {
                                            Logger.error(Error.of(
                                                "A pending consumed purchase event ID not found (id=%d)",
                                                eventId
                                            ));
                                        } else if (!consumedEvents.consumedIds.add(eventId)) {
                                            Logger.error(Error.of(
                                                "A pending consumed purchase event ID is already marked as completed (id=%d)",
                                                eventId
                                            ));
                                        } else {
                                            Logger.debug(String.format(
                                                Locale.getDefault(),
                                                "Successfully consumed a purchase event (id=%d)",
                                                eventId
                                            ));
                                        }
                                    }
                                });

                                // On success the caller gets back the token it passed in, not the
                                // event ID.
                                return purchaseToken;
                            }
                        ),
                        threadPool.getExecutorService()
                    );
                }
            }, threadPool.getExecutorService()),
            () -> FutureUtils.completedAsLeft(Error
                .of(
                    "Expected a valid Privonor purchase token (purchaseToken=%s)",
                    consumeParams.getPurchaseToken()
                )
                .toBillingResult()
            )
        );
    }

    @NonNull
    @Override
    public Optional<Either<BillingResult, List<Purchase>>>
    completeBillingFlow(@NonNull final XPayments.Result result,
                        @NonNull final OrderInfo orderInfo,
                        @NonNull final ICreateBillingFlowResultCallback callback) {
        // Each call registers the invoice ID, if the result has one, and reapplies the profile while
        // any ID is expected. No purchase list is produced here: it always returns empty.
        synchronized (stateLock) {
            // The IDs are kept in a set, so completing two flows with the same invoice ID
            // registers it once, and one matching event then clears it.
            MiscUtils
                .extractInvoiceIdFromResult(result)
                .ifPresent(expectedInvoiceIds::add);

            if (null != expectedInvoiceIdsQueryProfileArgs && !expectedInvoiceIds.isEmpty()) {
                Logger.debug("[PrivonorPurchaseManagerEvents] A new expected invoice ID has been registered, applying a special events query profile..");
                eventManager.applyQueryProfile(expectedInvoiceIdsQueryProfileArgs);
            }

            return Optional.empty();
        }
    }

    /**
     * Only a call made while no future is cached starts a fetch from the event manager. Later
     * calls get that same future until it completes and is cleared.
     */
    @NonNull private CompletableFuture<Either<BillingResult, QueryResult>>
    queryImpl(@NonNull final ThreadPool threadPool) {
        synchronized (stateLock) {
            if (null == purchasesFuture) {
                purchasesFuture = FutureUtils.mapBoth(
                        eventManager.getEvents(),
                        Error::toBillingResult,
                        events -> {
                            // Only Payment and OrderPaid events become purchases. Other event
                            // types, and payment events whose conversion fails, are dropped, and
                            // the failures are logged.
                            final QueryResult queryResult = new QueryResult(
                                events
                                    .stream()
                                    .map(feedEvent -> {
                                        final PrivonorEvent.Payment event;
                                        if (feedEvent instanceof PrivonorEvent.Payment) {
                                            event = (PrivonorEvent.Payment) feedEvent;
                                        } else if (feedEvent instanceof PrivonorEvent.OrderPaid) {
                                            event = ((PrivonorEvent.OrderPaid) feedEvent).getEvent();
                                        } else {
                                            event = null;
                                        }

                                        if (null == event) {
                                            return null;
                                        } else {
                                            return event
                                                .toPurchase()
                                                .getRightOr(error -> {
                                                    Logger.errorD(error);
                                                    return null;
                                                });
                                        }
                                    })
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList())
                            );

                            // Consumed IDs whose events no longer appear in the feed are
                            // forgotten, so the set only holds events the manager still returns.
                            // Example: consumed {3, 5} with purchases for events 5 and 8 leaves
                            // {5}.
                            synchronized (consumedEventsLock) {
                                consumedEvents.consumedIds.removeIf(id -> {
                                    return queryResult
                                        .getPurchases()
                                        .stream()
                                        .noneMatch(purchase -> purchase.getPurchaseEventId().get().equals(id));
                                });
                            }

                            return queryResult;
                        },
                        threadPool.getExecutorService());

                // Drop the cached future once it completes, so the next query fetches the events again
                final CompletableFuture<Either<BillingResult, QueryResult>> future = purchasesFuture;
                // The handler captures this exact future. The main-thread reset clears the field
                // even when it finds a different future there, and logs the mismatch.
                FutureUtils.ifCompleted(
                    purchasesFuture,
                    result -> {
                        MainThreadScheduler.schedule(() -> {
                            synchronized (stateLock) {
                                if (purchasesFuture != future) {
                                    Logger.errorD("Wrong purchases future");
                                }
                                purchasesFuture = null;
                            }
                        });
                    },
                    threadPool.getExecutorService()
                );
            }

            // Callers that arrive while the fetch is running all receive this same future, and so
            // the same QueryResult.
            return purchasesFuture;
        }
    }
}
