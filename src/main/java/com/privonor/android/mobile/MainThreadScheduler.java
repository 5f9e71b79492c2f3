package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

/**
 * An object that provides scheduling of {@link Runnable runnables} on the main thread.
 *
 * It is intended to be used as a singleton. All methods may be called from any thread.
 */
final class MainThreadScheduler {
    /**
     * Holds a lazily-created singleton instance.
     */
    static final class InstanceHolder {
        /**
         * Created on the first access of InstanceHolder. JVM class initialization makes that
         * creation thread-safe without locking.
         */
        @NonNull
        public static final MainThreadScheduler instance = new MainThreadScheduler();
    }

    /**
     * Messages from an async handler are not held back by synchronization barriers on the main
     * looper.
     */
    @NonNull
    private final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    private MainThreadScheduler() {}

    /**
     * Schedules a runnable task on the main thread.
     * @param runnable - A runnable task to schedule.
     */
    @AnyThread
    public static void schedule(@NonNull Runnable runnable) {
        // Always posts, even from the main thread. The runnable runs later and never inline.
        InstanceHolder.instance.handler.post(runnable);
    }

    /**
     * Schedules a runnable task on the main thread at a delayed time.
     * @param runnable - A runnable task to schedule.
     * @param delay - The delay in milliseconds before the task runs.
     */
    @AnyThread
    public static void scheduleDelayed(
        @NonNull Runnable runnable,
        long delay
    ) {
        // delay is in milliseconds. A value of 0 or less behaves like schedule.
        InstanceHolder.instance.handler.postDelayed(runnable, delay);
    }
}
