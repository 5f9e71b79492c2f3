package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.function.Consumer;

/**
 * Times from its construction. Each stop hands the label and the time elapsed to a sink and leaves
 * the watch usable, so one watch may be stopped at several points of a flow.
 */
@AnyThread
final class StartStopWatch {
    private volatile long startMillis = SystemClock.elapsedRealtime();

    void stop(@NonNull String label, @NonNull Consumer<String> sink) {
        stop(false, label, sink);
    }

    /**
     * @param restart true times the next stop from now; false keeps timing from the start.
     */
    void stop(boolean restart, @NonNull String label, @NonNull Consumer<String> sink) {
        final long now = SystemClock.elapsedRealtime();
        sink.accept(StringUtils.format("%s (%d ms)", label, now - startMillis));
        if (restart) startMillis = now;
    }
}
