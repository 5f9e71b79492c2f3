/*
 * Replacement of the maker's store library (not served anywhere): the store's answer to a virtual
 * items query, with only the members this project calls. PrivonorStoreManager fills it from the
 * store backend's JSON.
 */
package com.privonor.android.store.entity.response.items;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;

public class VirtualItemsResponse {
    /** A store item: a virtual good, a virtual currency package or a bundle of other items. */
    public static class Item {
        @NonNull
        private final String sku;
        @NonNull
        private final String name;
        @Nullable
        private final String type;
        @Nullable
        private final Price price;
        private final int quantity;
        @NonNull
        private final List<Item> content;

        /**
         * @param price    null for an item that is not sold for real money.
         * @param quantity how many of it a bundle holds; 1 for an item on its own.
         * @param content  the items a bundle holds; empty otherwise.
         */
        public Item(@NonNull String sku, @NonNull String name, @Nullable String type, @Nullable Price price,
                    int quantity, @NonNull List<Item> content) {
            this.sku = sku;
            this.name = name;
            this.type = type;
            this.price = price;
            this.quantity = quantity;
            this.content = content;
        }

        @NonNull
        public String getSku() {
            return sku;
        }

        @NonNull
        public String getName() {
            return name;
        }

        /** "virtual_good", "virtual_currency" or "bundle"; empty when the store gave none. */
        @NonNull
        public Optional<String> getType() {
            return Optional.ofNullable(type);
        }

        @Nullable
        public Price getPrice() {
            return price;
        }

        public int getQuantity() {
            return quantity;
        }

        @NonNull
        public List<Item> getContent() {
            return content;
        }
    }

    /** A price as the store gives it: a decimal amount and an ISO 4217 currency code. */
    public static class Price {
        @NonNull
        private final String amount;
        @NonNull
        private final String currency;

        public Price(@NonNull String amount, @NonNull String currency) {
            this.amount = amount;
            this.currency = currency;
        }

        @NonNull
        public String getAmount() {
            return amount;
        }

        @NonNull
        public String getCurrency() {
            return currency;
        }
    }
}
