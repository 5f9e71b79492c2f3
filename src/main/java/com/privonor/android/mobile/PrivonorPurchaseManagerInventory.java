/*
 * Serves purchases from inventory items rather than store records. query reads the inventory page
 * by page and keeps items whose type matches the requested product type. It turns each unit of
 * quantity into a locally generated, signed purchase. consume removes one unit of the token's SKU,
 * and completeBillingFlow hands the payment's invoice ID to the caller's callback. query and
 * consume wrap the platform callbacks in futures, run them through the retry helper and report
 * timing to an optional consumer, while the interrupt callback given at construction is asked
 * before each page.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.callback.ConsumeItemCallback;
import com.privonor.android.inventory.callback.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * Returning true makes the next page an empty finished result, which ends paging.
     */
    interface ICheckIfInterruptedCallback {
        boolean onCheckIfInterrupted(int alreadyFetchedItems,
                                     int purchasesInCurrentRequest,
                                     @NonNull String handlerTitle);
    }

    /**
     * Clamped to the range 0..50 when the fetch runs, so a value of 100 still gives pages of 50.
     */
    private final int maxItemsPerPage;
    @NonNull private final ICheckIfInterruptedCallback checkIfInterruptedCallback;

    PrivonorPurchaseManagerInventory(final int maxItemsPerPage,
                                   @NonNull final ICheckIfInterruptedCallback checkIfInterruptedCallback) {
        this.maxItemsPerPage = maxItemsPerPage;
        this.checkIfInterruptedCallback = checkIfInterruptedCallback;
    }

    @NonNull
    @Override
    public CompletableFuture<Either<BillingResult, QueryResult>>
    query(@NonNull final AuthToken authToken,
          @NonNull final QueryPurchasesParams queryParams,
          @Nullable final AsyncRetryScheduler.RetryPolicy retryPolicy,
          @NonNull final ThreadPool threadPool,
          @Nullable final Consumer<StartStopWatch> onPerfTimer) {
        // The watch exists only when a timer consumer was given. It is started before the fetch
        // and handed to the consumer after filtering.
        final StartStopWatch startStopWatch = null != onPerfTimer ? new StartStopWatch() : null;
        return FutureUtils.mapRight(
            FutureUtils.runWithRetry(
                () -> fetchInventoryItemsAsync(
                    maxItemsPerPage,
                    (page, pageSize) -> checkIfInterruptedCallback.onCheckIfInterrupted(
                            page,
                            pageSize,
                            "PrivonorPurchaseManagerInventory"
                    ),
                    threadPool,
                    null != startStopWatch ?
                            watch -> watch.stop(
                                    "[PrivonorPurchaseManagerInventory] Fetched inventory items",
                                    Logger::verbose
                            ) :
                            null
                ),
                retryPolicy,
                threadPool.getExecutorService()
            ),
            items -> {
                final StartStopWatch processingStopWatch = null != startStopWatch ? new StartStopWatch() : null;

                Logger.debug(String.format(
                    "Filtering purchases fetch request (type=%s)",
                    queryParams.getProductType()
                ));

                // Lists of more than 64 items are filtered in parallel; collecting to a list keeps
                // encounter order either way.
                final List<Purchase> purchases = (items.size() > 64 ? items.parallelStream() : items.stream())
                    .filter(item -> {
                        // Items without a SKU or a type, and time-limited items, never become
                        // purchases. Any type other than virtual good or virtual currency is
                        // converted from an empty string. Only a converted type equal to the
                        // requested product type passes.
                        if (null == item.getSku()) return false;
                        if (item.getVirtualItemType() == InventoryResponse.Item.VirtualItemType.TIME_LIMITED_ITEM) return false;
                        if (null == item.getType()) return false;
                        return MiscUtils
                            .convPrivonorItemTypeToProductType(
                                item.getType() == InventoryResponse.Item.Type.VIRTUAL_GOOD ?
                                    "virtual_good" :
                                    item.getType() == InventoryResponse.Item.Type.VIRTUAL_CURRENCY ?
                                        "virtual_currency" :
                                        ""
                            )
                            .filter(s -> s.equals(queryParams.getProductType()))
                            .isPresent();
                    })
                    .map(item -> NonEmptyString.of(item.getSku())
                        .map(sku -> {
                            // A missing quantity counts as one unit. Each unit gets its own
                            // purchase, so quantity 3 gives three purchases for the same SKU.
                            final long quantity = Optional.ofNullable(item.getQuantity()).orElse(1L);
                            final List<Either<BillingResult, Purchase>> unitPurchases = new ArrayList<>((int) quantity);
                            while (unitPurchases.size() < quantity) {
                                // One random ID is used as both order ID and invoice ID, both for
                                // the signature and for the purchase.
                                final long generatedOrderId = MiscUtils.randomInclusive(Integer.MAX_VALUE);
                                unitPurchases.add(
                                    Either
                                        .ofNullable(
                                            Purchase.generateSignature(generatedOrderId, generatedOrderId),
                                            () -> Error
                                                .of(
                                                    "Failed to generate a signature (sku=%s order_id=%d invoice_id=%d)",
                                                    sku,
                                                    generatedOrderId,
                                                    generatedOrderId
                                                )
                                                .toBillingResult()
                                        )
                                        .flatMapRight(signature -> Purchase.createForPrivonor(
                                            sku,
                                            signature,
                                            generatedOrderId,
                                            generatedOrderId,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null
                                        ))
                                );
                            }
                            // If merging the unit results gives an error, it is logged and null is
                            // returned. Mapping to null empties the Optional, so the whole item
                            // contributes no purchases rather than part of them.
                            return Either
                                .merge(unitPurchases)
                                .getRightOr(error -> {
                                    Logger.errorD(String.format(
                                        "Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                        sku,
                                        error
                                    ));
                                    return null;
                                });
                        })
                        .orElse(Collections.emptyList())
                    )
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

                if (null != processingStopWatch) {
                    processingStopWatch.stop(
                        "[PrivonorPurchaseManagerInventory] Processed inventory items",
                        Logger::verbose
                    );
                }

                // The watch passed on is the one started before the fetch, not the processing
                // watch.
                if (null != onPerfTimer) {
                    onPerfTimer.accept(startStopWatch);
                }

                return new QueryResult(purchases);
            }, threadPool.getExecutorService());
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
        final StartStopWatch startStopWatch = null != onPerfTimer ? new StartStopWatch() : null;
        return FutureUtils.map(
            FutureUtils.runWithRetry(
                () -> {
                    // Each retry attempt builds a fresh future, because a completed future cannot
                    // be completed again for a later attempt.
                    final CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> future = new CompletableFuture<>();
                    try {
                        // Exactly one unit of the token's SKU is consumed per call.
                        XInventory.consumeItem(purchaseToken.getSku(), 1L, null, new ConsumeItemCallback() {
                            @Override
                            public void onSuccess() {
                                FutureUtils.completeAsRight(future, purchaseToken);
                            }

                            @Override
                            public void onError(@Nullable final Throwable throwable, @Nullable final String errorMessage) {
                                final Error error = Error.of(
                                    throwable,
                                    "Failed to consume an item (purchaseToken=%s):\n  %s",
                                    consumeParams.getPurchaseToken(),
                                    errorMessage
                                );
                                Logger.errorD(error);
                                FutureUtils.completeAsLeft(future, error.toBillingResult());
                            }
                        });
                    } catch (final Exception e) {
                        // An exception thrown while starting the call completes the future as an
                        // error instead of escaping the supplier, so the future returned to the
                        // retry helper always completes.
                        Error error = Error.of(e, "Failed to consume an item (sku=%s)", purchaseToken.getSku());
                        Logger.errorD(error);
                        FutureUtils.completeAsLeft(future, error.toBillingResult());
                    }
                    return future;
                },
                retryPolicy,
                threadPool.getExecutorService()
            ),
            either -> {
                // The timer consumer is notified after success and failure alike, once the retried
                // call has produced its result.
                if (null != onPerfTimer) {
                    onPerfTimer.accept(startStopWatch);
                }
                return either;
            }, threadPool.getExecutorService());
    }

    @NonNull
    @Override
    public Optional<Either<BillingResult, List<Purchase>>>
    completeBillingFlow(@NonNull final XPayments.Result result,
                        @NonNull final OrderInfo orderInfo,
                        @NonNull final ICreateBillingFlowResultCallback callback) {
        // This always returns a present result, unlike the event-backed manager. A missing invoice
        // ID becomes a billing error; otherwise the callback's result for the order and invoice ID
        // is returned.
        return Optional.of(Either
            .ofOptional(
                MiscUtils.extractInvoiceIdFromResult(result),
                () -> Error.of(
                    "Payment result doesn't have a valid invoice ID (sku=%s order_id=%d)",
                    orderInfo.skuNe,
                    orderInfo.orderId
                )
            )
            .mapLeft(error -> error.toBillingResult())
            .flatMapRight(invoiceId -> callback.onCreateBillingFlowResult(
                orderInfo,
                invoiceId
            ))
        );
    }

    @AnyThread
    @NonNull private static CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>>
    fetchInventoryItemsAsync(final int maxItemsPerPage,
                             @NonNull final BiFunction<Integer, Integer, Boolean> onCheckIfInterrupted,
                             @NonNull final ThreadPool threadPool,
                             @Nullable final Consumer<StartStopWatch> onPerfTimer) {
        final StartStopWatch startStopWatch = null != onPerfTimer ? new StartStopWatch() : null;
        return FutureUtils.map(
            PagedFetcher.fetch(
                Math.max(0, Math.min(maxItemsPerPage, 50)),
                threadPool.getExecutorService(),
                (page, pageSize) -> {
                    final CompletableFuture<PagedFetcher.FetchResult<InventoryResponse.Item>> future;
                    // An interrupt request ends paging with a finished result and makes no call to
                    // the inventory API.
                    if (onCheckIfInterrupted.apply(page, pageSize)) {
                        future = CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                    } else {
                        final CompletableFuture<Optional<InventoryResponse>> inventoryFuture = new CompletableFuture<>();
                        try {
                            XInventory.getInventory(new GetInventoryCallback() {
                                @Override
                                public void onSuccess(@NonNull final InventoryResponse inventoryResponse) {
                                    inventoryFuture.complete(Optional.of(inventoryResponse));
                                }

                                @Override
                                public void onError(@Nullable final Throwable throwable,
                                                    @Nullable final String errorMessage) {
                                    Logger.errorD(Error.of(
                                        throwable,
                                        "Failed to fetch inventory items page (offset=%d count=%d):\n%s",
                                        page,
                                        pageSize,
                                        errorMessage
                                    ));
                                    // A failed page is logged and turned into a finished result,
                                    // so paging stops there instead of failing the whole fetch.
                                    inventoryFuture.complete(Optional.empty());
                                }
                            }, pageSize, page);
                        } catch (final Exception e) {
                            Logger.errorD("Caught an exception during inventory items fetching", e);
                            // An exception thrown while starting the request is handled like a
                            // failed page: paging ends at this page.
                            inventoryFuture.complete(Optional.empty());
                        }

                        future = FutureUtils.map(
                                inventoryFuture,
                                optionalInventory -> OptionalUtils.fold(
                                        optionalInventory,
                                        inventory -> PagedFetcher.FetchResult.forContinue(inventory.getItems()),
                                        PagedFetcher.FetchResult::forFinished
                                ),
                                threadPool.getExecutorService()
                        );
                    }
                    return future;
                }
            ),
            optionalItems -> {
                if (null != onPerfTimer) {
                    onPerfTimer.accept(startStopWatch);
                }
                // The returned future always holds a Right. A page failure shows up as fewer
                // items, and an empty fetch result as an empty list.
                return Either.right(optionalItems.orElseGet(Collections::emptyList));
            },
            threadPool.getExecutorService()
        );
    }
}
