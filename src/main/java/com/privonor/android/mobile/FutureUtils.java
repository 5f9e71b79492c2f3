/*
 * Adapts CompletableFuture chains to the Either results used across the billing code: it maps,
 * flat-maps and folds either side, turns thrown failures into Left values, and builds
 * already-completed futures. runWithRetry ties these to AsyncRetryScheduler. It turns each
 * attempt's BillingResult failure into a scheduler action, and the scheduler's final failure back
 * into a BillingResult. unwrap is shared by the failure paths, so callers see the original
 * exception rather than the CompletionException wrapper.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Helpers over CompletableFuture, most of them over futures of an Either. The forms that take an
 * Executor run their function on it; the others run it on the completing thread.
 */
@AnyThread
final class FutureUtils {
    private FutureUtils() {}

    /** Runs onValue once the future completes normally; a failed future is ignored. */
    static <T> void ifCompleted(@NonNull CompletableFuture<T> future,
                                @NonNull Consumer<? super T> onValue) {
        future.thenAccept(onValue);
    }

    static <T> void ifCompleted(@NonNull CompletableFuture<T> future,
                                @NonNull Consumer<? super T> onValue,
                                @NonNull Executor executor) {
        // Same as the form above, but onValue runs on the executor; a failed future still skips
        // it.
        future.thenAcceptAsync(onValue, executor);
    }

    /**
     * onFailure receives the failure of the future, and also anything onValue throws.
     */
    static <T> void ifCompleted(@NonNull CompletableFuture<T> future,
                                @NonNull Consumer<? super T> onValue,
                                @NonNull Consumer<? super Throwable> onFailure,
                                @NonNull Executor executor) {
        // whenCompleteAsync runs this on the executor for both outcomes, and failure is non-null
        // only when the future failed.
        future.whenCompleteAsync((value, failure) -> {
            if (failure != null) {
                // A failure from a dependent stage arrives wrapped in CompletionException, so it
                // is unwrapped before it is passed on.
                onFailure.accept(unwrap(failure));
                return;
            }
            // Without this catch, an exception from onValue would only complete the discarded
            // whenCompleteAsync stage and never reach onFailure.
            try {
                onValue.accept(value);
            } catch (Throwable t) {
                onFailure.accept(t);
            }
        }, executor);
    }

    /** A thrown exception becomes a Left result. */
    @NonNull
    static <A, B> CompletableFuture<Either<A, B>> recoverAsLeft(
            @NonNull CompletableFuture<Either<A, B>> future,
            @NonNull Function<? super Throwable, ? extends A> recover) {
        // handle runs for both outcomes. A normal value, Left or Right, is returned untouched, and
        // only a failure goes through recover, so the returned future completes normally unless
        // recover itself throws.
        return future.handle((value, failure) ->
                failure != null ? Either.left(recover.apply(unwrap(failure))) : value);
    }

    @NonNull
    static <A, B> CompletableFuture<Either<A, B>> recoverAsLeft(
            @NonNull CompletableFuture<Either<A, B>> future,
            @NonNull Function<? super Throwable, ? extends A> recover,
            @NonNull Executor executor) {
        // Same as the form above, with recover run on the executor.
        return future.handleAsync((value, failure) ->
                failure != null ? Either.left(recover.apply(unwrap(failure))) : value, executor);
    }

    /** Only acts on a right; a left passes through unchanged. */
    @NonNull
    static <A, B, C> CompletableFuture<Either<A, C>> flatMapRight(
            @NonNull CompletableFuture<Either<A, B>> future,
            @NonNull Function<? super B, ? extends CompletableFuture<Either<A, C>>> mapper,
            @NonNull Executor executor) {
        // A Left is put back into an already-completed future, so its right type can change from B
        // to C without calling mapper; a Right is handed to mapper on the executor.
        return future.thenComposeAsync(either -> either.fold(
                left -> completedAsLeft(left),
                mapper::apply), executor);
    }

    /** Only acts on a left; a right passes through unchanged. */
    @NonNull
    static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(
            @NonNull CompletableFuture<Either<A, B>> future,
            @NonNull Function<? super A, ? extends CompletableFuture<Either<A1, B>>> mapper) {
        // Unlike flatMapRight this takes no executor. mapper runs on the thread that completes the
        // future, or on the caller's thread when the future is already complete.
        return future.thenCompose(either -> either.fold(
                mapper::apply,
                right -> completed(Either.right(right))));
    }

    @NonNull
    static <T, R> CompletableFuture<R> map(@NonNull CompletableFuture<T> future,
                                           @NonNull Function<? super T, ? extends R> mapper) {
        return future.thenApply(mapper);
    }

    @NonNull
    static <T, R> CompletableFuture<R> map(@NonNull CompletableFuture<T> future,
                                           @NonNull Function<? super T, ? extends R> mapper,
                                           @NonNull Executor executor) {
        return future.thenApplyAsync(mapper, executor);
    }

    @NonNull
    static <T, R> CompletableFuture<R> flatMap(
            @NonNull CompletableFuture<T> future,
            @NonNull Function<? super T, ? extends CompletableFuture<R>> mapper,
            @NonNull Executor executor) {
        return future.thenComposeAsync(mapper, executor);
    }

    @NonNull
    static <A, B, C> CompletableFuture<Either<A, C>> mapRight(
            @NonNull CompletableFuture<Either<A, B>> future,
            @NonNull Function<? super B, ? extends C> mapper,
            @NonNull Executor executor) {
        // The Either's own mapRight leaves a Left as it is; this only moves the mapping onto the
        // executor.
        return future.thenApplyAsync(either -> either.mapRight(mapper::apply), executor);
    }

    @NonNull
    static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(
            @NonNull CompletableFuture<Either<A, B>> future,
            @NonNull Function<? super A, ? extends A1> mapper,
            @NonNull Executor executor) {
        return future.thenApplyAsync(either -> either.mapLeft(mapper::apply), executor);
    }

    @NonNull
    static <A, B, A1, B1> CompletableFuture<Either<A1, B1>> mapBoth(
            @NonNull CompletableFuture<Either<A, B>> future,
            @NonNull Function<A, A1> leftMapper,
            @NonNull Function<B, B1> rightMapper,
            @NonNull Executor executor) {
        return future.thenApplyAsync(either -> either.mapBoth(leftMapper, rightMapper), executor);
    }

    @NonNull
    static <A, B, U> CompletableFuture<U> fold(@NonNull CompletableFuture<Either<A, B>> future,
                                               @NonNull Function<? super A, ? extends U> onLeft,
                                               @NonNull Function<? super B, ? extends U> onRight,
                                               @NonNull Executor executor) {
        // Collapses both sides into one value of type U; for example, onLeft = e -> false and
        // onRight = r -> true turn the result into a Boolean future.
        return future.thenApplyAsync(either -> either.<U>fold(onLeft::apply, onRight::apply), executor);
    }

    /** With a null executor the handlers run on the completing thread. */
    static <A, B> void voidFold(@NonNull CompletableFuture<Either<A, B>> future,
                                @NonNull Consumer<? super A> onLeft,
                                @NonNull Consumer<? super B> onRight,
                                @Nullable Executor executor) {
        if (executor == null) {
            // thenAccept without an executor runs the handler in the caller's thread when the
            // future is already done.
            future.thenAccept(either -> either.voidFold(onLeft, onRight));
        } else {
            future.thenAcceptAsync(either -> either.voidFold(onLeft, onRight), executor);
        }
    }

    @NonNull
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(
            @NonNull Supplier<? extends CompletableFuture<Either<BillingResult, T>>> attempt,
            @Nullable AsyncRetryScheduler.RetryPolicy policy,
            @NonNull Executor executor) {
        return runWithRetry(attempt, policy, null, executor);
    }

    /**
     * Calls the supplier again for each attempt. Only a recoverable failure is tried again; any
     * other failure, and the last one when the attempts run out, is the result. With no policy
     * there is one attempt.
     */
    @NonNull
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(
            @NonNull Supplier<? extends CompletableFuture<Either<BillingResult, T>>> attempt,
            @Nullable AsyncRetryScheduler.RetryPolicy policy,
            @Nullable AsyncRetryScheduler.Canceller canceller,
            @NonNull Executor executor) {
        // With no policy there is no scheduler: the first attempt's future is returned as is, and
        // the canceller is not used.
        if (policy == null) {
            return attempt.get();
        }
        // Keeps the BillingResult of the most recent failed attempt, because the scheduler only
        // sees the Action it was mapped to. The final mapping reads it back when the attempts run
        // out or end early. It is an AtomicReference because executor callbacks write and read it.
        final AtomicReference<BillingResult> lastFailure = new AtomicReference<>();
        // Each attempt's Right passes through unchanged, and a Left becomes a scheduler action.
        // Afterwards the scheduler's failure kinds are folded back: aborted and cancelled carry
        // their own BillingResult, while exhausted and terminated report the last attempt's
        // failure. For example, if the second attempt fails with a non-recoverable result, the
        // outcome is that second BillingResult, not the Error built from its message.
        return map(AsyncRetryScheduler.run(policy, canceller, () -> map(attempt.get(), outcome -> outcome.mapLeft(failure -> {
                    lastFailure.set(failure);
                    // A recoverable failure asks the scheduler for another attempt; any other
                    // failure stops it, with the debug message carried as an Error.
                    return failure.isRecoverable()
                            ? AsyncRetryScheduler.Action.forTryAgain()
                            : AsyncRetryScheduler.Action.forTerminate(Error.forMessage(failure.getDebugMessage()));
                }), executor)),
                outcome -> outcome.mapLeft(failure -> failure.<BillingResult>fold(
                        aborted -> aborted.toBillingResult(),
                        exhausted -> lastFailure.get(),
                        terminated -> lastFailure.get(),
                        cancelled -> cancelled.toBillingResult())),
                executor);
    }

    @NonNull
    static <A, B> CompletableFuture<Either<A, B>> completedAsLeft(@NonNull A left) {
        // Lets a Left stand where a future is expected, as flatMapRight does when it skips its
        // mapper.
        return CompletableFuture.completedFuture(Either.left(left));
    }

    @NonNull
    static <T> CompletableFuture<T> completed(T value) {
        return CompletableFuture.completedFuture(value);
    }

    @NonNull
    static CompletableFuture<Boolean> completedAsTrue() {
        return CompletableFuture.completedFuture(true);
    }

    @NonNull
    static CompletableFuture<Boolean> completedAsFalse() {
        return CompletableFuture.completedFuture(false);
    }

    static <A, B> void completeAsLeft(@NonNull CompletableFuture<Either<A, B>> future, @NonNull A left) {
        // complete has no effect if the future is already done, so a later completion can't
        // overwrite an earlier one.
        future.complete(Either.left(left));
    }

    static <A, B> void completeAsRight(@NonNull CompletableFuture<Either<A, B>> future, @NonNull B right) {
        future.complete(Either.right(right));
    }

    /** Completes normally, with a Left error carrying the message. */
    static <T> void completeAsError(@NonNull CompletableFuture<Either<Error, T>> future,
                                    @NonNull String message) {
        completeAsLeft(future, Error.forMessage(message));
    }

    static <T> void completeAsError(@NonNull CompletableFuture<Either<Error, T>> future,
                                    @NonNull String message,
                                    @Nullable Throwable cause) {
        // Like the two-argument form, but the Error also keeps cause, which may be null.
        completeAsLeft(future, Error.forThrowable(message, cause));
    }

    @NonNull
    private static Throwable unwrap(@NonNull Throwable failure) {
        // Unwraps one level only, and only when a cause exists; a wrapper whose cause is null is
        // returned as is.
        return (failure instanceof CompletionException || failure instanceof ExecutionException)
                && failure.getCause() != null ? failure.getCause() : failure;
    }
}
