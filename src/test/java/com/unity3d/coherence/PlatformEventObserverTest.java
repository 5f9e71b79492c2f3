/*
 * Checks how PlatformEventObserver reports activity lifecycle, foreground and background changes,
 * snapshots and memory pressure as posts of a type, flags and data. Most tests build an observer
 * whose sink records "type/flags" into posted and call its callbacks directly with FakeActivity
 * objects. One test installs an observer on the application and reads the shared
 * CoherenceBridge.POSTED list, where each entry reads id, type, flags and data. Foreground and
 * background follow the started activities, and a stop during a configuration change does not
 * count as leaving.
 */
package com.unity3d.coherence;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentCallbacks2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformEventObserverTest {
    private final List<String> posted = new ArrayList<>();
    /**
     * JUnit builds a new observer and an empty list for each test; the data argument is not
     * recorded.
     */
    private final PlatformEventObserver observer =
            new PlatformEventObserver((type, flags, data) -> posted.add(type + "/" + flags));

    /** An activity whose finishing and configuration-change states the test sets. */
    static class FakeActivity extends Activity {
        /**
         * Only the observer's callbacks read these fields; the activity is never attached through
         * Robolectric.
         */
        boolean changing;
        boolean finishing;

        @Override
        public boolean isChangingConfigurations() {
            return changing;
        }

        @Override
        public boolean isFinishing() {
            return finishing;
        }
    }

    @Before
    public void clearBridge() {
        // POSTED is static, so entries from an earlier test would otherwise remain in it.
        CoherenceBridge.POSTED.clear();
    }

    @Test
    public void installedObserverSendsLifecycleToBridge() throws Exception {
        // 42 is the id that prefixes every bridge entry below.
        PlatformEventObserver.install(RuntimeEnvironment.getApplication(), 42L);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop().destroy();

        // After the two snapshot entries come five naming the activity, then one with null data,
        // then a last one naming it again.
        String name = Activity.class.getName();
        // Robolectric reports the process in the foreground, so the snapshot says so.
        assertEquals(Arrays.asList("42 1 1 null", "42 2 1 null", "42 16 0 " + name,
                "42 17 0 " + name, "42 18 0 " + name, "42 19 0 " + name, "42 20 0 " + name,
                "42 3 0 null", "42 21 0 " + name), CoherenceBridge.POSTED);
    }

    @Test
    public void foregroundAndBackgroundFollowStartedActivities() {
        FakeActivity first = new FakeActivity();
        FakeActivity second = new FakeActivity();
        // The first start adds a 2/0 post after its own 17/0; the second start adds only its own.
        observer.onActivityStarted(first);
        observer.onActivityStarted(second);
        observer.onActivityStopped(first);
        // A rotation of the last activity keeps the process in the foreground.
        second.changing = true;
        // This stop carries flag 8 for the configuration change and adds no 3/0, so the process
        // stays in the foreground for the recreated activity.
        observer.onActivityStopped(second);
        FakeActivity recreated = new FakeActivity();
        // No 2/0 follows this start, since the process never left the foreground.
        observer.onActivityStarted(recreated);
        // The last stop without a configuration change adds 3/0 after its own post.
        observer.onActivityStopped(recreated);
        assertEquals(Arrays.asList("17/0", "2/0", "17/0", "20/0", "20/8", "17/0", "20/0", "3/0"),
                posted);
    }

    @Test
    public void snapshotReportsForegroundOnlyWhenForeground() {
        // Both snapshots post 1/1; only the one passed true adds 2/1.
        observer.emitSnapshot(false);
        observer.emitSnapshot(true);
        // Already in the foreground: a start sends no second foreground event.
        observer.onActivityStarted(new FakeActivity());
        assertEquals(Arrays.asList("1/1", "1/1", "2/1", "17/0"), posted);
    }

    @Test
    public void flagsMarkFinishingAndChangingConfigurations() {
        FakeActivity activity = new FakeActivity();
        activity.finishing = true;
        activity.changing = true;
        // With both states set the flags are 24, and with only finishing set they are 16, so
        // finishing and configuration change are separate bits: 16 and 8.
        observer.onActivityDestroyed(activity);
        activity.changing = false;
        observer.onActivityPaused(activity);
        assertEquals(Arrays.asList("21/24", "19/16"), posted);
    }

    @Test
    public void trimMemoryReportsOnlyCriticalLevels() {
        int[] levels = {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
            ComponentCallbacks2.TRIM_MEMORY_MODERATE,
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE,
        };
        // The L markers show which levels post: of 5, 10, 15, 20, 40, 60 and 80, only 15
        // (RUNNING_CRITICAL) and 80 (COMPLETE) are followed by 7/0.
        for (int level : levels) {
            posted.add("L" + level);
            observer.onTrimMemory(level);
        }
        // onLowMemory posts the same 7/0 as a critical trim level does.
        observer.onLowMemory();
        assertEquals(Arrays.asList("L5", "L10", "L15", "7/0", "L20", "L40", "L60", "L80", "7/0",
                "7/0"), posted);
    }
}
