/*
 * Wraps a non-empty string as an external transaction ID. create is the only way to build one, and
 * it returns an Error for null or empty input.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

final class ExternalTransactionId {
    @NonNull
    private final String value;

    @NonNull
    @Override
    public String toString() {
        // Returns the raw ID text, so formatting or concatenating the ID uses its value directly.
        return value;
    }

    private ExternalTransactionId(@NonNull final String value) {
        this.value = value;
    }

    @NonNull
    static Either<Error, ExternalTransactionId> create(@Nullable final String value) {
        return Either.ofOptional(
                Optional.ofNullable(value)
                        .filter(id -> !TextUtils.isEmpty(id))
                        .map(ExternalTransactionId::new),
                () -> Error.forMessage("Invalid external transaction ID string")
        );
    }
}
