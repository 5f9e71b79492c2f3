/*
 * Exposes the embedded provider blacklists from BrowserUtils as unmodifiable sets, falling back to
 * an empty set when the lookup fails.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Set;

public final class ProviderUtils {

    @AnyThread
    @NonNull
    public static Set<String> getInternalProviderBlacklist() {
        try {
            // Set.copyOf throws on a null collection or a null element, so those cases also reach
            // the catch and yield an empty set.
            return Set.copyOf(com.privonor.android.payments.ui.utils.BrowserUtils.getEmbeddedBlacklistedProviders());
        } catch (Exception e) {
            Logger.warnD("Failed to get the internal provider blacklist", e);
            return Set.of();
        }
    }

    @AnyThread
    @NonNull
    public static Set<String> getInternalTWAProviderBlacklist() {
        try {
            return Set.copyOf(com.privonor.android.payments.ui.utils.BrowserUtils.getEmbeddedBlacklistedTWAProviders());
        } catch (Exception e) {
            Logger.warnD("Failed to get the internal TWA provider blacklist", e);
            return Set.of();
        }
    }

    private ProviderUtils() {

    }
}
