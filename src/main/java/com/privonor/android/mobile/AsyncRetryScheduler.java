package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs an asynchronous attempt until it succeeds, asks to stop, runs out of attempts or is
 * cancelled. The pauses between attempts come from a RetryProfile.
 */
@AnyThread
final class AsyncRetryScheduler {
    @NonNull
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            new BillingThreadFactory("PrivonorMobileSDK-Retry"));

    private AsyncRetryScheduler() {}

    /**
     * A right stops with that value. Left(forTryAgain) runs the next attempt after the profile's
     * pause; Left(forTerminate) stops at once as Terminated. When the attempts run out the run is
     * Exhausted; a cancel gives Cancelled, and an attempt that throws or fails gives Aborted.
     */
    @NonNull
    static <T> CompletableFuture<Either<Failure, T>> run(
            @NonNull RetryPolicy policy,
            @Nullable Canceller canceller,
            @NonNull Supplier<? extends CompletableFuture<Either<Action, T>>> attempt) {
        final CompletableFuture<Either<Failure, T>> result = new CompletableFuture<>();
        if (canceller != null) {
            canceller.add(() -> result.complete(Either.left(new Cancelled())));
        }
        runAttempt(policy, canceller, attempt, 1, result);
        return result;
    }

    private static <T> void runAttempt(@NonNull RetryPolicy policy, @Nullable Canceller canceller,
                                       @NonNull Supplier<? extends CompletableFuture<Either<Action, T>>> attempt,
                                       int attemptNumber, @NonNull CompletableFuture<Either<Failure, T>> result) {
        if (result.isDone()) return;
        final CompletableFuture<Either<Action, T>> outcome;
        try {
            outcome = attempt.get();
        } catch (Throwable t) {
            result.complete(Either.left(new Aborted(t)));
            return;
        }
        outcome.whenComplete((value, failure) -> {
            if (failure != null) {
                result.complete(Either.left(new Aborted(failure)));
            } else if (value.isRight()) {
                result.complete(Either.right(value.getRight()));
            } else if (value.getLeft().terminateWith != null) {
                result.complete(Either.left(new Terminated(value.getLeft().terminateWith)));
            } else if (attemptNumber >= policy.getMaxNumAttempts()) {
                result.complete(Either.left(new Exhausted(policy.onExhausted)));
            } else if (!result.isDone()) {
                TIMER.schedule(() -> runAttempt(policy, canceller, attempt, attemptNumber + 1, result),
                        policy.getPauseMillis(attemptNumber), TimeUnit.MILLISECONDS);
            }
        });
    }

    /** What an attempt asks for when it has no value: another attempt, or to stop with an error. */
    static final class Action {
        @Nullable
        final Error terminateWith;

        @NonNull
        static Action forTerminate(@NonNull Error error) {
            return new Action(error);
        }

        @NonNull
        static Action forTryAgain() {
            return new Action(null);
        }

        private Action(@Nullable Error terminateWith) {
            this.terminateWith = terminateWith;
        }
    }

    /** Stops a run; safe from any thread. Actions added after the cancel run at once. */
    static final class Canceller {
        @NonNull
        private final List<Runnable> onCancel = new ArrayList<>();
        private boolean cancelled;

        void cancel() {
            final List<Runnable> actions;
            synchronized (this) {
                if (cancelled) return;
                cancelled = true;
                actions = new ArrayList<>(onCancel);
            }
            actions.forEach(Runnable::run);
        }

        void add(@NonNull Runnable action) {
            synchronized (this) {
                if (!cancelled) {
                    onCancel.add(action);
                    return;
                }
            }
            action.run();
        }
    }

    /** Why a run ended without a value. */
    abstract static class Failure {
        @NonNull
        abstract BillingResult toBillingResult();

        abstract <U> U fold(@NonNull Function<Aborted, U> aborted, @NonNull Function<Exhausted, U> exhausted,
                            @NonNull Function<Terminated, U> terminated, @NonNull Function<Cancelled, U> cancelled);
    }

    /** An attempt threw or its future failed. */
    static final class Aborted extends Failure {
        @NonNull
        final Throwable cause;

        Aborted(@NonNull Throwable cause) {
            this.cause = cause;
        }

        @NonNull
        @Override
        BillingResult toBillingResult() {
            return Error.of(cause, "An attempt failed").toBillingResult();
        }

        @Override
        <U> U fold(@NonNull Function<Aborted, U> aborted, @NonNull Function<Exhausted, U> exhausted,
                   @NonNull Function<Terminated, U> terminated, @NonNull Function<Cancelled, U> cancelled) {
            return aborted.apply(this);
        }
    }

    /** Every attempt asked to try again. The result is the policy's onExhausted answer. */
    static final class Exhausted extends Failure {
        @Nullable
        private final Supplier<BillingResult> onExhausted;

        Exhausted(@Nullable Supplier<BillingResult> onExhausted) {
            this.onExhausted = onExhausted;
        }

        @NonNull
        @Override
        BillingResult toBillingResult() {
            return onExhausted != null
                    ? onExhausted.get()
                    : Error.of("Exhausted all attempts").toBillingResult();
        }

        @Override
        <U> U fold(@NonNull Function<Aborted, U> aborted, @NonNull Function<Exhausted, U> exhausted,
                   @NonNull Function<Terminated, U> terminated, @NonNull Function<Cancelled, U> cancelled) {
            return exhausted.apply(this);
        }
    }

    /** An attempt asked to stop. */
    static final class Terminated extends Failure {
        @NonNull
        final Error error;

        Terminated(@NonNull Error error) {
            this.error = error;
        }

        @NonNull
        @Override
        BillingResult toBillingResult() {
            return error.toBillingResult();
        }

        @Override
        <U> U fold(@NonNull Function<Aborted, U> aborted, @NonNull Function<Exhausted, U> exhausted,
                   @NonNull Function<Terminated, U> terminated, @NonNull Function<Cancelled, U> cancelled) {
            return terminated.apply(this);
        }
    }

    /** The canceller was cancelled; the result has code 1. */
    static final class Cancelled extends Failure {
        @NonNull
        @Override
        BillingResult toBillingResult() {
            return Error.of("The operation has been cancelled").toBillingResult(BillingClient.BillingResponseCode.USER_CANCELED);
        }

        @Override
        <U> U fold(@NonNull Function<Aborted, U> aborted, @NonNull Function<Exhausted, U> exhausted,
                   @NonNull Function<Terminated, U> terminated, @NonNull Function<Cancelled, U> cancelled) {
            return cancelled.apply(this);
        }
    }

    /** How many attempts a run makes and the pause before each next one. */
    static final class RetryPolicy {
        @NonNull
        private final RetryProfile profile;
        @Nullable
        final Supplier<BillingResult> onExhausted;

        /**
         * The operation's override when it is set, else the default override, else the fallback.
         */
        @NonNull
        static RetryPolicy fromRetryPolicies(@NonNull RetryPolicies policies,
                                             @NonNull Function<RetryPolicies, RetryProfile> override,
                                             @NonNull Supplier<RetryProfile> fallback) {
            RetryProfile profile = override.apply(policies);
            if (profile == null) profile = policies.getDefaultRetryProfileOverride();
            return fromProfile(profile != null ? profile : fallback.get());
        }

        @NonNull
        static RetryPolicy fromProfile(@NonNull RetryProfile profile) {
            return new RetryPolicy(profile, null);
        }

        @NonNull
        RetryPolicy withOnExhausted(@NonNull Supplier<BillingResult> onExhausted) {
            return new RetryPolicy(profile, onExhausted);
        }

        int getMaxNumAttempts() {
            return profile.<Integer>fold(
                    RetryProfile.Uniform::getMaxNumAttempts,
                    RetryProfile.ExponentialBackout::getMaxNumAttempts);
        }

        /**
         * The pause after the given attempt: the uniform interval, or the base interval doubled
         * per attempt made, capped, plus a random extra up to its maximum.
         */
        long getPauseMillis(int attemptsMade) {
            return profile.<Long>fold(
                    uniform -> (long) uniform.getIntervalMillis(),
                    backoff -> {
                        long pause = backoff.getBaseIntervalMillis() * (1L << Math.min(30, attemptsMade - 1));
                        if (backoff.getMaxIntervalMillis() != null) {
                            pause = Math.min(pause, backoff.getMaxIntervalMillis());
                        }
                        if (backoff.getMaxRandomExtraDelayMillis() != null) {
                            pause += ThreadLocalRandom.current().nextLong(backoff.getMaxRandomExtraDelayMillis() + 1L);
                        }
                        return pause;
                    });
        }

        private RetryPolicy(@NonNull RetryProfile profile, @Nullable Supplier<BillingResult> onExhausted) {
            this.profile = profile;
            this.onExhausted = onExhausted;
        }
    }
}
