package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsNavigationEventTest {
    @Test
    public void eachCallbackCodeMapsToItsEventWithTheUrl() {
        Bundle extras = new Bundle();
        extras.putString("android.support.customtabs.extra.URL", "https://pay.example.com/");
        Map<Integer, Class<?>> kinds = Map.of(
                CustomTabsCallback.NAVIGATION_STARTED, CustomTabsNavigationEvent.LoadingStarted.class,
                CustomTabsCallback.NAVIGATION_FINISHED, CustomTabsNavigationEvent.LoadingFinished.class,
                CustomTabsCallback.NAVIGATION_FAILED, CustomTabsNavigationEvent.LoadingFailed.class,
                CustomTabsCallback.NAVIGATION_ABORTED, CustomTabsNavigationEvent.LoadingAborted.class,
                CustomTabsCallback.TAB_SHOWN, CustomTabsNavigationEvent.Shown.class,
                CustomTabsCallback.TAB_HIDDEN, CustomTabsNavigationEvent.Hidden.class);
        kinds.forEach((code, kind) -> {
            CustomTabsNavigationEvent event = CustomTabsNavigationEvent.fromCustomTabsCallbackEvent(code, extras).get();
            assertEquals(kind, event.getClass());
            assertEquals(Optional.of("https://pay.example.com/"), event.getUrl());
        });
        assertEquals(Optional.empty(),
                CustomTabsNavigationEvent.fromCustomTabsCallbackEvent(CustomTabsCallback.TAB_SHOWN, null).get().getUrl());
    }

    @Test
    public void anUnknownCodeGivesNoEvent() {
        assertTrue(CustomTabsNavigationEvent.fromCustomTabsCallbackEvent(99, null).isNone());
    }
}
