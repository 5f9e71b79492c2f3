package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * A key-value store of preferences; a missing key gives none rather than a default.
 */
@AnyThread
interface PreferenceStore {
    @NonNull
    Maybe<String> getString(@NonNull String key);

    @NonNull
    Maybe<Long> getLong(@NonNull String key);

    @NonNull
    Maybe<Boolean> getBoolean(@NonNull String key);

    boolean contains(@NonNull String key);

    @NonNull
    Editor edit();

    /** Collects changes; apply writes them. */
    interface Editor {
        @NonNull
        Editor putString(@NonNull String key, @NonNull String value);

        @NonNull
        Editor putLong(@NonNull String key, long value);

        @NonNull
        Editor putBoolean(@NonNull String key, boolean value);

        @NonNull
        Editor remove(@NonNull String key);

        @NonNull
        Editor clear();

        void apply();
    }
}
