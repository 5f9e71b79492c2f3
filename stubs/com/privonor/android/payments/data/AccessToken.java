/*
 * Replacement of the maker's payments library (not served anywhere): the access token of a
 * payment page, which the store issues with each order.
 */
package com.privonor.android.payments.data;

import androidx.annotation.NonNull;

public final class AccessToken {
    @NonNull
    private final String token;

    public AccessToken(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    @Override
    public String toString() {
        return token;
    }
}
