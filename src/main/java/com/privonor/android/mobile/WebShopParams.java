/*
 * Immutable inputs for a web shop purchase: a shop URL, an SKU, a user id, a redirect URL and a
 * purchase country. Values are collected through the nested builder from newBuilder. build checks
 * that the four strings were supplied before handing them to the private constructor, and the
 * country falls back to a none value when it was never set.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class WebShopParams {
    /**
     * Setters only store the value and return the same builder, so calls chain and a later call
     * for the same field overwrites the earlier one; nothing is checked until build.
     */
    public final static class Builder {
        @Nullable private String webshopUrl = null;
        @Nullable private String sku = null;
        @Nullable private String userId = null;
        @Nullable private String redirectUrl = null;
        /**
         * Unlike the four strings, the country is optional and starts as the none value, so build
         * never rejects it.
         */
        @NonNull private PurchaseCountry purchaseCountry = PurchaseCountry.forNone();

        private Builder() {}

        @NonNull
        public Builder setWebshopUrl(@NonNull String webshopUrl) {
            this.webshopUrl = webshopUrl;
            return this;
        }

        @NonNull
        public Builder setSku(@NonNull String sku) {
            this.sku = sku;
            return this;
        }

        @NonNull
        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        public Builder setRedirectUrl(@NonNull String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        @NonNull
        public Builder setPurchaseCountry(@NonNull PurchaseCountry purchaseCountry) {
            this.purchaseCountry = purchaseCountry;
            return this;
        }

        @NonNull
        public WebShopParams build() throws IllegalArgumentException {
            String webshopUrl = this.webshopUrl;
            if (webshopUrl == null) {
                throw new IllegalArgumentException("webshopUrl is required");
            }

            String sku = this.sku;
            if (sku == null) {
                throw new IllegalArgumentException("sku is required");
            }

            String userId = this.userId;
            if (userId == null) {
                throw new IllegalArgumentException("userId is required");
            }

            String redirectUrl = this.redirectUrl;
            if (redirectUrl == null) {
                throw new IllegalArgumentException("redirectUrl is required");
            }

            return new WebShopParams(
                    webshopUrl,
                    sku,
                    userId,
                    redirectUrl,
                    purchaseCountry
            );
        }
    }

    @NonNull public String getWebshopUrl() { return this.webshopUrl; }
    @NonNull public String getSku() { return this.sku; }
    @NonNull public String getUserId() { return this.userId; }
    @NonNull public String getRedirectUrl() { return this.redirectUrl; }
    @NonNull public PurchaseCountry getPurchaseCountry() { return this.purchaseCountry; }

    /**
     * Each call returns a fresh builder with all four strings unset.
     */
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private WebShopParams(
            @NonNull String webshopUrl,
            @NonNull String sku,
            @NonNull String userId,
            @NonNull String redirectUrl,
            @NonNull PurchaseCountry purchaseCountry
    ) {
        this.webshopUrl = webshopUrl;
        this.sku = sku;
        this.userId = userId;
        this.redirectUrl = redirectUrl;
        this.purchaseCountry = purchaseCountry;
    }

    @NonNull private final String webshopUrl;
    @NonNull private final String sku;
    @NonNull private final String userId;
    @NonNull private final String redirectUrl;
    @NonNull private final PurchaseCountry purchaseCountry;
}
