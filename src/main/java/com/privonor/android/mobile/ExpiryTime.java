package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * A point in time, in whole seconds since the UNIX epoch, after which a token is expired.
 */
@AnyThread
public final class ExpiryTime {
    private final long epochSecs;

    public long toEpochSecs() {
        return epochSecs;
    }

    /** The seconds left from the given time; 0 once expired. */
    public long toRemainingSecsFrom(long nowEpochSecs) {
        return Math.max(0, epochSecs - nowEpochSecs);
    }

    /** Expired from the expiry second on. */
    public boolean isExpired() {
        return now().epochSecs >= epochSecs;
    }

    @NonNull
    public static ExpiryTime now() {
        return new ExpiryTime(System.currentTimeMillis() / 1000);
    }

    @NonNull
    public static ExpiryTime ofEpochSecs(long epochSecs) {
        return new ExpiryTime(epochSecs);
    }

    @NonNull
    @Override
    public String toString() {
        return Long.toString(epochSecs);
    }

    private ExpiryTime(long epochSecs) {
        this.epochSecs = epochSecs;
    }
}
