/*
 * Replacement of the maker's payments library (not served anywhere), with only the members this
 * project calls: the holder of a Custom Tabs session that PayStationCache keeps.
 */
package com.privonor.android.payments.ui.utils;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsSession;

public final class CustomTabsHelper {
    private CustomTabsHelper() {}

    /** A session with the device's Custom Tabs provider. */
    public static final class CustomTabsSessionHolder {
        @NonNull
        private final CustomTabsSession session;

        public CustomTabsSessionHolder(@NonNull CustomTabsSession session) {
            this.session = session;
        }

        @NonNull
        public CustomTabsSession getSession() {
            return session;
        }
    }
}
