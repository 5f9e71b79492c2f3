/*
 * Replacement of the maker's payments library (not served anywhere), with only the members this
 * project calls: the splash image of a Trusted Web Activity, a drawable of the app or an image file.
 */
package com.privonor.android.payments.ui.utils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TrustedWebActivityImageRef {
    @DrawableRes
    private final int drawableId;
    @Nullable
    private final String filepath;

    @NonNull
    public static TrustedWebActivityImageRef forDrawableId(@DrawableRes int drawableId) {
        return new TrustedWebActivityImageRef(drawableId, null);
    }

    @NonNull
    public static TrustedWebActivityImageRef forFilepath(@NonNull String filepath) {
        return new TrustedWebActivityImageRef(0, filepath);
    }

    private TrustedWebActivityImageRef(@DrawableRes int drawableId, @Nullable String filepath) {
        this.drawableId = drawableId;
        this.filepath = filepath;
    }
}
