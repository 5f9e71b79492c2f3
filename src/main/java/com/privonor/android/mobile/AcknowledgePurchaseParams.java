/*
 * newBuilder hands out a fresh Builder, setPurchaseToken stores a token on it and returns the same
 * builder for chaining, and build then produces a params object.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AcknowledgePurchaseParams {
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private AcknowledgePurchaseParams() {
    }

    public static final class Builder {
        @Nullable
        public String purchaseToken;

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }

        /**
         * Private, so builders are obtained only through newBuilder.
         */
        private Builder() {
        }
    }
}
