/*
 * Replacement of the maker's payments library (not served anywhere): the listeners of the payment
 * page's navigation events; each event posted reaches every listener added, in order.
 */
package com.privonor.android.payments.ui.utils;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NavigationEventManager {
    public interface IEventListener {
        void onEvent(@NonNull NavigationEvent event);
    }

    private static final List<IEventListener> LISTENERS = new CopyOnWriteArrayList<>();

    private NavigationEventManager() {}

    public static void addListener(@NonNull IEventListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(@NonNull IEventListener listener) {
        LISTENERS.remove(listener);
    }

    /** Called by the page's browser for each event. */
    public static void post(@NonNull NavigationEvent event) {
        for (IEventListener listener : LISTENERS) listener.onEvent(event);
    }
}
