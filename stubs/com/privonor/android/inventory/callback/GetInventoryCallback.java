/* Replacement of the maker's inventory library (not served anywhere): the answer of XInventory.getInventory. */
package com.privonor.android.inventory.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.entity.response.InventoryResponse;

public interface GetInventoryCallback {
    void onSuccess(@NonNull InventoryResponse response);

    void onError(@Nullable Throwable throwable, @Nullable String errorMessage);
}
