package com.privonor.android.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privonor.android.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Tests against the backend stand-in: it runs for each test with project 42's catalogue (sword,
 * starter_pack with a sword and 100 gold, gold) and the code points at it. Paying an order is
 * test code: {@link #pay}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithBackend {
    static final int PROJECT = 42;
    BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStandIn.start();
        System.setProperty(Server.BASE_URL_PROPERTY, backend.getUrl());
        backend.addItem(PROJECT, "{\"sku\":\"sword\",\"name\":\"Sword\",\"type\":\"virtual_good\","
                + "\"price\":{\"amount\":\"1.99\",\"currency\":\"USD\"}}");
        backend.addItem(PROJECT, "{\"sku\":\"starter_pack\",\"name\":\"Starter pack\",\"type\":\"bundle\","
                + "\"price\":{\"amount\":\"4.99\",\"currency\":\"USD\"},\"content\":["
                + "{\"sku\":\"sword\",\"type\":\"virtual_good\",\"quantity\":1},"
                + "{\"sku\":\"gold\",\"type\":\"virtual_currency\",\"quantity\":100}]}");
        backend.addItem(PROJECT, "{\"sku\":\"gold\",\"name\":\"Gold\",\"type\":\"virtual_currency\"}");
    }

    @After
    public void stopBackend() {
        backend.close();
        System.clearProperty(Server.BASE_URL_PROPERTY);
    }

    /** Sets the order paid, as only a test may. */
    static void pay(BackendStandIn.Order order) {
        order.paid = true;
    }

    AuthToken tokenFor(String user) {
        return AuthToken.of(TokenValue.of(backend.mintToken(user, PROJECT)).getRightOrThrow());
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the future gives, running the main looper until it has it. */
    static <T> T result(CompletableFuture<T> future) throws InterruptedException {
        await(future::isDone);
        return future.getNow(null);
    }

    /**
     * The user at the page the proxy activity opens for the activity: closeWith gives the page's
     * answer for its URL, or null to leave the page without one.
     */
    static void atPage(Activity activity, Function<String, Intent> closeWith) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<ProxyActivity> proxy =
                Robolectric.buildActivity(ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult page = shadowOf(proxy.get()).getNextStartedActivityForResult();
        shadowOf(proxy.get()).getNextStartedActivity(); // the page's launch, so it is not taken for the next proxy
        Intent answer = closeWith.apply(page.intent.getData().toString());
        proxy.pause();
        shadowOf(proxy.get()).receiveResult(page.intent,
                answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        proxy.resume().pause().stop().destroy();
    }
}
