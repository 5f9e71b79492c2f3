/*
 * Wraps a java.util.UUID, so a login id exists only once its text has passed UUID parsing; bad
 * text gives a left Error.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * The id of a login project, a UUID.
 */
@AnyThread
public final class LoginUuid {
    @NonNull
    private final UUID value;

    @NonNull
    public static Either<Error, LoginUuid> parse(@NonNull String value) {
        try {
            return Either.right(new LoginUuid(UUID.fromString(value)));
        } catch (IllegalArgumentException e) {
            return Either.left(Error.of(e, "Not a login UUID: %s", value));
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Gives the UUID's lowercase form, which may differ in case from the parsed text.
        return value.toString();
    }

    private LoginUuid(@NonNull UUID value) {
        this.value = value;
    }
}
