package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A shared bounded thread pool powering background work across the SDK.
 * <p>
 * Fixed size at {@code availableProcessors()}; threads are named with the
 * {@code PrivonorMobileSDK} prefix.
 */
final class ThreadPool {

  private static final String THREAD_PREFIX = "PrivonorMobileSDK";

  @NonNull
  private final ExecutorService executorService;

  @AnyThread
  @NonNull
  public ExecutorService getExecutorService() {
    return executorService;
  }

  ThreadPool() {
    // Thread count equals the core count, e.g. 8 cores give 8 threads. Extra tasks wait in the
    // executor's unbounded queue. Nothing here shuts the pool down.
    this.executorService = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors(),
        new BillingThreadFactory(THREAD_PREFIX)
    );
  }
}
