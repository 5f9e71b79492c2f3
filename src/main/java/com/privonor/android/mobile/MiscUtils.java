package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
final class MiscUtils {
    private MiscUtils() {}

    /**
     * For example "[Query]", "Authenticated" and a Connected state give "[Query] Connected state
     * (expected: Authenticated)".
     */
    @NonNull
    static String buildWrongConnectionStateErrorMessage(@NonNull String prefix,
                                                        @NonNull String expectedStateName,
                                                        @NonNull IBillingConnectionState actual) {
        return prefix + " " + actual + " state (expected: " + expectedStateName + ")";
    }
}
