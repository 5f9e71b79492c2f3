/*
 * String helpers and a fail-fast mapper over lists: the reduceToString overloads join item texts,
 * and collect maps each item to an Either, keeps the present rights and stops at the first left.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

@AnyThread
final class ListUtils {
    @NonNull
    private static final String SEPARATOR = ", ";

    private ListUtils() {}

    /** Joins the items' strings with ", ", without brackets. */
    @NonNull
    static <T> String reduceToString(@NonNull List<T> items, @NonNull Function<? super T, String> toString) {
        return items.stream().map(toString).collect(Collectors.joining(SEPARATOR));
    }

    @NonNull
    static String reduceToString(@NonNull List<String> items, @NonNull String separator) {
        // Unlike the other overloads, the caller picks the separator, and the items are joined as
        // they are, with no conversion.
        return String.join(separator, items);
    }

    @NonNull
    static String reduceToString(@NonNull List<?> items) {
        // String::valueOf turns a null item into "null" rather than failing, so the items 1 and
        // null give "1, null".
        return reduceToString(items, String::valueOf);
    }

    /**
     * Maps each item in order. A right none is dropped, and the first left stops the walk and is
     * the result.
     */
    @NonNull
    static <T, L, R> Either<L, List<R>> collect(@NonNull List<T> items,
                                                @NonNull Function<? super T, Either<L, Maybe<R>>> mapper) {
        // Sized for the case where no item is dropped.
        final List<R> collected = new ArrayList<>(items.size());
        for (T item : items) {
            final Either<L, Maybe<R>> mapped = mapper.apply(item);
            if (mapped.isLeft()) {
                // Items after the failing one are never passed to the mapper.
                return Either.left(mapped.getLeft());
            }
            mapped.getRight().ifSome(collected::add);
        }
        return Either.right(collected);
    }
}
