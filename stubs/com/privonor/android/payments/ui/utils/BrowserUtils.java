/*
 * Replacement of the maker's payments library (not served anywhere), with only the members this
 * project calls: which screen the payment page can open in on this device, judged from the apps
 * that offer the Custom Tabs service, and the browsers it does not use.
 */
package com.privonor.android.payments.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsService;

import com.privonor.android.payments.ui.ActivityType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@AnyThread
public final class BrowserUtils {
    /** Custom Tabs providers the payment page never opens in. */
    @NonNull
    private static final Set<String> EMBEDDED_BLACKLISTED_PROVIDERS =
            Set.of("org.mozilla.focus", "org.mozilla.klar");

    /** Custom Tabs providers the payment page never opens in as a Trusted Web Activity. */
    @NonNull
    private static final Set<String> EMBEDDED_BLACKLISTED_TWA_PROVIDERS =
            Set.of("org.mozilla.firefox", "org.mozilla.firefox_beta");

    @NonNull
    private static volatile Set<String> userBlacklistedProviders = Collections.emptySet();
    @NonNull
    private static volatile Set<String> userBlacklistedTWAProviders = Collections.emptySet();
    private static volatile boolean embeddedProviderBlacklistEnabled = true;
    private static volatile boolean embeddedTWAProviderBlacklistEnabled = true;
    /** Kept for choosing among several providers; the type deduction does not weigh them. */
    @NonNull
    private static volatile Map<String, Integer> userProviderWeights = Collections.emptyMap();
    private static volatile boolean userFallbackToFirstAvailableTWA;

    private BrowserUtils() {}

    public static void setUserBlacklistedProviders(@NonNull Set<String> providers) {
        userBlacklistedProviders = providers;
    }

    public static void setEmbeddedProviderBlacklistEnabled(boolean enabled) {
        embeddedProviderBlacklistEnabled = enabled;
    }

    public static void setUserBlacklistedTWAProviders(@NonNull Set<String> providers) {
        userBlacklistedTWAProviders = providers;
    }

    public static void setEmbeddedTWAProviderBlacklistEnabled(boolean enabled) {
        embeddedTWAProviderBlacklistEnabled = enabled;
    }

    public static void setUserProviderWeights(@NonNull Map<String, Integer> weights) {
        userProviderWeights = weights;
    }

    public static void setUserFallbackToFirstAvailableTWA(boolean fallback) {
        userFallbackToFirstAvailableTWA = fallback;
    }

    @NonNull
    public static Set<String> getEmbeddedBlacklistedProviders() {
        return EMBEDDED_BLACKLISTED_PROVIDERS;
    }

    @NonNull
    public static Set<String> getEmbeddedBlacklistedTWAProviders() {
        return EMBEDDED_BLACKLISTED_TWA_PROVIDERS;
    }

    /**
     * A web view when it is preferred or no usable app offers Custom Tabs; custom tabs when those
     * are preferred or no such app can run a Trusted Web Activity (unless falling back to the first
     * available app is on); otherwise (a TWA or nothing preferred) a Trusted Web Activity. The
     * user's blacklists always apply; the embedded ones while enabled.
     */
    @NonNull
    public static ActivityType deduceActivityType(@NonNull Context context, @Nullable ActivityType preferred) {
        if (preferred == ActivityType.WEB_VIEW) {
            return ActivityType.WEB_VIEW;
        }
        final List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0);
        final List<String> providers = services.stream()
                .map(info -> info.serviceInfo.packageName)
                .filter(name -> !userBlacklistedProviders.contains(name)
                        && !(embeddedProviderBlacklistEnabled && EMBEDDED_BLACKLISTED_PROVIDERS.contains(name)))
                .collect(Collectors.toList());
        if (providers.isEmpty()) {
            return ActivityType.WEB_VIEW;
        }
        final boolean noTwaProvider = providers.stream().allMatch(name -> userBlacklistedTWAProviders.contains(name)
                || (embeddedTWAProviderBlacklistEnabled && EMBEDDED_BLACKLISTED_TWA_PROVIDERS.contains(name)));
        if (preferred == ActivityType.CUSTOM_TABS || (noTwaProvider && !userFallbackToFirstAvailableTWA)) {
            return ActivityType.CUSTOM_TABS;
        }
        return ActivityType.TRUSTED_WEB_ACTIVITY;
    }
}
