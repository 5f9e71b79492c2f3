/* Replacement of the maker's login library (not served anywhere): the answer of XLogin.startAuthWithPrivonorWidget. */
package com.privonor.android.login.callback;

import androidx.annotation.Nullable;

public interface StartPrivonorWidgetAuthCallback {
    void onAuthStarted();

    void onError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
