package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Optional;

/**
 * What a purchase token names.
 */
@AnyThread
abstract class DecodedPurchaseToken {
    @NonNull
    abstract String getSku();

    /** Present for a token this store issued. */
    @NonNull
    Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return this instanceof DecodedPurchaseTokenPrivonor
                ? Optional.of((DecodedPurchaseTokenPrivonor) this)
                : Optional.empty();
    }
}
