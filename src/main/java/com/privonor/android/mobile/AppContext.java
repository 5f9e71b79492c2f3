/*
 * Wraps a Context, always storing the result of getApplicationContext rather than the context
 * passed in. The private constructor makes of() the only way to create one.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
final class AppContext {
    @NonNull
    private final Context context;

    @NonNull
    public Context get() {
        return context;
    }

    @NonNull
    public static AppContext of(@NonNull Context context) {
        return new AppContext(context.getApplicationContext());
    }

    private AppContext(@NonNull Context context) {
        this.context = context;
    }
}
