package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Helpers over java.util.Optional. Of each pair of branches only the matching one runs.
 */
@AnyThread
final class OptionalUtils {
    private OptionalUtils() {}

    static <T, U> U fold(@NonNull Optional<T> optional,
                         @NonNull Function<? super T, ? extends U> onPresent,
                         @NonNull Supplier<? extends U> onEmpty) {
        return optional.isPresent() ? onPresent.apply(optional.get()) : onEmpty.get();
    }

    /** Empty when the condition is false; the supplier runs only when it is true. */
    @NonNull
    static <T> Optional<T> of(boolean condition, @NonNull Supplier<? extends T> supplier) {
        return condition ? Optional.ofNullable(supplier.get()) : Optional.empty();
    }

    /** The first when present, otherwise what the second supplies. */
    @NonNull
    static <T> Optional<T> or(@NonNull Optional<T> first, @NonNull Supplier<Optional<T>> second) {
        return first.isPresent() ? first : second.get();
    }

    static <T> void voidFold(@NonNull Optional<T> optional,
                             @NonNull Consumer<? super T> onPresent,
                             @NonNull Runnable onEmpty) {
        if (optional.isPresent()) {
            onPresent.accept(optional.get());
        } else {
            onEmpty.run();
        }
    }

    /** False when empty. */
    static <T> boolean contains(@NonNull Optional<T> optional, @NonNull Predicate<? super T> predicate) {
        return optional.isPresent() && predicate.test(optional.get());
    }
}
