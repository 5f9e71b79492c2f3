/*
 * Pairs one item from a virtual items response with an optional Locale. Both values are fixed at
 * construction, and the class is visible only within this package.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

final class FetchedVirtualItem {
    @NonNull
    private final VirtualItemsResponse.Item virtualItem;

    @Nullable
    private final Locale locale;

    public FetchedVirtualItem(@NonNull final VirtualItemsResponse.Item virtualItem,
                              @Nullable final Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    @NonNull
    public VirtualItemsResponse.Item getVirtualItem() {
        return virtualItem;
    }

    /**
     * Wraps the nullable locale, so a missing locale reads as an empty Optional rather than null.
     */
    @NonNull
    public Optional<Locale> getLocale() {
        return Optional.ofNullable(locale);
    }
}
