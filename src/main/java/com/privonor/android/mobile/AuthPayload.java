package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * The outcome of an authentication: the authenticator with the token it holds. WithNewToken
 * says the token was just issued; Current says the token already held is still good.
 */
@AnyThread
abstract class AuthPayload {
    @NonNull
    final AuthenticatorWithToken authenticatorWithToken;

    AuthPayload(@NonNull AuthenticatorWithToken authenticatorWithToken) {
        this.authenticatorWithToken = authenticatorWithToken;
    }

    static final class WithNewToken extends AuthPayload {
        WithNewToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }

    static final class Current extends AuthPayload {
        Current(@NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }
}
