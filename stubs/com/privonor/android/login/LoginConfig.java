/*
 * Replacement of the maker's login library (not served anywhere): the configuration XLogin is
 * initialised with, with only what this project passes.
 */
package com.privonor.android.login;

import androidx.annotation.NonNull;

public final class LoginConfig {
    @NonNull
    final String loginId;
    @NonNull
    final String clientId;

    /**
     * @param loginId  the login project's id.
     * @param clientId the OAuth 2.0 client id of the app.
     */
    public LoginConfig(@NonNull String loginId, @NonNull String clientId) {
        this.loginId = loginId;
        this.clientId = clientId;
    }
}
