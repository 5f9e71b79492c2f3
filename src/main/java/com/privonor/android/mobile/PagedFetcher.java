package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

/**
 * Fetches a list page by page: each page is asked for with the offset (items fetched so far) and
 * the page size. Paging ends at a finished page or at one shorter than the page size.
 */
@AnyThread
final class PagedFetcher {
    private PagedFetcher() {}

    /** What a page gave: items to keep going with, or the end. */
    static final class FetchResult<T> {
        @NonNull
        private final List<T> items;
        private final boolean finished;

        @NonNull
        static <T> FetchResult<T> forFinished() {
            return new FetchResult<>(Collections.emptyList(), true);
        }

        @NonNull
        static <T> FetchResult<T> forContinue(@NonNull List<T> items) {
            return new FetchResult<>(items, false);
        }

        private FetchResult(@NonNull List<T> items, boolean finished) {
            this.items = items;
            this.finished = finished;
        }
    }

    /** Empty when the page size gives nothing to fetch (0 or less). */
    @NonNull
    static <T> CompletableFuture<Optional<List<T>>> fetch(
            int pageSize,
            @NonNull Executor executor,
            @NonNull BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage) {
        if (pageSize <= 0) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return fetchFrom(new ArrayList<>(), pageSize, executor, fetchPage).thenApply(Optional::of);
    }

    @NonNull
    private static <T> CompletableFuture<List<T>> fetchFrom(
            @NonNull List<T> fetched, int pageSize, @NonNull Executor executor,
            @NonNull BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage) {
        return fetchPage.apply(fetched.size(), pageSize).thenComposeAsync(page -> {
            fetched.addAll(page.items);
            return page.finished || page.items.size() < pageSize
                    ? CompletableFuture.completedFuture(fetched)
                    : fetchFrom(fetched, pageSize, executor, fetchPage);
        }, executor);
    }
}
