/*
 * Holds the single product type of a purchases query. The type is set through the builder and
 * checked in build, which throws IllegalArgumentException when none was set.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Inputs to a purchases query: the product type, such as "inapp". */
@AnyThread
public final class QueryPurchasesParams {
    @NonNull
    private final String productType;

    @NonNull
    public String getProductType() {
        return productType;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private QueryPurchasesParams(@NonNull String productType) {
        this.productType = productType;
    }

    public static final class Builder {
        @Nullable
        private String productType;

        private Builder() {}

        @NonNull
        public Builder setProductType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }

        @NonNull
        public QueryPurchasesParams build() {
            // Only absence is checked. Any string is accepted as the type, whether or not it is a
            // type the store knows.
            if (productType == null) {
                throw new IllegalArgumentException("Product type is required to build QueryPurchasesParams");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}
