/*
 * Limits how an event query repeats: a period between ticks, a maximum tick count and a timeout in
 * milliseconds, where zero or less means no limit on that axis. Each factory checks the limit it
 * sets, except create, which accepts any values. The with methods return new profiles and leave
 * this one unchanged. isInfinite is true only when neither limit applies.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

public final class EventQueryProfile {
    @NonNull
    private final EventQueryPeriod period;
    private final long maxTickCount;
    private final long timeoutMillis;

    @NonNull
    public EventQueryPeriod getPeriod() {
        return period;
    }

    public long getMaxTickCount() {
        return maxTickCount;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Keeps the period and timeout; the parameter shadows the field, so the new count is the one
     * stored.
     */
    @NonNull
    public EventQueryProfile withMaxTickCount(final long maxTickCount) {
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    @NonNull
    public EventQueryProfile withTimeoutMillis(final long timeoutMillis) {
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    /**
     * For example, createInfinite sets -1 and -1, so this is true; createN(p, 3) has a count of 3,
     * so this is false.
     */
    public boolean isInfinite() {
        return maxTickCount <= 0 && timeoutMillis <= 0;
    }

    /**
     * No check is made, so this always returns a right; pass zero or less to leave a limit off.
     */
    @NonNull
    public static Either<Error, EventQueryProfile> create(@NonNull final EventQueryPeriod period,
                                                          final long maxTickCount,
                                                          final long timeoutMillis) {
        return Either.right(new EventQueryProfile(period, maxTickCount, timeoutMillis));
    }

    @NonNull
    public static EventQueryProfile createInfinite(@NonNull final EventQueryPeriod period) {
        return new EventQueryProfile(period, -1, -1);
    }

    /**
     * The tick count is set to -1, so only the timeout ends the query; createTimed(p, 0) returns a
     * left.
     */
    @NonNull
    public static Either<Error, EventQueryProfile> createTimed(@NonNull final EventQueryPeriod period,
                                                               final long timeoutMillis) {
        return Either.ofBoolean(
                timeoutMillis > 0,
                () -> Error.of("Timeout must be greater than 0"),
                () -> new EventQueryProfile(period, -1, timeoutMillis)
        );
    }

    /**
     * createN(p, 5) gives a profile limited to 5 ticks with no timeout; a count of 0 or less
     * returns a left.
     */
    @NonNull
    public static Either<Error, EventQueryProfile> createN(@NonNull final EventQueryPeriod period,
                                                           final long maxTickCount) {
        return Either.ofBoolean(
                maxTickCount > 0,
                () -> Error.of("Maximum period count must be greater than 0"),
                () -> new EventQueryProfile(period, maxTickCount, -1)
        );
    }

    /**
     * A single tick at the 1 ms period with no timeout, shared by every caller and built on first
     * use.
     */
    @NonNull
    public static EventQueryProfile once() {
        return OnceProfileHolder.instance;
    }

    private EventQueryProfile(@NonNull final EventQueryPeriod period,
                              final long maxTickCount,
                              final long timeoutMillis) {
        this.period = period;
        this.maxTickCount = maxTickCount;
        this.timeoutMillis = timeoutMillis;
    }

    private static final class OnceProfileHolder {
        private OnceProfileHolder() {}

        @NonNull
        public static final EventQueryProfile instance = new EventQueryProfile(
                EventQueryPeriod.one(),
                1,
                -1
        );
    }
}
