/* Replacement of the maker's login library (not served anywhere): the answer of XLogin.finishAuthWithPrivonorWidget. */
package com.privonor.android.login.callback;

import androidx.annotation.Nullable;

public interface FinishPrivonorWidgetAuthCallback {
    void onAuthSuccess();

    void onAuthCancelled();

    void onAuthError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
