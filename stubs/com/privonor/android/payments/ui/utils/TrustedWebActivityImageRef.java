/*
 * Replacement of the maker's payments library (not served anywhere), with only the members this
 * project calls: the splash image of a Trusted Web Activity, a drawable of the app or an image file,
 * or the library's default (no image of the app's).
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

    /** The library's own splash: neither a drawable of the app nor a file. */
    @NonNull
    public static TrustedWebActivityImageRef getDefault() {
        return new TrustedWebActivityImageRef(0, null);
    }

    @NonNull
    @Override
    public String toString() {
        return filepath != null ? "file:" + filepath : drawableId != 0 ? "drawable:" + drawableId : "default";
    }

    private TrustedWebActivityImageRef(@DrawableRes int drawableId, @Nullable String filepath) {
        this.drawableId = drawableId;
        this.filepath = filepath;
    }
}
