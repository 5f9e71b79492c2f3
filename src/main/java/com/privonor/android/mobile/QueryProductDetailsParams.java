/*
 * Holds the inputs of a product details query, built on two levels. Product.Builder makes each
 * product from an id and a type, and Builder collects the products into the params. Both build
 * methods check that every required field was set and throw IllegalArgumentException otherwise.
 * The built objects keep their values in final fields behind getters.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Inputs to a product details query: the products asked for. */
@AnyThread
public final class QueryProductDetailsParams {
    @NonNull
    private final List<Product> productList;

    @NonNull
    public List<Product> getProductList() {
        return productList;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private QueryProductDetailsParams(@NonNull List<Product> productList) {
        this.productList = productList;
    }

    public static final class Builder {
        /**
         * Stays null until setProductList runs, and build uses that null to detect a list that was
         * never set.
         */
        @Nullable
        private List<Product> productList;

        private Builder() {}

        /** The list is copied. */
        @NonNull
        public Builder setProductList(@NonNull List<Product> productList) {
            // Later changes to the caller's list do not reach the builder. A null argument makes
            // the ArrayList constructor throw NullPointerException.
            this.productList = new ArrayList<>(productList);
            return this;
        }

        @NonNull
        public QueryProductDetailsParams build() {
            // Fails only when setProductList was never called. An empty list passes, giving a
            // query for no products.
            if (productList == null) {
                throw new IllegalArgumentException("Product list is required to build QueryProductDetailsParams");
            }
            return new QueryProductDetailsParams(productList);
        }
    }

    /** One product asked for: its id (SKU) and type, such as "inapp". */
    public static final class Product {
        @NonNull
        private final String productId;
        @NonNull
        private final String productType;

        @NonNull
        public String getProductId() {
            return productId;
        }

        @NonNull
        public String getProductType() {
            return productType;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        private Product(@NonNull String productId, @NonNull String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static final class Builder {
            @Nullable
            private String productId;
            @Nullable
            private String productType;

            private Builder() {}

            @NonNull
            public Builder setProductId(@NonNull String productId) {
                this.productId = productId;
                return this;
            }

            @NonNull
            public Builder setProductType(@NonNull String productType) {
                this.productType = productType;
                return this;
            }

            @NonNull
            public Product build() {
                // Either missing field fails the build. The strings are not checked for content,
                // so an empty id or type is accepted.
                if (productId == null || productType == null) {
                    throw new IllegalArgumentException("Product id and type are required to build a Product");
                }
                return new Product(productId, productType);
            }
        }
    }
}
