package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * {@link BrowserLauncher} facade targeting the system browser.
 * <p>
 * On a successful {@link #launch(Activity, Uri)}, completes with a {@link LaunchSession}
 * whose futures track:
 * <ul>
 *   <li>{@code opened}: the system browser was successfully started.</li>
 *   <li>{@code closed}: the trampoline activity has closed and the close timer
 *   ({@link SystemBrowserLauncherConfig#getReturnTimeoutMillis()}) expired, or a close
 *   was requested through the session.</li>
 * </ul>
 * <p>
 * Only one {@link #launch(Activity, Uri)} call may be in flight per instance; subsequent
 * calls return an immediately-failed future until the current attempt settles.
 *
 * @see BrowserLauncher
 */
@AnyThread
final class SystemBrowserLauncher extends BrowserLauncher {

  /**
   * State of a single launch attempt.
   * <p>
   * Holds the three resolvers wired into the {@link LaunchSession} returned to the caller:
   * {@link #resultFuture} starts incomplete and is completed from the UI thread once the
   * browser launch has been attempted (either {@code Right(session)} on success or
   * {@code Left(error)} on failure); {@link #openedFuture} is completed (with {@code Unit})
   * after the result when the browser launch succeeds; {@link #closedFuture} is
   * completed by the trampoline activity closing, by the close timer expiring or by a
   * close request on the session.
   */
  static final class Attempt {

    @NonNull
    final CompletableFuture<Either<Error, LaunchSession>> resultFuture;

    @NonNull
    final CompletableFuture<Unit> openedFuture;

    @NonNull
    final CompletableFuture<Unit> closedFuture;

    Attempt(
        @NonNull CompletableFuture<Either<Error, LaunchSession>> resultFuture,
        @NonNull CompletableFuture<Unit> openedFuture,
        @NonNull CompletableFuture<Unit> closedFuture
    ) {
      this.resultFuture = resultFuture;
      this.openedFuture = openedFuture;
      this.closedFuture = closedFuture;
    }
  }

  @NonNull
  private final SystemBrowserLauncherConfig config;

  @Nullable
  private final ExecutorService executorService;

  @NonNull
  private final Object currentAttemptLock = new Object();

  /**
   * Null means no launch is reserved. It is set only in launch() and cleared only by failAttempt
   * or handleProxyClosed, and only while it still holds that same attempt. A stale attempt
   * therefore never frees a newer reservation.
   */
  @GuardedBy("currentAttemptLock")
  @Nullable
  private Attempt currentAttempt;

  /**
   * Launches the system browser from an {@link Activity}.
   *
   * @param activity Caller activity.
   * @param url URL to open.
   * @return A future that completes with a {@link LaunchSession}
   *         on success or an {@link Error} on failure.
   */
  @Override
  @AnyThread
  @NonNull
  public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Activity activity, @NonNull Uri url) {
    // Built before taking the lock to keep the locked section short. It is simply dropped if the
    // reservation is refused.
    final Attempt attempt = new Attempt(
        FutureUtils.deferred(),
        FutureUtils.deferred(),
        FutureUtils.deferred()
    );
    // Check-and-set under one lock, so two concurrent calls can never both reserve. The loser gets
    // a failed future and touches no UI.
    synchronized (currentAttemptLock) {
      if (currentAttempt != null) {
        Logger.warnD("[SystemBrowserLauncher] launch() rejected (cause=another launch in flight)");
        return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
      }
      currentAttempt = attempt;
    }
    Logger.debug("[SystemBrowserLauncher] launch() reserved (url_scheme=%s)", url.getScheme());
    // The trampoline must be opened on the main thread. From here on the reservation is released
    // by failAttempt or handleProxyClosed.
    MainThreadScheduler.schedule(() -> openProxyAndLaunch(activity, url, attempt));
    return attempt.resultFuture;
  }

  /**
   * Launches the system browser from a {@link Fragment}.
   *
   * @param fragment Caller fragment; must be attached to an activity.
   * @param url URL to open.
   * @return A future that completes with a {@link LaunchSession}
   *         on success or an {@link Error} on failure.
   */
  @Override
  @AnyThread
  @NonNull
  public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull Fragment fragment, @NonNull Uri url) {
    final FragmentActivity activity;
    try {
      // requireActivity() throws IllegalStateException when detached. That is turned into a failed
      // future instead of propagating to the caller.
      activity = fragment.requireActivity();
    } catch (IllegalStateException e) {
      return FutureUtils.completedAsLeft(Error.of(e, "Fragment is not attached to an Activity"));
    }
    return launch(activity, url);
  }

  @NonNull
  public static SystemBrowserLauncher create(
          @NonNull SystemBrowserLauncherConfig config,
          @Nullable ExecutorService executorService
  ) {
    return new SystemBrowserLauncher(config, executorService);
  }

  private SystemBrowserLauncher(
          @NonNull SystemBrowserLauncherConfig config,
          @Nullable ExecutorService executorService
  ) {
    this.config = config;
    this.executorService = executorService;
  }

  @MainThread
  private void openProxyAndLaunch(
      @NonNull Activity activity,
      @NonNull Uri url,
      @NonNull Attempt attempt) {
    // The listener captures this attempt, so its callbacks settle only this attempt's futures.
    ProxyActivity.open(activity, new ProxyActivity.IListener() {
      @Override
      public void onProxyActivityOpened(@NonNull Either<Error, Activity> result) {
        // Outer catch so the result future still settles if anything in either branch throws.
        try {
          result.voidFold(
              error -> {
                Logger.warnD("[SystemBrowserLauncher] Failed to open the trampoline activity (cause=%s)", error);
                failAttempt(attempt, error);
              },
              proxyActivity -> {
                // Exceptions from launchOnProxy other than the two it handles itself land here.
                // The trampoline is finished so it does not stay open.
                try {
                  launchOnProxy(proxyActivity, url, attempt);
                } catch (Exception e) {
                  Logger.warnD(e, "[SystemBrowserLauncher] Failed to launch on the trampoline");
                  failAttempt(attempt, Error.of(e, "Failed to launch the browser on the trampoline"));
                  proxyActivity.finish();
                }
              }
          );
        } catch (Exception e) {
          Logger.warnD(e, "[SystemBrowserLauncher] Failed to handle the trampoline opening");
          failAttempt(attempt, Error.of(e, "Failed to handle the trampoline opening"));
        }
      }

      @Override
      public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
        handleProxyClosed(attempt);
      }
    });
  }

  @MainThread
  final void launchOnProxy(
          @NonNull Activity activity,
          @NonNull Uri url,
          @NonNull Attempt attempt
  ) {
    // CATEGORY_BROWSABLE limits resolution to activities that accept links opened from a browser.
    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, url)
        .addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      startActivitySafely(activity, browserIntent);
    } catch (ActivityNotFoundException | SecurityException e) {
      Logger.warnD(e, "[SystemBrowserLauncher] Failed to launch the browser");
      failAttempt(attempt, Error.of(e, "Failed to launch the browser"));
      activity.finish();
      return;
    }
    final LaunchSession session = LaunchSession.of(
        attempt.openedFuture,
        attempt.closedFuture,
        () -> closeAttempt(attempt, activity)
    );
    // The result is completed before opened, so callers receive the session first.
    FutureUtils.completeAsRight(attempt.resultFuture, session);
    // Completing the result may run dependents on this thread that close the session. If closed is
    // already done, opened is left incomplete rather than reported after closing.
    if (Stream.of(attempt.closedFuture, attempt.openedFuture).noneMatch(CompletableFuture::isDone)) {
      attempt.openedFuture.complete(Unit.getInstance());
    }
  }

  /**
   * On a successful launch the reservation is held until the trampoline closes. Further launch()
   * calls are refused until then.
   */
  final void handleProxyClosed(@NonNull Attempt attempt) {
    synchronized (currentAttemptLock) {
      if (currentAttempt == attempt) {
        currentAttempt = null;
      }
    }
    // The result not yet settled means the trampoline closed before the browser started. Result
    // and closed settle at once, and opened stays incomplete.
    if (!attempt.resultFuture.isDone()) {
      Logger.warnD("[SystemBrowserLauncher] Trampoline closed before the browser launched");
      FutureUtils.completeAsLeft(attempt.resultFuture, Error.of("Trampoline activity closed before the browser launched"));
      attempt.closedFuture.complete(Unit.getInstance());
    } else {
      // After a launch, closed is completed by the timer once the configured grace period passes,
      // unless a close request comes first.
      Logger.debug("[SystemBrowserLauncher] Trampoline resumed; arming close timer (timeout_ms=%d)", config.getReturnTimeoutMillis());
      FutureUtils.scheduleTimeout(
          attempt.closedFuture,
          config.getReturnTimeoutMillis(),
          TimeUnit.MILLISECONDS,
          () -> attempt.closedFuture.complete(Unit.getInstance()),
          executorService
      );
    }
  }

  /**
   * Idempotent: once closed is done, further close requests do nothing. finish() is posted to the
   * main thread because a close may be requested from any thread.
   */
  private void closeAttempt(@NonNull Attempt attempt, @NonNull Activity activity) {
    if (!attempt.closedFuture.isDone()) {
      Logger.debug("[SystemBrowserLauncher] Close requested; finishing trampoline");
      attempt.closedFuture.complete(Unit.getInstance());
      MainThreadScheduler.schedule(activity::finish);
    }
  }

  /**
   * Completes the attempt's result future with an error and clears the in-flight reservation.
   * Safe to call from any thread. Does not touch {@link Attempt#openedFuture} or
   * {@link Attempt#closedFuture}; callers that own those resolvers are responsible for them.
   */
  final void failAttempt(@NonNull Attempt attempt, @NonNull Error error) {
    synchronized (currentAttemptLock) {
      if (currentAttempt == attempt) {
        currentAttempt = null;
      }
    }
    FutureUtils.completeAsLeft(attempt.resultFuture, error);
  }

  public static void startActivitySafely(Activity activity, Intent intent) {
    com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }
}
