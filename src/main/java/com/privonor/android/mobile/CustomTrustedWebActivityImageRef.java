package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/** The image a CustomTrustedWebActivity splash screen shows; the empty one shows none. */
final class CustomTrustedWebActivityImageRef {
    @NonNull
    private static final CustomTrustedWebActivityImageRef EMPTY = new CustomTrustedWebActivityImageRef();

    @NonNull
    static CustomTrustedWebActivityImageRef getEmpty() {
        return EMPTY;
    }

    private CustomTrustedWebActivityImageRef() {}
}
