/*
 * Runs one Custom Tab launch at a time. launch reserves a single slot under a lock, binds a Custom
 * Tabs provider asynchronously, then on the main thread opens a trampoline activity and fires the
 * Custom Tab intent from it. Each launch gets an Attempt with three futures: the result (a
 * LaunchSession or an Error), opened (completed by a Shown navigation event) and closed. Bind
 * failures, trampoline failures, launch exceptions and the trampoline closing all end in
 * failAttempt or clearAttempt, which free the slot only while it still holds that attempt. The
 * LaunchSession's close callback completes closed, then finishes the trampoline.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Launches URLs in a Chrome Custom Tab, hosted inside a transparent {@link ProxyActivity}.
 *
 * <p>Launch lifecycle:
 *
 * <pre>
 *   launch(url)                 bind CCT provider + open trampoline
 *       result                  trampoline ready, Custom Tab launched
 *       └─ openedFuture         Custom Tab reports that it is shown
 *       └─ closedFuture         trampoline closes OR session.close()
 * </pre>
 *
 * <p>Only one launch may be in flight at a time; further calls are rejected until it ends.
 */
@AnyThread
final class CustomTabsLauncher extends BrowserLauncher {
    /**
     * Also held while onNavigationEvent and clearAttempt read or complete futures, so the slot and
     * an attempt's closed state are always checked together.
     */
    @NonNull private final Object currentAttemptLock = new Object();
    /**
     * Non-null from the reservation in launch until clearAttempt runs for that same attempt; while
     * it is set, launch returns a Left at once.
     */
    @GuardedBy("currentAttemptLock")
    @Nullable private Attempt currentAttempt;

    @NonNull private final CustomTabsBinding binding;
    @NonNull private final CustomTabsLauncherConfig config;
    /**
     * May be null; it is passed unchanged to the FutureUtils calls that continue the work after
     * binding.
     */
    @Nullable private final ExecutorService executorService;
    /**
     * Built once in the constructor from the configured bind params plus this launcher's own
     * listener, so every bind delivers navigation events to onNavigationEvent.
     */
    @NonNull private final CustomTabsBinding.BindParams effectiveBindParams;

    @AnyThread
    @Override
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull final Activity activity, @NonNull final Uri uri) {
        // The futures are created before the reservation check; on rejection they are dropped and
        // the caller gets a separate, already completed Left.
        final Attempt attempt = new Attempt(FutureUtils.<Either<Error, LaunchSession>>deferred(), FutureUtils.<Unit>deferred(), FutureUtils.<Unit>deferred());

        // Atomically reserve the launch slot so that two concurrent callers cannot both pass the guard.
        synchronized (this.currentAttemptLock) {
            if (this.currentAttempt != null) {
                Logger.warnD("[CustomTabsLauncher] launch() rejected (cause=another launch in flight)");
                return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
            }
            this.currentAttempt = attempt;
        }
        // URL logged by scheme only.
        Logger.debug("[CustomTabsLauncher] launch() reserved (url_scheme=%s)", uri.getScheme());

        // recoverAsLeft turns an exceptionally completed bind future into a Left, so the fold only
        // sees an Error or a BoundProvider; the success branch moves to the main thread because
        // opening the trampoline and launching are main-thread work.
        FutureUtils.voidFold(
            FutureUtils.recoverAsLeft(this.binding.bind(this.effectiveBindParams), e -> Error.of(e, "Custom Tabs binding failed unexpectedly"), this.executorService),
            error -> this.handleBindFailed(attempt, error),
            boundProvider -> MainThreadScheduler.schedule(() -> this.openProxyAndLaunch(activity, uri, boundProvider, attempt)),
            this.executorService
        );
        // Returned before binding finishes; it is completed later by failAttempt,
        // onProxyActivityClosed or launchOnProxy.
        return attempt.resultFuture;
    }

    @AnyThread
    @Override
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(@NonNull final Fragment fragment, @NonNull final Uri uri) {
        final FragmentActivity activity;
        try {
            // requireActivity throws IllegalStateException for a detached fragment; that case
            // returns a completed Left without reserving the slot.
            activity = fragment.requireActivity();
        } catch (final IllegalStateException e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Fragment is not attached to an Activity"));
        }
        return this.launch(activity, uri);
    }

    @NonNull
    public static CustomTabsLauncher create(
        @NonNull final CustomTabsBinding binding,
        @NonNull final CustomTabsLauncherConfig config,
        @Nullable final ExecutorService executorService
    ) {
        return new CustomTabsLauncher(binding, config, executorService);
    }

    private void handleBindFailed(@NonNull final Attempt attempt, @NonNull final Error cause) {
        // NO_PROVIDERS_AVAILABLE is passed through as is; any other cause is wrapped.
        Logger.warnD("[CustomTabsLauncher] Bind failed (cause=%s)", cause);
        // An identity comparison: only the shared NO_PROVIDERS_AVAILABLE instance is passed
        // through, so callers can still compare the result against it.
        final Error failure = (cause == CustomTabsBinding.NO_PROVIDERS_AVAILABLE)
            ? cause
            : Error.of("Failed to bind a Custom Tabs provider (cause=%s)", cause);
        this.failAttempt(attempt, failure);
    }

    @MainThread
    private void openProxyAndLaunch(
        @NonNull final Activity activity,
        @NonNull final Uri uri,
        @NonNull final CustomTabsBinding.BoundProvider boundProvider,
        @NonNull final Attempt attempt
    ) {
        ProxyActivity.open(activity, new ProxyActivity.IListener() {
            @Override
            public void onProxyActivityOpened(@NonNull final Either<Error, Activity> result) {
                // The outer catch also covers exceptions thrown by failAttempt in either branch,
                // so this callback does not throw back into ProxyActivity.
                try {
                    result.voidFold(
                        failure -> {
                            Logger.warnD("[CustomTabsLauncher] Failed to open the trampoline activity (cause=%s)", failure);
                            CustomTabsLauncher.this.failAttempt(attempt, failure);
                        },
                        proxyActivity -> {
                            try {
                                CustomTabsLauncher.this.launchOnProxy(proxyActivity, uri, boundProvider, attempt);
                            } catch (final Exception e) {
                                Logger.warnD(e, "[CustomTabsLauncher] Failed to launch on the trampoline");
                                CustomTabsLauncher.this.failAttempt(attempt, Error.of(e, "Failed to launch the Custom Tab on the trampoline"));
                                // If finishing leads to onProxyActivityClosed, resultFuture is
                                // already done there, so that callback only clears the attempt.
                                proxyActivity.finish();
                            }
                        }
                    );
                } catch (final Exception e) {
                    Logger.warnD(e, "[CustomTabsLauncher] Failed to handle the trampoline opening");
                    CustomTabsLauncher.this.failAttempt(attempt, Error.of(e, "Failed to handle the trampoline opening"));
                }
            }

            @Override
            public void onProxyActivityClosed(@Nullable final ProxyActivity.Result notUsed) {
                // clearAttempt is identity-conditional so an already closed attempt cannot clobber a later launch's slot.
                CustomTabsLauncher.this.clearAttempt(attempt);

                // Reports a failure only if no earlier path completed the result; after a
                // successful launch a close just frees the slot and completes closedFuture.
                if (!attempt.resultFuture.isDone()) {
                    Logger.warnD("[CustomTabsLauncher] Trampoline closed before the Custom Tab launched");
                    FutureUtils.completeAsLeft(attempt.resultFuture, Error.of("Trampoline activity closed before the Custom Tab launched"));
                }
            }
        });
    }

    @MainThread
    final void launchOnProxy(
        @NonNull final Activity proxyActivity,
        @NonNull final Uri uri,
        @NonNull final CustomTabsBinding.BoundProvider boundProvider,
        @NonNull final Attempt attempt
    ) {
        final CustomTabsIntent customTabsIntent = this.buildCustomTabsIntent(boundProvider.getSession());
        // Pins the intent to the bound provider's package, so the tab opens in the same provider
        // the session was bound to.
        customTabsIntent.intent.setPackage(boundProvider.getProvider().toString());
        try {
            launchUrlSafely(customTabsIntent, proxyActivity, uri);
        } catch (final ActivityNotFoundException | SecurityException e) {
            Logger.warnD(e, "[CustomTabsLauncher] Failed to launch the Custom Tab (provider=%s)", boundProvider.getProvider());
            this.failAttempt(attempt, Error.of(e, "Failed to launch the Custom Tab"));
            proxyActivity.finish();
            return;
        }

        // Hand off from the trampoline to the Custom Tab.
        final LaunchSession session = LaunchSession.of(
            attempt.openedFuture,
            attempt.closedFuture,
            () -> this.closeAttempt(attempt, proxyActivity)
        );
        // The slot stays reserved after success, until the trampoline closes or the session is
        // closed.
        FutureUtils.completeAsRight(attempt.resultFuture, session);
    }

    private void closeAttempt(@NonNull final Attempt attempt, @NonNull final Activity proxyActivity) {
        // Returns on repeated close calls and when clearAttempt has already completed
        // closedFuture, so finish is scheduled from here at most once per attempt.
        if (attempt.closedFuture.isDone()) {
            return;
        }
        Logger.debug("[CustomTabsLauncher] Close requested; finishing trampoline");
        // Complete closedFuture before finishing the trampoline activity, so it is done by the time onProxyActivityClosed fires.
        attempt.closedFuture.complete(Unit.getInstance());
        // finish is posted to the main thread because the session's close callback can be invoked
        // from any thread.
        MainThreadScheduler.schedule(proxyActivity::finish);
    }

    /**
     * Clears {@link #currentAttempt} only if it is still the given attempt, and completes the attempt's
     * {@link Attempt#closedFuture} if it is not done yet.
     */
    final void clearAttempt(@NonNull final Attempt attempt) {
        synchronized (this.currentAttemptLock) {
            if (this.currentAttempt == attempt) {
                this.currentAttempt = null;
            }
            // Completing closedFuture under the lock means onNavigationEvent, which checks
            // closedFuture under the same lock, cannot mark an attempt opened after it closed.
            if (!attempt.closedFuture.isDone()) {
                attempt.closedFuture.complete(Unit.getInstance());
            }
        }
    }

    final void failAttempt(@NonNull final Attempt attempt, @NonNull final Error failure) {
        this.clearAttempt(attempt);
        // The slot is freed before the Left is delivered, so a caller reacting to the failure can
        // start a new launch immediately.
        FutureUtils.completeAsLeft(attempt.resultFuture, failure);
    }

    /**
     * Only Shown events matter here; they mark the current attempt, if any, as opened.
     */
    private void onNavigationEvent(@NonNull final CustomTabsNavigationEvent event) {
        if (!(event instanceof CustomTabsNavigationEvent.Shown)) {
            return;
        }

        synchronized (this.currentAttemptLock) {
            final Attempt currentAttempt = this.currentAttempt;
            if (currentAttempt == null) {
                return;
            }
            // Skips a Shown arriving after close or a repeated Shown, so openedFuture never
            // completes after closedFuture.
            if (currentAttempt.closedFuture.isDone() || currentAttempt.openedFuture.isDone()) {
                return;
            }
            currentAttempt.openedFuture.complete(Unit.getInstance());
        }
    }

    @NonNull
    private CustomTabsIntent buildCustomTabsIntent(@NonNull final CustomTabsSession customTabsSession) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabsSession);

        // Color scheme params are set only when at least one color is configured; otherwise the
        // builder's defaults stay untouched.
        if (this.config.getToolbarColor().isPresent() || this.config.getNavigationBarColor().isPresent()) {
            final CustomTabColorSchemeParams.Builder colorSchemeBuilder = new CustomTabColorSchemeParams.Builder();
            this.config.getToolbarColor().ifPresent(colorSchemeBuilder::setToolbarColor);
            this.config.getNavigationBarColor().ifPresent(colorSchemeBuilder::setNavigationBarColor);
            builder.setDefaultColorSchemeParams(colorSchemeBuilder.build());
        }

        // Share state is always set explicitly: OFF unless sharing was enabled in the config.
        builder.setShareState(this.config.isShareEnabled() ? CustomTabsIntent.SHARE_STATE_ON : CustomTabsIntent.SHARE_STATE_OFF);

        return builder.build();
    }

    private CustomTabsLauncher(
        @NonNull final CustomTabsBinding binding,
        @NonNull final CustomTabsLauncherConfig config,
        @Nullable final ExecutorService executorService
    ) {
        this.binding = binding;
        this.config = config;
        this.executorService = executorService;
        // onNavigationEvent uses only currentAttemptLock and currentAttempt, which are initialized
        // before this line runs.
        this.effectiveBindParams = buildEffectiveBindParams(config.getBindParams(), this::onNavigationEvent);
    }

    /**
     * Combines the caller's listeners with launcher's internal navigation handler.
     */
    @NonNull
    private static CustomTabsBinding.BindParams buildEffectiveBindParams(
        @NonNull final CustomTabsBinding.BindParams original,
        @NonNull final CustomTabsBinding.INavigationEventListener navigationEventListener
    ) {
        final CustomTabsBinding.BindParams.Builder builder = CustomTabsBinding.BindParams.newBuilder();
        original.getNavigationEventListeners().forEach(builder::addNavigationEventListener);
        // The internal listener is added after the caller's listeners, which keep their original
        // order; the timeout is copied over unchanged.
        builder.addNavigationEventListener(navigationEventListener);
        builder.setTimeoutMillis(original.getTimeoutMillis());
        return builder.build();
    }

    // Logs the call, then launches the URL unless it is null.
    public static void launchUrlSafely(CustomTabsIntent intent,
            Context context, Uri uri) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        // A null uri returns without launching and without throwing.
        if (uri == null) {
            return;
        }
        intent.launchUrl(context, uri);
    }

    /**
     * Per-launch state. A new instance is created for each {@link #launch}; observers capture only their own attempt's references,
     * and lifecycle hooks identity-guard against {@link #currentAttempt}.
     */
    static final class Attempt {
        /**
         * Completed once per attempt, with either a LaunchSession or an Error.
         */
        @NonNull final CompletableFuture<Either<Error, LaunchSession>> resultFuture;
        @NonNull final CompletableFuture<Unit> openedFuture;
        @NonNull final CompletableFuture<Unit> closedFuture;

        Attempt(
            @NonNull final CompletableFuture<Either<Error, LaunchSession>> resultFuture,
            @NonNull final CompletableFuture<Unit> openedFuture,
            @NonNull final CompletableFuture<Unit> closedFuture
        ) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }
    }
}
