package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * A refresh token, traded for a new access token when the old one expires.
 */
@AnyThread
public final class AuthRefreshToken {
    @NonNull
    private final TokenValue value;

    @NonNull
    public TokenValue getValue() {
        return value;
    }

    @NonNull
    public static AuthRefreshToken of(@NonNull TokenValue value) {
        return new AuthRefreshToken(value);
    }

    private AuthRefreshToken(@NonNull TokenValue value) {
        this.value = value;
    }
}
