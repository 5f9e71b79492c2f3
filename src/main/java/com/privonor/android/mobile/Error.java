/*
 * Describes a failure as a text message, an optional cause and a recoverability level, and can
 * convert it into a BillingResult. Factories build it from a plain message, a format string with
 * arguments, or a Throwable. withPrefix and withRecoverability return new copies and leave the
 * receiver unchanged. message and throwable are public and mutable, while recoverability changes
 * only through copies.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public final class Error {
    @NonNull
    public String message;

    @Nullable
    public Throwable throwable;

    /**
     * Whether trying again may succeed. ABSOLUTE unless set; toBillingResult carries it over.
     */
    @NonNull
    private Recoverability recoverability = Recoverability.ABSOLUTE;

    @NonNull
    public Recoverability getRecoverability() {
        return recoverability;
    }

    /** Returns a copy with the given recoverability. */
    @NonNull
    public Error withRecoverability(@NonNull final Recoverability recoverability) {
        final Error copy = new Error(message, throwable);
        copy.recoverability = recoverability;
        return copy;
    }

    @NonNull
    public Error withPrefix(@NonNull final String prefix) {
        // The prefix is joined with no separator, so include any spacing or colon in it. The cause
        // and the recoverability are kept.
        return new Error(prefix + message, throwable).withRecoverability(recoverability);
    }

    /**
     * Appends the cause's message in parentheses: message "Load failed" with cause message
     * "timeout" gives "Load failed (timeout)". Without a cause, only the message is returned.
     */
    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s%s",
                message,
                throwable != null ? " (" + throwable.getMessage() + ")" : "");
    }

    /**
     * Uses the ERROR response code, and the result text is toString, so it includes the cause's
     * message.
     */
    @NonNull
    public BillingResult toBillingResult() {
        return toBillingResult(BillingClient.BillingResponseCode.ERROR);
    }

    @NonNull
    public BillingResult toBillingResult(@BillingClient.BillingResponseCode final int responseCode) {
        return BillingResult.create(responseCode, toString(), recoverability);
    }

    @NonNull
    public static Error forMessage(@NonNull final String message) {
        return new Error(message, null);
    }

    @NonNull
    public static Error forThrowable(@NonNull final String message,
                                     @Nullable final Throwable throwable) {
        return new Error(message, throwable);
    }

    /**
     * The formatted text becomes the message and throwable is kept as the cause, so toString shows
     * both.
     */
    @NonNull
    public static Error of(@Nullable final Throwable throwable,
                           @NonNull final String format, final Object... args) {
        return forThrowable(String.format(Locale.getDefault(), format, args), throwable);
    }

    /**
     * Formats through of(String, Object...) and then copies with the given recoverability, so two
     * instances are built.
     */
    @NonNull
    public static Error of(@NonNull final Recoverability recoverability,
                           @NonNull final String format, final Object... args) {
        return of(format, args).withRecoverability(recoverability);
    }

    /**
     * Keeps only throwable.toString() as the message; the throwable itself is not stored, so
     * toString adds no cause in parentheses.
     */
    @NonNull
    public static Error of(@NonNull final Throwable throwable) {
        return forMessage(throwable.toString());
    }

    @NonNull
    public static Error of(@NonNull final String format, final Object... args) {
        return forMessage(String.format(Locale.getDefault(), format, args));
    }

    /**
     * Every call returns the same instance, created on first use by the holder class, so its
     * public fields are shared by all callers.
     */
    public static Error forNotImplemented() {
        return NotImplementedInstanceHolder.instance;
    }

    public Error(@NonNull final String message, @Nullable final Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    private static final class NotImplementedInstanceHolder {
        private NotImplementedInstanceHolder() {}

        @NonNull
        public static final Error instance = forMessage("Not implemented");
    }
}
