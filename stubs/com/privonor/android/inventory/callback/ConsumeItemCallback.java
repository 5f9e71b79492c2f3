/* Replacement of the maker's inventory library (not served anywhere): the answer of XInventory.consumeItem. */
package com.privonor.android.inventory.callback;

import androidx.annotation.Nullable;

public interface ConsumeItemCallback {
    void onSuccess();

    void onError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
