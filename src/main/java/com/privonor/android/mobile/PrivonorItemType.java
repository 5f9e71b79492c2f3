package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Optional;

/**
 * The store's item types and the product type each is offered as.
 */
enum PrivonorItemType {
    VIRTUAL_GOOD("virtual_good", "inapp"),
    VIRTUAL_CURRENCY("virtual_currency", "virtual_currency"),
    BUNDLE("bundle", "bundle");

    @NonNull
    private final String raw;
    @NonNull
    private final String productType;

    PrivonorItemType(@NonNull String raw, @NonNull String productType) {
        this.raw = raw;
        this.productType = productType;
    }

    @NonNull
    String getProductType() {
        return productType;
    }

    /** Empty for a type the store names that is not one of these. */
    @NonNull
    static Optional<PrivonorItemType> parse(@NonNull String raw) {
        for (PrivonorItemType type : values()) {
            if (type.raw.equals(raw)) return Optional.of(type);
        }
        return Optional.empty();
    }
}
