/*
 * Wraps a non-empty string as an external transaction token. create is the only way to build one,
 * and it returns an Error for null or empty input.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

final class ExternalTransactionToken {
    @NonNull
    private final String value;

    @NonNull
    @Override
    public String toString() {
        return value;
    }

    private ExternalTransactionToken(@NonNull final String value) {
        this.value = value;
    }

    /**
     * Null or empty input gives the error below; any other string is kept exactly as given.
     */
    static Either<Error, ExternalTransactionToken> create(@Nullable final String value) {
        return Either.ofOptional(
                Optional.ofNullable(value)
                        .filter(token -> !TextUtils.isEmpty(token))
                        .map(ExternalTransactionToken::new),
                () -> Error.forMessage("Invalid external transaction token string")
        );
    }
}
