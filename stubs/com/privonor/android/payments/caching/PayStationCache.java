/*
 * Replacement of the maker's payments library (not served anywhere), with only the members this
 * project calls: it connects once to the device's Custom Tabs provider, if there is one, and keeps
 * the session it gets for the payment page, whose navigation events it posts to the
 * NavigationEventManager.
 */
package com.privonor.android.payments.caching;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.privonor.android.payments.ui.utils.CustomTabsHelper;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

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
                // The provider's navigation events reach the payment page's navigation listeners.
                final CustomTabsSession session = client.newSession(new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, @Nullable Bundle extras) {
                        if (navigationEvent == NAVIGATION_FINISHED) NavigationEventManager.post(new NavigationEvent.LoadingFinished());
                        if (navigationEvent == NAVIGATION_FAILED) NavigationEventManager.post(new NavigationEvent.LoadingFailed());
                        if (navigationEvent == NAVIGATION_ABORTED) NavigationEventManager.post(new NavigationEvent.LoadingAborted());
                    }
                });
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
