/*
 * A positive length of time in milliseconds for event queries, compared and hashed by that length
 * alone. create rejects zero and negatives with an Error on the left, and one() returns a shared 1
 * ms period.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class EventQueryPeriod {
    private final long periodMillis;

    public long getPeriodMillis() {
        return periodMillis;
    }

    /**
     * The comparison is strict, so two equal periods return false.
     */
    public boolean greater(@NonNull final EventQueryPeriod rhs) {
        return periodMillis > rhs.periodMillis;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (!(obj instanceof EventQueryPeriod)) {
            return false;
        }
        var other = (EventQueryPeriod)obj;
        return periodMillis == other.periodMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(periodMillis);
    }

    /**
     * For example, create(0) gives a left with the message below, and create(250) gives a right
     * holding 250 ms.
     */
    @NonNull
    public static Either<Error, EventQueryPeriod> create(final long periodMillis) {
        return Either.ofBoolean(
                periodMillis > 0,
                () -> Error.of("Period must be greater than 0"),
                () -> new EventQueryPeriod(periodMillis)
        );
    }

    @NonNull
    public static EventQueryPeriod one() {
        return OnePeriodHolder.instance;
    }

    /**
     * Package-private and unchecked, so code in this package can build periods without the
     * positive check in create.
     */
    EventQueryPeriod(final long periodMillis) {
        this.periodMillis = periodMillis;
    }

    private static final class OnePeriodHolder {
        private OnePeriodHolder() {}

        @NonNull
        public static final EventQueryPeriod instance = new EventQueryPeriod(1);
    }
}
