/*
 * Picks one of two IAuthenticator kinds from a client's authentication settings and turns the
 * token it gives into an AuthPayload. TokenAuthenticator serves a fixed token the app supplied,
 * while LoginAuthenticator serves a sign-in and replaces it through LoginPrivonorWidget once it
 * expires. Both hand the JWTCache to the base class, and remainingSecs reads it back through
 * getJWTCache.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.XLogin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Makes the authenticator for a client's authentication settings and authenticates with it.
 */
@AnyThread
final class AuthenticatorFactory {
    private AuthenticatorFactory() {}

    /** The default authentication call of a client: a new token gives WithNewToken. */
    @NonNull
    static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(@NonNull IAuthentication authentication,
                                                                            @NonNull Context context,
                                                                            @NonNull ThreadPool threadPool,
                                                                            @NonNull JWTCache jwtCache) {
        // The cast requires the settings to be this Privonor type; any other IAuthentication
        // throws ClassCastException here.
        final Config.Integration.Privonor.Authentication settings =
                (Config.Integration.Privonor.Authentication) authentication;
        // Login arguments select the refreshable sign-in; without them only the token inside
        // loginInfo is used, and that token can't be renewed.
        final IAuthenticator authenticator = settings.loginArgs != null
                ? new LoginAuthenticator(jwtCache, settings.loginInfo, settings.loginArgs)
                : new TokenAuthenticator(jwtCache, settings.loginInfo.getToken());
        // The token is wrapped into a WithNewToken on the thread pool's executor.
        return FutureUtils.mapRight(authenticator.authenticate(context, threadPool),
                token -> new AuthPayload.WithNewToken(new AuthenticatorWithToken(authenticator, token)),
                threadPool.getExecutorService());
    }

    /**
     * A token the app got itself. It is given while it has not expired, and then refused. It is
     * also handed to XLogin, whose session the inventory library signs its requests with.
     */
    static final class TokenAuthenticator extends IAuthenticator {
        @NonNull
        private final AuthToken authToken;

        TokenAuthenticator(@NonNull JWTCache jwtCache, @NonNull AuthToken authToken) {
            super(jwtCache);
            this.authToken = authToken;
        }

        @NonNull
        @Override
        public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull Context context,
                                                                               @NonNull ThreadPool threadPool) {
            // The expiry check runs on every call, so a token that was good when this object was
            // built is refused once it lapses.
            if (hasAuthTokenExpired(authToken)) {
                return FutureUtils.completedAsLeft(
                        Error.of("The app's authentication token has expired").toBillingResult());
            }
            // Hands the token string and its remaining lifetime in seconds to XLogin before giving
            // the token back; the second argument is passed as null.
            XLogin.setTokenData(authToken.getValue().toString(), null,
                    remainingSecs(authToken, getJWTCache()));
            return FutureUtils.completed(Either.right(authToken));
        }

        @NonNull
        @Override
        public Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull AuthToken existingAuthToken) {
            // Refresh is never offered, so reauthenticate falls back to authenticate, which
            // refuses an expired token.
            return Optional.empty();
        }

        @NonNull
        @Override
        public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
                @NonNull AuthRefreshToken refreshToken, @NonNull Context context, @NonNull ThreadPool threadPool) {
            return FutureUtils.completedAsLeft(
                    Error.of("The app's authentication token can't be refreshed").toBillingResult());
        }
    }

    /**
     * What LoginPrivonorWidget gave. Its token is given while it has not expired; after that the
     * refresh token is traded for a new sign-in, which is kept for the next refresh.
     */
    static final class LoginAuthenticator extends IAuthenticator {
        /**
         * Volatile because refreshAuthToken replaces it from the widget's callback while other
         * threads may be reading it.
         */
        @NonNull
        private volatile LoginInfo loginInfo;
        @NonNull
        private final LoginPrivonorWidget.Args args;

        LoginAuthenticator(@NonNull JWTCache jwtCache, @NonNull LoginInfo loginInfo,
                           @NonNull LoginPrivonorWidget.Args args) {
            super(jwtCache);
            this.loginInfo = loginInfo;
            this.args = args;
        }

        @NonNull
        @Override
        public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(@NonNull Context context,
                                                                               @NonNull ThreadPool threadPool) {
            // Read once into a local so the expiry check and the refresh lookup both see the same
            // sign-in, even if a refresh swaps the field meanwhile.
            final LoginInfo current = loginInfo;
            if (!hasAuthTokenExpired(current.getToken())) {
                return FutureUtils.completed(Either.right(current.getToken()));
            }
            return OptionalUtils.fold(
                    allowsAuthTokenRefresh(current.getToken()),
                    refreshToken -> refreshAuthToken(refreshToken, context, threadPool),
                    () -> FutureUtils.completedAsLeft(Error.of(
                            "The sign-in has expired and has no refresh token").toBillingResult()));
        }

        /** The refresh token of the sign-in that gave this token; empty for any other token. */
        @NonNull
        @Override
        public Optional<AuthRefreshToken> allowsAuthTokenRefresh(@NonNull AuthToken existingAuthToken) {
            final LoginInfo current = loginInfo;
            // Compares by reference, so an equal token held in another instance gives empty, as
            // does the old token after a refresh has replaced the sign-in.
            return current.getToken() == existingAuthToken ? current.getRefreshToken() : Optional.empty();
        }

        @NonNull
        @Override
        public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
                @NonNull AuthRefreshToken refreshToken, @NonNull Context context, @NonNull ThreadPool threadPool) {
            // Completed only inside the widget's callback, so the future resolves on whatever
            // thread runs that callback.
            final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
            // The request pairs the currently held token with the given refresh token; a failure
            // is turned into a BillingResult through Error.toBillingResult.
            LoginPrivonorWidget.refreshToken(
                    LoginInfo.create(loginInfo.getToken(), refreshToken), context, args, false,
                    refreshed -> future.complete(refreshed.mapBoth(Error::toBillingResult, newInfo -> {
                        // Stored before the future completes, so a caller reacting to the new
                        // token already sees the matching refresh token through
                        // allowsAuthTokenRefresh.
                        loginInfo = newInfo;
                        return newInfo.getToken();
                    })));
            return future;
        }
    }

    /** Seconds until the token expires, 0 when it has no expiry time. */
    private static long remainingSecs(@NonNull AuthToken token, @Nullable JWTCache cache) {
        // The current time is read once, and the remaining lifetime is measured from that single
        // reading.
        final long now = ExpiryTime.now().toEpochSecs();
        return token.getValue().getExpiryTime(cache).map(it -> it.toRemainingSecsFrom(now)).orElse(0L);
    }
}
