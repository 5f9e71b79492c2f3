/*
 * Immutable pair of nullable identifier strings, set once through a package-private constructor
 * and read back through two getters, so only code in this package can create instances.
 */
package com.privonor.android.mobile;

import androidx.annotation.Nullable;

/** Pair of obfuscated account and profile identifiers. */
public final class AccountIdentifiers {
    @SuppressWarnings("unused")
    @Nullable
    private final String obfuscatedAccountId;

    @SuppressWarnings("unused")
    @Nullable
    private final String obfuscatedProfileId;

    @SuppressWarnings("unused")
    @Nullable
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    @SuppressWarnings("unused")
    @Nullable
    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    /**
     * Either argument may be null and is stored as given, with no checks or defaults.
     */
    AccountIdentifiers(
        @Nullable String obfuscatedAccountId,
        @Nullable String obfuscatedProfileId
    ) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }
}
