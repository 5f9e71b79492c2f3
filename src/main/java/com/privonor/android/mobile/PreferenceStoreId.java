package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The preference stores of the SDK, each with its file name and whether it asks for secure backing.
 */
enum PreferenceStoreId {
    EVENTS_CONSUME_TALLY("privonor_events_consume_tally", false);

    @NonNull
    private final String name;
    private final boolean secure;

    PreferenceStoreId(@NonNull String name, boolean secure) {
        this.name = name;
        this.secure = secure;
    }

    @NonNull
    String getName() {
        return name;
    }

    boolean isSecure() {
        return secure;
    }
}
