/*
 * Reports app lifecycle, foreground and background changes, and memory pressure to a Sink as an
 * event code, flags and an optional activity class name. install registers one observer on the
 * Application from the main thread. The observer forwards every event to
 * CoherenceBridge.postPlatformEvent under the given handle, then emits an initial snapshot.
 * Foreground state comes from an identity set of started activities plus the inForeground flag.
 * Background is therefore reported only when the last started activity stops outside a
 * configuration change.
 */
package com.unity3d.coherence;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class PlatformEventObserver
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    interface Sink {
        void post(int type, int flags, String data);
    }

    private final Sink sink;
    /**
     * Keyed by reference identity, so an Activity's equals or hashCode overrides cannot merge or
     * lose entries.
     */
    private final Set<Object> startedActivities =
            Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * Guards against repeated foreground (2) or background (3) events. It is set by the snapshot
     * or the first start, and cleared only when the last started activity stops.
     */
    private boolean inForeground;

    PlatformEventObserver(Sink sink) {
        this.sink = sink;
    }

    /**
     * Any RuntimeException during setup, including a failed cast to Application, is swallowed, so
     * a failed install simply leaves no observer registered.
     */
    static void install(Context context, final long handle) {
        try {
            final Application app = (Application) context.getApplicationContext();
            final Runnable r =
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PlatformEventObserver observer =
                                        new PlatformEventObserver(
                                                new Sink() {
                                                    @Override
                                                    public void post(
                                                            int type, int flags, String data) {
                                                        CoherenceBridge.postPlatformEvent(
                                                                handle, type, flags, data);
                                                    }
                                                });
                                app.registerActivityLifecycleCallbacks(observer);
                                app.registerComponentCallbacks(observer);
                                // The snapshot comes after registration, so lifecycle events that
                                // arrive later are already observed.
                                observer.emitSnapshot(isProcessInForeground(app));
                            } catch (RuntimeException ignored) {
                            }
                        }
                    };
            // Registration runs on the main thread: inline if the caller is already there,
            // otherwise posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                new Handler(Looper.getMainLooper()).post(r);
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Event codes: 1 alive, 2 foreground, 3 background, 7 low memory, 16..21 activity lifecycle.
    void emitSnapshot(boolean foreground) {
        // Flag 1 marks snapshot events. Live foreground and background events from the callbacks
        // use flag 0.
        sink.post(1, 1, null);
        if (foreground) {
            inForeground = true;
            sink.post(2, 1, null);
        }
    }

    private static boolean isProcessInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        post(16, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        post(17, activity);
        startedActivities.add(activity);
        // If the snapshot already reported foreground, the first start adds no second foreground
        // event.
        if (!inForeground) {
            inForeground = true;
            sink.post(2, 0, null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        post(18, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        post(19, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        post(20, activity);
        startedActivities.remove(activity);
        // Example: on rotation, A stops with isChangingConfigurations true, so no background event
        // is sent. The recreated activity then starts with inForeground still true, so no
        // foreground event is sent either.
        if (!startedActivities.isEmpty()) return;
        if (activity.isChangingConfigurations()) return;
        if (inForeground) {
            inForeground = false;
            sink.post(3, 0, null);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        post(21, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onTrimMemory(int level) {
        // Using the platform trim levels, 15 (RUNNING_CRITICAL) and 80 (COMPLETE) or higher raise
        // event 7. Levels 5, 10, 20, 40 and 60 do not.
        if ((level >= TRIM_MEMORY_RUNNING_CRITICAL && level < TRIM_MEMORY_UI_HIDDEN)
                || level >= TRIM_MEMORY_COMPLETE) {
            sink.post(7, 0, null);
        }
    }

    @Override
    public void onLowMemory() {
        sink.post(7, 0, null);
    }

    // Flags: 8 when changing configurations, 16 when finishing.
    private void post(int type, Activity activity) {
        // Example: an activity finishing without a configuration change gets 16. One that is both
        // changing configuration and finishing gets 8 | 16 = 24.
        int flags =
                (activity.isChangingConfigurations()
                                ? 8
                                : 0)
                        | (activity.isFinishing() ? 16 : 0);
        sink.post(type, flags, activity.getClass().getName());
    }
}
