/*
 * Replacement of the maker's inventory library (not served anywhere): a page of the user's
 * inventory, with only the members this project calls.
 */
package com.privonor.android.inventory.entity.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class InventoryResponse {
    @NonNull
    private final List<Item> items;

    public InventoryResponse(@NonNull List<Item> items) {
        this.items = items;
    }

    @NonNull
    public List<Item> getItems() {
        return items;
    }

    /** Units of one item the user holds. */
    public static final class Item {
        public enum Type { VIRTUAL_GOOD, VIRTUAL_CURRENCY, BUNDLE }

        public enum VirtualItemType { CONSUMABLE, TIME_LIMITED_ITEM }

        @Nullable
        private final String sku;
        @Nullable
        private final Type type;
        @NonNull
        private final VirtualItemType virtualItemType;
        @Nullable
        private final Long quantity;

        public Item(@Nullable String sku, @Nullable Type type, @NonNull VirtualItemType virtualItemType,
                    @Nullable Long quantity) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
            this.quantity = quantity;
        }

        @Nullable
        public String getSku() {
            return sku;
        }

        @Nullable
        public Type getType() {
            return type;
        }

        @NonNull
        public VirtualItemType getVirtualItemType() {
            return virtualItemType;
        }

        @Nullable
        public Long getQuantity() {
            return quantity;
        }
    }
}
