/*
 * Replacement of the maker's payments library (not served anywhere), with only the members this
 * project calls: it connects once to the device's Custom Tabs provider, if there is one, and keeps
 * the session it gets for the payment page.
 */
package com.privonor.android.payments.caching;

import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.privonor.android.payments.ui.utils.CustomTabsHelper;

@AnyThread
public final class PayStationCache {
    @NonNull
    public static final Companion Companion = new Companion();

    @Nullable
    private volatile CustomTabsHelper.CustomTabsSessionHolder cachedSession;

    /** The session once the provider has connected; null before that, or without a provider. */
    @Nullable
    public CustomTabsHelper.CustomTabsSessionHolder getCachedSession() {
        return cachedSession;
    }

    private PayStationCache() {}

    private void connect(@NonNull Context context) {
        final String provider = CustomTabsClient.getPackageName(context, null);
        if (provider == null) {
            return;
        }
        CustomTabsClient.bindCustomTabsService(context, provider, new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                client.warmup(0L);
                final CustomTabsSession session = client.newSession(null);
                cachedSession = session != null ? new CustomTabsHelper.CustomTabsSessionHolder(session) : null;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cachedSession = null;
            }
        });
    }

    public static final class Companion {
        @Nullable
        private PayStationCache instance;

        private Companion() {}

        /** The one cache; the first call starts its connection with the application context. */
        @NonNull
        public synchronized PayStationCache getInstance(@NonNull Context context) {
            if (instance == null) {
                instance = new PayStationCache();
                instance.connect(context.getApplicationContext());
            }
            return instance;
        }
    }
}
