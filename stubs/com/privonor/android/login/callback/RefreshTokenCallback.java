/* Replacement of the maker's login library (not served anywhere): the answer of XLogin.refreshToken. */
package com.privonor.android.login.callback;

import androidx.annotation.Nullable;

public interface RefreshTokenCallback {
    void onSuccess();

    void onError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
