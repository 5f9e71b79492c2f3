package com.privonor.android.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tells whether the app is in the foreground: some activity of it is started. Until the first
 * activity callback, the process importance decides. Activities are told apart by identity, so the
 * stop of one whose start came before this monitor changes nothing.
 */
@AnyThread
final class FocusMonitor implements Application.ActivityLifecycleCallbacks {
    @NonNull
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    private boolean seenActivity;
    private final boolean foregroundAtStart;

    FocusMonitor(@NonNull Application app) {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        foregroundAtStart = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        app.registerActivityLifecycleCallbacks(this);
    }

    synchronized boolean isInForeground() {
        return seenActivity ? !startedActivities.isEmpty() : foregroundAtStart;
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        seenActivity = true;
        startedActivities.add(activity);
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        seenActivity = true;
        startedActivities.remove(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {}

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}
}
