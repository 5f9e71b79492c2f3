/*
 * Replacement of the maker's payments library (not served anywhere): the payment page domains to
 * use, per payment page version.
 */
package com.privonor.android.payments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

public final class CustomDomainConfig {
    @NonNull
    private final Map<XPayments.PayStationVersion, PayStationDomainConfig> domains;

    private CustomDomainConfig(@NonNull Map<XPayments.PayStationVersion, PayStationDomainConfig> domains) {
        this.domains = domains;
    }

    /** The domains set for the version; null when none were. */
    @Nullable
    PayStationDomainConfig get(@NonNull XPayments.PayStationVersion version) {
        return domains.get(version);
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        @NonNull
        private final Map<XPayments.PayStationVersion, PayStationDomainConfig> domains =
                new EnumMap<>(XPayments.PayStationVersion.class);

        private Builder() {}

        @NonNull
        public Builder setDomainConfig(@NonNull XPayments.PayStationVersion version,
                                       @NonNull PayStationDomainConfig config) {
            domains.put(version, config);
            return this;
        }

        @NonNull
        public CustomDomainConfig build() {
            return new CustomDomainConfig(new EnumMap<>(domains));
        }
    }
}
