package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Where a client's purchases come from, how they are consumed, and how a finished payment becomes
 * purchases.
 */
@AnyThread
abstract class PrivonorPurchaseManager {
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams queryParams,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onPerfTimer);

    @NonNull
    public abstract CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams consumeParams,
            @NonNull DecodedPurchaseToken purchaseToken,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onPerfTimer);

    /** Empty when the purchases arrive some other way. */
    @NonNull
    public abstract Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            @NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull ICreateBillingFlowResultCallback callback);

    /** The purchases a query found. */
    static final class QueryResult {
        @NonNull
        private final List<Purchase> purchases;

        QueryResult(@NonNull List<Purchase> purchases) {
            this.purchases = purchases;
        }

        @NonNull
        List<Purchase> getPurchases() {
            return purchases;
        }
    }

    /** Looks up what a bundle holds; none when the SKU is no bundle or the lookup fails. */
    @FunctionalInterface
    interface IBundleContentResolver {
        @NonNull
        CompletableFuture<Maybe<ProductDetails.BundleDetails>> resolveBundleContentsAsync(@NonNull NonEmptyString sku);
    }

    /** Makes the purchases of a paid order and invoice. */
    @FunctionalInterface
    interface ICreateBillingFlowResultCallback {
        @NonNull
        Either<BillingResult, List<Purchase>> onCreateBillingFlowResult(@NonNull OrderInfo orderInfo, long invoiceId);
    }
}
