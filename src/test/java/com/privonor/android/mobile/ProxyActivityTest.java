/*
 * ProxyActivity.open asks the caller to start ProxyActivity and reports through IListener twice:
 * opened, with the instance or an Error, and later closed, with the result or null. Each listener
 * records these calls as strings in one list, so tests compare the whole sequence. startProxy
 * builds the instance the platform would create from the caller's next started intent, and idling
 * the main looper runs the posted launches and timeouts. Requests pending in the shared manager
 * carry over between tests.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each test leaves the shared request manager with no request, as the next test needs. */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
    /**
     * Start of the opened message for a launch whose instance never arrived in time.
     */
    private static final String NO_INSTANCE = "opened The proxy activity start produced no instance";
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private ProxyActivity.IListener listener(String name) {
        return new ProxyActivity.IListener() {
            @Override
            public void onProxyActivityOpened(Either<Error, Activity> either) {
                events.add(name + " opened " + either.fold(e -> e.message, a -> a.getClass().getSimpleName()));
            }

            @Override
            public void onProxyActivityClosed(ProxyActivity.Result result) {
                // A null result is written as "null", otherwise as requestCode:code, so RESULT_OK
                // shows as -1.
                events.add(name + " closed " + (result == null ? "null" : result.getRequestCode() + ":" + result.getCode()));
            }
        };
    }

    /** The instance the platform would create from the caller's next started intent. */
    private ActivityController<ProxyActivity> startProxy() {
        // getNextStartedActivity takes the caller's intents one at a time, so successive calls see
        // successive launches.
        return Robolectric.buildActivity(ProxyActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensThenClosesWithTheDeliveredResult() {
        ProxyActivity.open(caller, listener("a"));
        // Runs the posted launch so the caller has started an intent.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ProxyActivity> proxy = startProxy();
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example.com/"));
        // The proxy starts a page with request code 7 and gets RESULT_OK back; the close reported
        // on destroy carries both.
        proxy.get().startActivityForResult(page, 7);
        shadowOf(proxy.get()).receiveResult(page, Activity.RESULT_OK, null);
        proxy.pause().stop().destroy();
        assertEquals(List.of("a opened ProxyActivity", "a closed 7:-1"), events);
    }

    @Test
    public void aFifthRequestIsRefusedUntilSlotsAreFreed() {
        // Four requests are held; only the fifth is refused at once, with max_count=4.
        for (String name : List.of("a", "b", "c", "d", "e")) {
            ProxyActivity.open(caller, listener(name));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("e opened Cannot hold another proxy activity request, as many are outstanding as can be held (max_count=4)"), events);
        // The four launches lapse one after another, and each failed open frees its slot.
        idleFor(20000);
        ProxyActivity.open(caller, listener("f"));
        idleFor(5000);
        // The refusal, four lapses and f's own lapse give six events.
        assertEquals(6, events.size());
        assertTrue(events.get(5), events.get(5).startsWith("f " + NO_INSTANCE));
    }

    @Test
    public void anUnclaimedLaunchIsFailedAfterFiveSecondsAndTheNextOneLaunches() {
        ProxyActivity.open(caller, listener("a"));
        // Only a's launch happens first; b waits for a slot to resolve.
        ProxyActivity.open(caller, listener("b"));
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps a's intent without creating its instance yet.
        Intent lateLaunch = shadowOf(caller).getNextStartedActivity();
        // At 4999 ms nothing has been reported; one more millisecond reaches five seconds and a
        // fails.
        idleFor(4999);
        assertTrue(events.isEmpty());
        idleFor(1);
        assertTrue(events.get(0), events.get(0).startsWith("a " + NO_INSTANCE));
        // An instance that shows up after the reclaim matches nothing and finishes silently.
        ActivityController<ProxyActivity> late = Robolectric.buildActivity(ProxyActivity.class, lateLaunch).setup();
        assertTrue(late.get().isFinishing());
        // This intent is b's, launched once a was given up.
        ActivityController<ProxyActivity> proxy = startProxy();
        proxy.pause().stop().destroy();
        // b closes with null because its proxy never received a result.
        assertEquals(List.of("b opened ProxyActivity", "b closed null"), events.subList(1, 3));
    }

    @Test
    public void comingBackWithoutAResultClosesWithNull() {
        ProxyActivity.open(caller, listener("a"));
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming again without a result makes the proxy finish itself, so it closes with null.
        ActivityController<ProxyActivity> proxy = startProxy().pause().resume();
        assertTrue(proxy.get().isFinishing());
        proxy.pause().stop().destroy();
        assertEquals(List.of("a opened ProxyActivity", "a closed null"), events);
    }
}
