/*
 * Wraps one TokenValue; instances come only from of, because the constructor is private, and
 * getValue returns the stored value.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * An access token (a JWT) of a signed-in user.
 */
@AnyThread
public final class AuthToken {
    @NonNull
    private final TokenValue value;

    @NonNull
    public TokenValue getValue() {
        return value;
    }

    @NonNull
    public static AuthToken of(@NonNull TokenValue value) {
        return new AuthToken(value);
    }

    private AuthToken(@NonNull TokenValue value) {
        this.value = value;
    }
}
