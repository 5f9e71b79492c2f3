package com.privonor.example;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.privonor.android.backend.BackendStandIn;
import com.privonor.android.mobile.AuthToken;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConfigWithoutIntegration;
import com.privonor.android.mobile.EventQueryPeriod;
import com.privonor.android.mobile.EventQueryProfile;
import com.privonor.android.mobile.LoginInfo;
import com.privonor.android.mobile.LoginPrivonorWidget;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.OAuth2ClientId;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.ProxyActivity;
import com.privonor.android.mobile.TokenValue;

import com.unity3d.coherence.CoherenceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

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

        // The backend stand-in: the project's catalogue and its login, and the setting that points
        // the code at it.
        BackendStandIn backend = BackendStandIn.start();
        System.setProperty("privonor.backend.url", backend.getUrl());
        backend.addItem(42, "{\"sku\":\"sword\",\"name\":\"Sword\",\"type\":\"virtual_good\","
                + "\"price\":{\"amount\":\"1.99\",\"currency\":\"USD\"}}");
        backend.addItem(42, "{\"sku\":\"starter_pack\",\"name\":\"Starter pack\",\"type\":\"bundle\","
                + "\"price\":{\"amount\":\"4.99\",\"currency\":\"USD\"},\"content\":["
                + "{\"sku\":\"sword\",\"type\":\"virtual_good\",\"quantity\":1},"
                + "{\"sku\":\"gold\",\"type\":\"virtual_currency\",\"quantity\":100}]}");
        String loginId = "1b3f6c2e-8d4a-4f0e-9a57-2c1d3e4f5a6b";
        backend.addLogin(loginId, 42);

        System.out.println("== Sign-in with the login widget (user alice)");
        LoginPrivonorWidget.Args args = new LoginPrivonorWidget.Args(
                LoginUuid.parse(loginId).getRightOrThrow(), OAuth2ClientId.parse(7).getRightOrThrow())
                .withOpenMode(LoginPrivonorWidget.OpenMode.Interactive);
        LoginInfo login = screen2.signIn(args, () -> atPage(screen2, page -> {
            // The user signs in as alice; the browser follows the page's redirect back to the app.
            String back = follow(page + "&user=alice");
            ExampleActivity.print("login page redirected to", back.replaceAll("code=.*", "code=..."));
            return new Intent().setData(Uri.parse(back));
        }));
        screen2.refresh(args, login);

        System.out.println("== Billing client (user bob signs in with the app's token)");
        AuthToken token = AuthToken.of(TokenValue.of(backend.mintToken("bob", 42)).getRightOrThrow());
        Config config = Config.newBuilder()
                .setCommon(ConfigWithoutIntegration.Common.newBuilder().setSandboxEnabled(true).build())
                .setIntegration(new Config.Integration.Privonor(
                        Config.Integration.Privonor.Authentication.forToken(ProjectId.parse(42).getRightOrThrow(), token),
                        Config.Integration.Privonor.Events.newBuilder()
                                .setQueryProfileIfExpectingPurchases(EventQueryProfile.createTimed(
                                        EventQueryPeriod.create(500).getRightOrThrow(), 10_000).getRightOrThrow())
                                .build()))
                .build();
        screen2.connect(config);
        screen2.queryProducts("sword:inapp", "no_such_item:inapp");
        screen2.queryProducts("sword:inapp", "starter_pack:bundle");
        // The user looks at the payment page and cancels; the page redirects back with its status.
        screen2.buy(() -> atPage(screen2, page -> new Intent().setData(Uri.parse(
                Uri.parse(page).getQueryParameter("redirect_uri") + "?status=canceled"))));
        // The app's server made an order, whose payment token the app pays with.
        BackendStandIn.Order order = backend.createOrder("bob", 42, "sword", 1);
        // This time the user leaves the page without an answer.
        screen2.buyWithToken(order.paymentToken, () -> atPage(screen2, page -> null));
        // A token that names the unpaid order: there is no such purchase to consume or validate.
        screen2.purchases(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sku\":\"sword\",\"originalOrderId\":" + order.id + ",\"invoiceId\":" + order.invoiceId + "}")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        screen2.disconnect();
        backend.close();
    }

    /** The user at the page the proxy activity opens: closeWith gives the page's answer, or null to leave it. */
    static void atPage(ExampleActivity screen, Function<String, Intent> closeWith) {
        ActivityController<ProxyActivity> proxy =
                Robolectric.buildActivity(ProxyActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult page = shadowOf(proxy.get()).getNextStartedActivityForResult();
        ExampleActivity.print("page opened", page.intent.getData());
        Intent answer = closeWith.apply(page.intent.getData().toString());
        ExampleActivity.print("page closed with", answer != null ? answer.getData() : "no result");
        proxy.pause();
        shadowOf(proxy.get()).receiveResult(page.intent,
                answer != null ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, answer);
        proxy.resume().pause().stop().destroy();
    }

    /** A browser's request of the URL: the redirect it is answered with. */
    static String follow(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return location;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
