package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Set;

public final class ProviderUtils {

    @AnyThread
    @NonNull
    public static Set<String> getInternalProviderBlacklist() {
        try {
            Set<String> internalProviderBlacklist = com.privonor.android.payments.ui.utils.BrowserUtils.getEmbeddedBlacklistedProviders();
            // Set.copyOf returns an unmodifiable set and throws on a null set or null elements;
            // that and any other failure fall through to an empty set.
            return Set.copyOf(internalProviderBlacklist);
        } catch (Exception e) {
            Logger.warnD("Failed to get the internal provider blacklist", e);
            // An empty set means no provider is blocked.
            return Set.of();
        }
    }

    @AnyThread
    @NonNull
    public static Set<String> getInternalTWAProviderBlacklist() {
        try {
            Set<String> internalTWAProviderBlacklist = com.privonor.android.payments.ui.utils.BrowserUtils.getEmbeddedBlacklistedTWAProviders();
            return Set.copyOf(internalTWAProviderBlacklist);
        } catch (Exception e) {
            Logger.warnD("Failed to get the internal TWA provider blacklist", e);
            return Set.of();
        }
    }

    private ProviderUtils() {

    }
}
