/*
 * Carries the single purchase token a consumption needs. The private constructor forces creation
 * through Builder, whose build rejects a token that was never set.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Inputs to a consumption: the token of the purchase to consume. */
@AnyThread
public final class ConsumeParams {
    @NonNull
    private final String purchaseToken;

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private ConsumeParams(@NonNull String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static final class Builder {
        @Nullable
        private String purchaseToken;

        private Builder() {}

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            // A later call replaces the token set before.
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public ConsumeParams build() {
            // Only a token never set fails here. Any non-null string passes, and each build
            // returns a new ConsumeParams.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token is required to build ConsumeParams");
            }
            return new ConsumeParams(purchaseToken);
        }
    }
}
