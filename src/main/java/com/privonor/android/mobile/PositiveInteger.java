/*
 * Holds an int of 1 or more: create gives a left Error showing the value for 0 or below, for
 * example "value=0", and wraps any other value.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * An int above zero.
 */
@AnyThread
public final class PositiveInteger {
    private final int value;

    public int getValue() {
        return value;
    }

    @NonNull
    public static Either<Error, PositiveInteger> create(int value) {
        return Either.ofBoolean(value > 0,
                () -> Error.of("Value must be greater than 0 (value=%d)", value),
                () -> new PositiveInteger(value));
    }

    private PositiveInteger(int value) {
        this.value = value;
    }
}
