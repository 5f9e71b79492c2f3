/*
 * An empty parameter object: it holds no fields, and each build returns a new instance.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/** Inputs to a billing config query; it takes none. */
public final class GetBillingConfigParams {
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Private, so instances come only from newBuilder().build().
     */
    private GetBillingConfigParams() {}

    public static final class Builder {
        private Builder() {}

        @NonNull
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
