/*
 * Stand-in for an instrumentation SDK's log hook (the SDK is not part of this project): the code
 * calls it with a line before some startActivity calls, and it writes that line to the log.
 */
package com.safedk.android.utils;

import android.util.Log;

import androidx.annotation.NonNull;

public final class Logger {
    private Logger() {}

    public static void d(@NonNull String line) {
        Log.d("SafeDK", line);
    }
}
