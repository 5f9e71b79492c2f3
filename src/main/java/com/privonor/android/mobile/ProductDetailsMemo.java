/*
 * Caches the ProductDetails built from a FetchedVirtualItem so that repeat lookups of the same
 * item skip the build. The map holds its keys weakly, so an entry lasts only while the item is
 * strongly reachable elsewhere.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import java.util.Map;
import java.util.WeakHashMap;

@AnyThread
final class ProductDetailsMemo {
    @NonNull
    Either<BillingResult, ProductDetails> getOrBuild(@NonNull FetchedVirtualItem fetchedVirtualItem) {
        final ProductDetails cachedDetails;

        // The lock covers only map access, not the build, so two threads that both miss on one
        // item may each build it, and the later put wins.
        synchronized (memoLock) {
            cachedDetails = memo.get(fetchedVirtualItem);
        }

        if (cachedDetails != null) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[ProductDetailsMemo] hit (sku=%s)", fetchedVirtualItem.getVirtualItem().getSku());
            }

            return Either.right(cachedDetails);
        }

        final Either<BillingResult, ProductDetails> builtDetails = ProductDetails.fromFetchedVirtualItem(fetchedVirtualItem);

        // Only successful builds are stored; a BillingResult failure is returned uncached, so the
        // next call tries again.
        builtDetails.ifRight(details -> {
            synchronized (memoLock) {
                memo.put(fetchedVirtualItem, details);
            }

            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[ProductDetailsMemo] stored (sku=%s)", fetchedVirtualItem.getVirtualItem().getSku());
            }
        });

        return builtDetails;
    }

    @GuardedBy("memoLock")
    @NonNull
    private final Map<FetchedVirtualItem, ProductDetails> memo;
    @NonNull
    private final Object memoLock;

    ProductDetailsMemo() {
        memo = new WeakHashMap<>();
        memoLock = new Object();
    }
}
