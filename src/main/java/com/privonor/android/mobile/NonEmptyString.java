/*
 * Guards a String so that it can only be built non-empty: the public factory returns an Optional,
 * and package factories give the same check as an Either or a Maybe, or build one straight from a
 * leading char.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * A String that is neither null nor empty.
 */
@AnyThread
public final class NonEmptyString {
    @NonNull
    private final String value;

    @NonNull
    public String getString() {
        return value;
    }

    /** Returns the raw value. */
    @NonNull
    @Override
    public String toString() {
        return value;
    }

    @NonNull
    public static Optional<NonEmptyString> of(@Nullable String value) {
        return StringUtils.isNonEmpty(value) ? Optional.of(new NonEmptyString(value)) : Optional.empty();
    }

    @NonNull
    static NonEmptyString of(char first, @NonNull String rest) {
        // Needs no check, because the leading char makes the result at least one character long.
        return new NonEmptyString(first + rest);
    }

    @NonNull
    static Either<Error, NonEmptyString> of(@Nullable String value, @NonNull Supplier<Error> onInvalid) {
        return Either.ofOptional(of(value), onInvalid);
    }

    @NonNull
    static Maybe<NonEmptyString> maybeOf(@Nullable String value) {
        // The same check as of(String), with an empty Optional turned into none.
        return Maybe.fromOptional(of(value));
    }

    private NonEmptyString(@NonNull String value) {
        this.value = value;
    }
}
