package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Base class for authenticators.
 * Platform-independent methods are implemented in this abstract class.
 */
abstract class IAuthenticator {

    /**
     * Unified JWT cache used by authentication methods.
     */
    @NonNull
    private final JWTCache jwtCache;

    /**
     * Constructs the abstract class.
     * @param jwtCache Unified JWT cache instance.
     */
    protected IAuthenticator(@NonNull final JWTCache jwtCache) {
        // Held for the authenticator's lifetime. Subclasses reach it only through getJWTCache.
        this.jwtCache = jwtCache;
    }

    /**
     * Retrieves the reference to the unified JWT cache.
     * @return Unified JWT cache instance.
     */
    @NonNull
    protected JWTCache getJWTCache() {
        // Returns the same instance on every call; the field is final.
        return this.jwtCache;
    }

    /**
     * Checks whether the provided JWT {@link AuthToken} has expired.
     * @param authToken JWT {@link AuthToken} to be checked.
     * @return True if the JWT {@link AuthToken} has expired. False otherwise.
     */
    public boolean hasAuthTokenExpired(@NonNull final AuthToken authToken) {
        // Every subclass checks expiry against this one shared cache instance.
        return authToken.getValue().isExpired(this.getJWTCache());
    }

    /**
     * Authenticates a user.
     * @param context {@link android.content.Context}.
     * @param threadPool {@link ThreadPool} to be used by associated components.
     * @return {@link CompletableFuture} with either a {@link BillingResult} instance explaining the error
     * in the case of failed authentication, or an {@link AuthToken} instance.
     */
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> authenticate(
            @NonNull final Context context,
            @NonNull final ThreadPool threadPool
    );

    /**
     * Checks whether a provided {@link AuthToken} is refreshable,
     * and if so, provides the {@link AuthRefreshToken} value.
     * @param existingAuthToken An existing instance of the {@link AuthToken}.
     * @return An {@link AuthRefreshToken} instance wrapped in {@link Optional}
     * if the provided {@link AuthToken} is refreshable and {@link Optional#empty()} otherwise.
     */
    @NonNull
    public abstract Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull final AuthToken existingAuthToken);

    /**
     * Issues a request for a new {@link AuthToken} using a refresh token.
     * @param refreshToken An {@link AuthRefreshToken}.
     * @param context {@link android.content.Context}.
     * @param threadPool {@link ThreadPool} to be used by associated components.
     * @return {@link CompletableFuture} with either a {@link BillingResult} instance explaining the error
     * in the case of failed authentication, or an {@link AuthToken} instance.
     * @see #hasAuthTokenExpired(AuthToken)
     * @see #authenticate(Context, ThreadPool)
     * @see #allowsAuthTokenRefresh(AuthToken)
     */
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            @NonNull final AuthRefreshToken refreshToken,
            @NonNull final Context context,
            @NonNull final ThreadPool threadPool
    );
}
