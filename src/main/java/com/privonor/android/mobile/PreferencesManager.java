/*
 * Opens the platform SharedPreferences file named after the given store id in private mode and
 * wraps it in a SharedPreferencesStore. Each call to of returns a new manager that holds only the
 * app context, so instances share no state of their own.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

@AnyThread
final class PreferencesManager {
    @NonNull
    public static PreferencesManager of(@NonNull AppContext appContext) {
        return new PreferencesManager(appContext);
    }

    @NonNull
    public PreferenceStore open(@NonNull PreferenceStoreId preferenceStoreId) {
        if (preferenceStoreId.isSecure() && Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                    "[Preferences] Store '%s' requested secure backing; using plain storage (on-device encryption not enabled in this build).",
                    preferenceStoreId.getName()
            );
        }

        // The id's name is the file name, so two ids with the same name share one file.
        SharedPreferences sharedPreferences = appContext.get().getSharedPreferences(
                preferenceStoreId.getName(),
                Context.MODE_PRIVATE
        );
        return new SharedPreferencesStore(sharedPreferences);
    }

    @NonNull
    private final AppContext appContext;

    private PreferencesManager(@NonNull AppContext appContext) {
        this.appContext = appContext;
    }
}
