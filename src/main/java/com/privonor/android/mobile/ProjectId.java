/*
 * Wraps a project ID number, and parse accepts only values above zero: 5 gives a ProjectId, while
 * 0 or -3 gives an Error. The package-private constructor skips that check.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
public final class ProjectId {
    @NonNull
    public static Either<Error, ProjectId> parse(int value) {
        return Either.ofBoolean(value > 0,
                () -> Error.of("Failed to parse project ID."),
                () -> new ProjectId(value));
    }

    public final int value;

    ProjectId(int value) {
        this.value = value;
    }
}
