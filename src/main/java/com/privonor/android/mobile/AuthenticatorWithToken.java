package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

/**
 * An authenticator and the token it last gave.
 */
@AnyThread
final class AuthenticatorWithToken {
    @NonNull
    final IAuthenticator authenticator;
    @NonNull
    final AuthToken authToken;

    AuthenticatorWithToken(@NonNull IAuthenticator authenticator, @NonNull AuthToken authToken) {
        this.authenticator = authenticator;
        this.authToken = authToken;
    }

    /**
     * A token that has not expired is kept (Current). An expired one is refreshed when the
     * authenticator allows it, and otherwise authenticated anew; both give WithNewToken.
     */
    @NonNull
    CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(@NonNull Context context,
                                                                       @NonNull ThreadPool threadPool) {
        if (!authenticator.hasAuthTokenExpired(authToken)) {
            return FutureUtils.completed(Either.right(new AuthPayload.Current(this)));
        }
        final CompletableFuture<Either<BillingResult, AuthToken>> newTokenFuture = OptionalUtils.fold(
                authenticator.allowsAuthTokenRefresh(authToken),
                refreshToken -> authenticator.refreshAuthToken(refreshToken, context, threadPool),
                () -> authenticator.authenticate(context, threadPool));
        return FutureUtils.mapRight(newTokenFuture,
                token -> new AuthPayload.WithNewToken(new AuthenticatorWithToken(authenticator, token)),
                threadPool.getExecutorService());
    }
}
