/*
 * Models a retry profile as one of two variants, a uniform interval or an exponential backoff,
 * which outside code creates through static factories because both variant constructors are
 * private. Callers branch on the variant with fold, which picks one of two functions by runtime
 * type. Every numeric setting arrives as a PositiveInteger, and getters unwrap it to int or, for
 * the two optional backoff settings, to a nullable Integer. getDefault hands out one shared
 * uniform profile built on first use.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Function;

public abstract class RetryProfile {
    /**
     * Checks the runtime type: a Uniform goes to onUniform and an ExponentialBackout goes to
     * onExponentialBackout. Any other subclass of this abstract class raises
     * IllegalStateException. The result is whatever the chosen function returns, so it may be
     * null.
     */
    @Nullable
    <T> T fold(
        @NonNull Function<Uniform, T> onUniform,
        @NonNull Function<ExponentialBackout, T> onExponentialBackout
    ) throws IllegalStateException {
        if (this instanceof Uniform) {
            return onUniform.apply((Uniform)this);
        }
        else if (this instanceof ExponentialBackout) {
            return onExponentialBackout.apply((ExponentialBackout)this);
        }
        else {
            throw new IllegalStateException("Unexpected retry profile");
        }
    }

    /**
     * Adds no validation beyond what the argument types enforce.
     */
    @NonNull
    public static Uniform uniform(@NonNull PositiveInteger maxNumAttempts, @NonNull PositiveInteger intervalMillis) {
        return new Uniform(maxNumAttempts, intervalMillis);
    }

    @NonNull
    public static ExponentialBackout exponentialBackout(@NonNull PositiveInteger maxNumAttempts, @NonNull PositiveInteger baseIntervalMillis, @Nullable PositiveInteger maxIntervalMillis, @Nullable PositiveInteger maxRandomExtraDelayMillis) {
        return new ExponentialBackout(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, maxRandomExtraDelayMillis);
    }

    /**
     * These overloads pass null for the trailing optional settings and delegate to the
     * four-argument factory.
     */
    @NonNull
    public static ExponentialBackout exponentialBackout(@NonNull PositiveInteger maxNumAttempts, @NonNull PositiveInteger baseIntervalMillis, @Nullable PositiveInteger maxIntervalMillis) {
        return exponentialBackout(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, null);
    }

    @NonNull
    public static ExponentialBackout exponentialBackout(@NonNull PositiveInteger maxNumAttempts, @NonNull PositiveInteger baseIntervalMillis) {
        return exponentialBackout(maxNumAttempts, baseIntervalMillis, null, null);
    }

    /**
     * Holds two required settings, both exposed as plain ints because neither can be absent.
     */
    public static final class Uniform extends RetryProfile {
        public int getMaxNumAttempts() {
            return this.maxNumAttempts.getValue();
        }

        public int getIntervalMillis() {
            return this.intervalMillis.getValue();
        }

        @Override
        @NonNull
        public String toString() {
            return StringUtils.format("%s(maxNumAttempts=%d intervalMillis=%d)",
                Uniform.class.getSimpleName(),
                this.maxNumAttempts.getValue(),
                this.intervalMillis.getValue());
        }

        private Uniform(@NonNull PositiveInteger maxNumAttempts, @NonNull PositiveInteger intervalMillis) {
            this.maxNumAttempts = maxNumAttempts;
            this.intervalMillis = intervalMillis;
        }

        @NonNull
        private final PositiveInteger maxNumAttempts;
        @NonNull
        private final PositiveInteger intervalMillis;
    }

    /**
     * Holds two required and two optional settings. The optional pair may be null and is surfaced
     * as a nullable Integer.
     */
    public static final class ExponentialBackout extends RetryProfile {
        public int getMaxNumAttempts() {
            return this.maxNumAttempts.getValue();
        }

        public int getBaseIntervalMillis() {
            return this.baseIntervalMillis.getValue();
        }

        @Nullable
        public Integer getMaxIntervalMillis() {
            // Returns a boxed Integer so that an unset limit comes back as null rather than a
            // sentinel int.
            if (this.maxIntervalMillis != null) {
                return this.maxIntervalMillis.getValue();
            }
            else {
                return null;
            }
        }

        @Nullable
        public Integer getMaxRandomExtraDelayMillis() {
            if (this.maxRandomExtraDelayMillis != null) {
                return this.maxRandomExtraDelayMillis.getValue();
            }
            else {
                return null;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return StringUtils.format("%s(maxNumAttempts=%d baseIntervalMillis=%d maxIntervalMillis=%s maxRandomExtraDelayMillis=%s)",
                ExponentialBackout.class.getSimpleName(),
                this.maxNumAttempts.getValue(),
                this.baseIntervalMillis.getValue(),
                this.maxIntervalMillis != null ? this.maxIntervalMillis.getValue() : "<none>",
                this.maxRandomExtraDelayMillis != null ? this.maxRandomExtraDelayMillis.getValue() : "<none>");
        }

        private ExponentialBackout(@NonNull PositiveInteger maxNumAttempts, @NonNull PositiveInteger baseIntervalMillis, @Nullable PositiveInteger maxIntervalMillis, @Nullable PositiveInteger maxRandomExtraDelayMillis) {
            this.maxNumAttempts = maxNumAttempts;
            this.baseIntervalMillis = baseIntervalMillis;
            this.maxIntervalMillis = maxIntervalMillis;
            this.maxRandomExtraDelayMillis = maxRandomExtraDelayMillis;
        }

        @NonNull
        private final PositiveInteger maxNumAttempts;
        @NonNull
        private final PositiveInteger baseIntervalMillis;
        @Nullable
        private final PositiveInteger maxIntervalMillis;
        @Nullable
        private final PositiveInteger maxRandomExtraDelayMillis;
    }

    @NonNull
    public static RetryProfile getDefault() {
        return DefaultInstanceHolder.INSTANCE;
    }

    /**
     * A holder class keeps the default from being built until getDefault first reads INSTANCE, and
     * class initialization runs that construction once. The inputs are the constants 12 and 750,
     * giving maxNumAttempts 12 and intervalMillis 750.
     */
    private static final class DefaultInstanceHolder {
        @NonNull
        public static final RetryProfile INSTANCE = RetryProfile.uniform(
            PositiveInteger.create(12).getRightOrThrow(),
            PositiveInteger.create(750).getRightOrThrow()
        );
    }
}
