package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Whether trying an operation again may succeed.
 */
enum Recoverability {
    RECOVERABLE,
    ABSOLUTE;

    /**
     * I/O failures and timeouts, also wrapped by a future, are recoverable; anything else,
     * including no throwable, is absolute.
     */
    @NonNull
    static Recoverability classifyThrowable(@Nullable Throwable throwable) {
        while ((throwable instanceof CompletionException || throwable instanceof ExecutionException)
                && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable instanceof IOException || throwable instanceof TimeoutException
                ? RECOVERABLE
                : ABSOLUTE;
    }
}
