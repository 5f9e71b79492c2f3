package com.privonor.example;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;

import com.unity3d.coherence.CoherenceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * Starts the example app in Robolectric, the Android host here, and plays the parts of the
 * engine and the user: run it with {@code mvn -B -ntp -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== Platform events (handle 7)");
        // The engine installs the observer through its native side; reflection does that here.
        Method install = Class.forName("com.unity3d.coherence.PlatformEventObserver")
                .getDeclaredMethod("install", Context.class, long.class);
        install.setAccessible(true);
        install.invoke(null, app, 7L);
        ActivityController<ExampleActivity> screen =
                Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = screen.get();
        screen.pause().stop().destroy();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        for (String event : CoherenceBridge.POSTED) {
            ExampleActivity.print("posted (handle type flags data)", event);
        }

        System.out.println("== Launch flag masks");
        activity.printMasks(Build.VERSION.SDK_INT);

        System.out.println("== Token values");
        activity.printTokens(System.currentTimeMillis() / 1000);

        System.out.println("== Retry policies");
        activity.printRetryPolicies();

        System.out.println("== Event query periods");
        activity.printEventQuery();

        // The first screen was closed above; these calls come from a live one.
        ExampleActivity screen2 = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        System.out.println("== Web shop");
        screen2.printWebShop();

        System.out.println("== Proxy activity");
        screen2.printProxyActivity();

        System.out.println("== Browser providers and activity choice");
        screen2.printActivityChoice();

        System.out.println("== Google Play");
        activity.printGooglePlay();
    }
}
