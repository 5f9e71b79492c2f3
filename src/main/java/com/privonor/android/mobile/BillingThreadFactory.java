/*
 * Builds daemon threads, each named with the prefix, a hyphen and a number drawn from one counter
 * per factory instance.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread with the prefix and a running number, e.g. PrivonorMobileSDK-1.
 */
final class BillingThreadFactory implements ThreadFactory {
    @NonNull
    private final String namePrefix;
    @NonNull
    private final AtomicInteger count = new AtomicInteger();

    BillingThreadFactory(@NonNull String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @NonNull
    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // incrementAndGet numbers threads atomically, so concurrent calls get distinct numbers,
        // starting at 1.
        final Thread thread = new Thread(runnable, namePrefix + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM alive after every non-daemon thread ends.
        thread.setDaemon(true);
        return thread;
    }
}
