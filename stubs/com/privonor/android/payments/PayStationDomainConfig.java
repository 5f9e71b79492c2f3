/*
 * Replacement of the maker's payments library (not served anywhere): custom domains of the payment
 * page; a null domain keeps the default one.
 */
package com.privonor.android.payments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PayStationDomainConfig {
    @Nullable
    final String productionDomain;
    @Nullable
    final String sandboxDomain;

    private PayStationDomainConfig(@Nullable String productionDomain, @Nullable String sandboxDomain) {
        this.productionDomain = productionDomain;
        this.sandboxDomain = sandboxDomain;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        @Nullable
        private String productionDomain;
        @Nullable
        private String sandboxDomain;

        private Builder() {}

        @NonNull
        public Builder setProductionDomain(@Nullable String domain) {
            productionDomain = domain;
            return this;
        }

        @NonNull
        public Builder setSandboxDomain(@Nullable String domain) {
            sandboxDomain = domain;
            return this;
        }

        @NonNull
        public PayStationDomainConfig build() {
            return new PayStationDomainConfig(productionDomain, sandboxDomain);
        }
    }
}
