/*
 * Holds an app's OAuth 2.0 client id, checked at parse: 0 or a negative value gives a left Error
 * naming it, and any other int is wrapped.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * The OAuth 2.0 client id of the app, a positive number.
 */
@AnyThread
public final class OAuth2ClientId {
    private final int value;

    @NonNull
    public static Either<Error, OAuth2ClientId> parse(int value) {
        return Either.ofBoolean(value > 0,
                () -> Error.of("Not an OAuth 2.0 client id: %d", value),
                () -> new OAuth2ClientId(value));
    }

    @NonNull
    @Override
    public String toString() {
        return Integer.toString(value);
    }

    private OAuth2ClientId(int value) {
        this.value = value;
    }
}
