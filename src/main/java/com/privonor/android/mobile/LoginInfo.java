/*
 * Holds the result of a sign-in as an immutable pair: a required access token and an optional
 * refresh token, stored as null when absent and handed out as an Optional.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * What a sign-in gives: the access token and, when there is one, the refresh token.
 */
@AnyThread
public final class LoginInfo {
    @NonNull
    private final AuthToken token;
    @Nullable
    private final AuthRefreshToken refreshToken;

    @NonNull
    public AuthToken getToken() {
        return token;
    }

    @NonNull
    public Optional<AuthRefreshToken> getRefreshToken() {
        // A null refresh token, which create accepts, comes back as an empty Optional.
        return Optional.ofNullable(refreshToken);
    }

    @NonNull
    public static LoginInfo create(@NonNull AuthToken token, @Nullable AuthRefreshToken refreshToken) {
        return new LoginInfo(token, refreshToken);
    }

    private LoginInfo(@NonNull AuthToken token, @Nullable AuthRefreshToken refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }
}
