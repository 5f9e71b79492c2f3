package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/** Tuning parameters for {@link SystemBrowserLauncher}. */
@AnyThread
final class SystemBrowserLauncherConfig {

  /** 5 seconds. */
  private static final long DEFAULT_RETURN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

  /**
   * Shared immutable instance. withReturnTimeoutMillis never changes it and returns a new object
   * instead.
   */
  @NonNull
  private static final SystemBrowserLauncherConfig DEFAULT = new SystemBrowserLauncherConfig(DEFAULT_RETURN_TIMEOUT_MILLIS);

  private final long returnTimeoutMillis;

  /**
   * Grace period between the trampoline activity closing after the browser launch and the
   * launcher treating the session as closed.
   * <p>
   * The default is 5 seconds.
   *
   * @return Configured return timeout in millis.
   */
  public long getReturnTimeoutMillis() {
    return returnTimeoutMillis;
  }

  /**
   * Builder analog of the same property.
   *
   * @see #getReturnTimeoutMillis()
   */
  @NonNull
  public SystemBrowserLauncherConfig withReturnTimeoutMillis(long timeoutMillis) {
    // No validation is done, so a zero or negative timeout is stored as given.
    return new SystemBrowserLauncherConfig(timeoutMillis);
  }

  /**
   * Returns a default configuration instance.
   *
   * @return A default configuration instance.
   */
  @NonNull
  public static SystemBrowserLauncherConfig getDefault() {
    return DEFAULT;
  }

  private SystemBrowserLauncherConfig(long returnTimeoutMillis) {
    this.returnTimeoutMillis = returnTimeoutMillis;
  }
}
