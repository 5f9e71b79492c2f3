package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

/**
 * Reads the session XLogin holds and builds its config.
 */
@AnyThread
final class AuthUtilsPrivonor {
    private AuthUtilsPrivonor() {}

    /** The access token XLogin holds; none when it holds none, or an expired one. */
    @NonNull
    static Maybe<AuthToken> getCurrentToken() {
        return Maybe.fromOptional(TokenValue.of(XLogin.getToken()).asRight())
                .filter(value -> !value.isExpired(null))
                .map(AuthToken::of);
    }

    @NonNull
    static Maybe<AuthRefreshToken> getCurrentRefreshToken() {
        return Maybe.fromOptional(TokenValue.of(XLogin.getRefreshToken()).asRight()).map(AuthRefreshToken::of);
    }

    @NonNull
    static LoginConfig buildLoginConfig(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId clientId) {
        return new LoginConfig(loginUuid.toString(), clientId.toString());
    }
}
