/*
 * Replacement of the maker's payments library (not served anywhere): where the SDK and engine
 * names for the payment analytics are set. It keeps them; no analytics are sent (not rebuilt).
 */
package com.privonor.android.payments.util;

import androidx.annotation.NonNull;

public final class AnalyticsUtils {
    private static volatile String sdk = "";
    private static volatile String sdkVersion = "";
    private static volatile String gameEngine = "";
    private static volatile String gameEngineVersion = "";

    private AnalyticsUtils() {}

    public static void setSdk(@NonNull String value) {
        sdk = value;
    }

    public static void setSdkVersion(@NonNull String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(@NonNull String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(@NonNull String value) {
        gameEngineVersion = value;
    }
}
