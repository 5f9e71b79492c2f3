/*
 * An Activity whose methods each drive one area of the billing, login, web shop and proxy library
 * and print what comes back through print. A Robolectric runner calls them in turn on a live
 * screen. Most library answers arrive through listeners on the main looper, so await and the loops
 * in printGooglePlay keep running that looper until the answer is in. The fields client, products
 * and purchaseUpdates carry state from one call to the next: connect must run before
 * queryProducts, and buy needs an earlier queryProducts that returned at least one product.
 */
package com.privonor.example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import com.privonor.android.mobile.ActivityUtils;
import com.privonor.android.mobile.AuthToken;
import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.BillingFlowParams;
import com.privonor.android.mobile.BillingFlowTokenParams;
import com.privonor.android.mobile.BillingResult;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConsumeParams;
import com.privonor.android.mobile.AcknowledgePurchaseParams;
import com.privonor.android.mobile.GetBillingConfigParams;
import com.privonor.android.mobile.LoginInfo;
import com.privonor.android.mobile.LoginPrivonorWidget;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.OAuth2ClientId;
import com.privonor.android.mobile.ProductDetails;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.QueryProductDetailsParams;
import com.privonor.android.mobile.QueryPurchaseHistoryParams;
import com.privonor.android.mobile.QueryPurchasesParams;
import com.privonor.android.mobile.ValidateParams;
import com.privonor.android.mobile.ConfigWithoutIntegration;
import com.privonor.android.mobile.Either;
import com.privonor.android.mobile.Error;
import com.privonor.android.mobile.EventQueryPeriod;
import com.privonor.android.mobile.EventQueryProfile;
import com.privonor.android.mobile.IntegrationUtils;
import com.privonor.android.mobile.LocaleInfo;
import com.privonor.android.mobile.PositiveInteger;
import com.privonor.android.mobile.ProviderUtils;
import com.privonor.android.mobile.ProxyActivity;
import com.privonor.android.mobile.PurchaseCountry;
import com.privonor.android.mobile.RetryPolicies;
import com.privonor.android.mobile.RetryProfile;
import com.privonor.android.mobile.TokenValue;
import com.privonor.android.mobile.WebShop;
import com.privonor.android.mobile.WebShopParams;
import com.unity3d.ads.core.domain.LaunchFlag;
import com.unity3d.ads.core.domain.OpenUrlWithFlagsKt;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/** The example app's one screen: it calls the library the way an app would and prints the answers. */
public class ExampleActivity extends Activity {

    /**
     * The value goes through string concatenation, so a null value prints as "null" rather than
     * throwing.
     */
    static void print(String label, Object value) {
        System.out.println("  " + label + " -> " + value);
    }

    /** The flag masks for a URL to open, at this device's SDK level. */
    void printMasks(int sdkInt) {
        LaunchFlag newTask = new LaunchFlag(Intent.FLAG_ACTIVITY_NEW_TASK, 1);
        LaunchFlag clearTop = new LaunchFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP, 1);
        LaunchFlag readGrant = new LaunchFlag(Intent.FLAG_GRANT_READ_URI_PERMISSION, 1);
        LaunchFlag future = new LaunchFlag(Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT, 99);
        // Each list pairs FLAG_ACTIVITY_NEW_TASK with one other flag, so the three printed masks
        // differ only in that second flag.
        List<List<LaunchFlag>> lists = Arrays.asList(
                Arrays.asList(newTask, clearTop), Arrays.asList(newTask, readGrant),
                Arrays.asList(newTask, future));
        for (List<LaunchFlag> flags : lists) {
            // maskFor can return null, which is printed as "null"; any other mask is shown in hex,
            // e.g. 0x10000000 for FLAG_ACTIVITY_NEW_TASK alone.
            Integer mask = OpenUrlWithFlagsKt.maskFor(flags, sdkInt);
            print("maskFor " + flags + " at sdk " + sdkInt,
                    mask == null ? "null" : "0x" + Integer.toHexString(mask));
        }
    }

    /** An unsigned JWT for the subject, expiring at the given second. */
    static String jwt(String subject, long expEpochSecs) {
        // JWT segments use URL-safe Base64 without padding. The header says alg none, and the
        // token ends in a dot with an empty signature, so it still has the three dot-separated
        // parts. The subject is inserted without JSON escaping, so it must not contain quotes or
        // backslashes.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + subject + "\",\"exp\":" + expEpochSecs + "}")
                        .getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Token values: the expiry read from the JWT, and whether it has passed. */
    void printTokens(long nowEpochSecs) {
        // One expiry is an hour ahead and one is a minute behind; with now = 1000 these are 4600
        // and 940, so "expired" is printed for a future exp and a past one.
        for (long exp : new long[] {nowEpochSecs + 3600, nowEpochSecs - 60}) {
            Either<?, TokenValue> token = TokenValue.of(jwt("player-1", exp));
            // voidFold runs the first lambda on a Left (the parse error) and the second on a Right
            // (the parsed value).
            token.voidFold(error -> print("TokenValue.of", error), value -> {
                // The expiry is optional: "none" is printed when the token carries no expiry, and
                // "expired" then falls back to false.
                print("expiry of a token with exp=" + exp, value.getExpiryTime().map(Object::toString).orElse("none"));
                print("  expired", value.getExpiryTime().map(t -> t.isExpired()).orElse(false));
            });
        }
        // The Right is read directly here, with no fold; a non-JWT string is printed with whatever
        // expiry the parsed value reports.
        print("TokenValue.of(\"not a jwt\") expiry", TokenValue.of("not a jwt").getRight().getExpiryTime());
        // For the empty string the Left side, the error, is what gets printed.
        print("TokenValue.of(\"\")", TokenValue.of("").getLeft());
    }

    /** A retry profile built and set as an override, and read back. */
    void printRetryPolicies() {
        // The Right sides are read without a check; all four arguments (3, 500, 5 and 200) are
        // positive.
        RetryProfile uniform = RetryProfile.uniform(
                PositiveInteger.create(3).getRight(), PositiveInteger.create(500).getRight());
        RetryProfile backoff = RetryProfile.exponentialBackout(
                PositiveInteger.create(5).getRight(), PositiveInteger.create(200).getRight());
        // Only the create-order and query-products overrides are set on the default policies, so
        // the authenticate override printed below shows the unset state.
        RetryPolicies policies = RetryPolicies.getDefault()
                .withCreateOrderRetryProfileOverride(uniform)
                .withQueryProductsRetryProfileOverride(backoff);
        print("default profile", RetryProfile.getDefault());
        print("create order override", policies.getCreateOrderRetryProfileOverride());
        print("query products override", policies.getQueryProductsRetryProfileOverride());
        print("authenticate override", policies.getAuthenticateRetryProfileOverride());
        // Zero is not positive, so the Left, the error, is printed.
        print("PositiveInteger.create(0)", PositiveInteger.create(0).getLeft());
    }

    /** Event query periods and profiles, valid and not. */
    void printEventQuery() {
        print("EventQueryPeriod.create(2000)", EventQueryPeriod.create(2000).getRight().getPeriodMillis() + " ms");
        // The Left is printed for a zero period.
        print("EventQueryPeriod.create(0)", EventQueryPeriod.create(0).getLeft());
        EventQueryPeriod period = EventQueryPeriod.create(2000).getRight();
        // The period is built again because the one on the line above was only printed, never
        // kept.
        EventQueryProfile timed = EventQueryProfile.createTimed(period, 30000).getRight();
        print("createTimed(2000 ms, 30000 ms) infinite", timed.isInfinite());
        // A count of zero is expected to be refused, so its Left is printed.
        print("createN(2000 ms, 0)", EventQueryProfile.createN(period, 0).getLeft());
        print("createInfinite(2000 ms) infinite", EventQueryProfile.createInfinite(period).isInfinite());
    }

    /** The device's browser app. */
    private static final String BROWSER = "org.example.browser";

    /**
     * fold picks the lambda for whichever side is present, and the side is tagged so a Left and a
     * Right with equal text can still be told apart.
     */
    static String shown(Either<?, ?> either) {
        return either.fold(left -> "Left(" + left + ")", right -> "Right(" + right + ")");
    }

    /**
     * The web shop: the device gets a browser for web pages, then the shop opens for a product with
     * a purchase country, and once with an empty user id.
     */
    void printWebShop() {
        // This registers a browser activity whose filter matches VIEW intents in the DEFAULT and
        // BROWSABLE categories for https URLs, so https pages the shop opens resolve to it in
        // Robolectric's package manager.
        ComponentName page = new ComponentName(BROWSER, BROWSER + ".Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        shadowOf(getPackageManager()).addActivityIfNotPresent(page);
        shadowOf(getPackageManager()).addIntentFilterForActivity(page, view);

        // The builder is kept so that the second launch reuses every field and changes only the
        // user id.
        WebShopParams.Builder params = WebShopParams.newBuilder()
                .setWebshopUrl("https://shop.example.com/buy").setSku("gems_100").setUserId("player-1")
                .setRedirectUrl("https://game.example.com/back")
                .setPurchaseCountry(PurchaseCountry.forCustom(LocaleInfo.of(Locale.GERMANY)));
        WebShop.launchBillingFlow(this, params.build(), result -> print("launchBillingFlow", shown(result)));
        // Work the library posts to the main looper runs only when the looper idles, so the
        // started activity can be read only after this.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also removes the intent from the shadow's queue of started
        // activities.
        Uri started = shadowOf(this).getNextStartedActivity().getData();
        print("started", started);
        for (String name : started.getQueryParameterNames()) {
            print("  " + name, started.getQueryParameter(name));
        }
        // The same builder, now with an empty user id; its result is printed through the same
        // shown format.
        WebShop.launchBillingFlow(this, params.setUserId("").build(),
                result -> print("launchBillingFlow with user id \"\"", shown(result)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what the proxy tells; on opening it starts the page, if given, for result. */
    static ProxyActivity.IListener proxyListener(String name, Intent page) {
        // The returned listener prints both the open and the close events under the given name.
        return new ProxyActivity.IListener() {
            @Override
            public void onProxyActivityOpened(Either<Error, Activity> either) {
                print(name + " opened", either.fold(error -> "Left(" + error + ")",
                        proxy -> "Right(" + proxy.getClass().getSimpleName() + ")"));
                if (page != null) {
                    // The page is started for result from the proxy activity with request code 7,
                    // and that code comes back in the close result.
                    either.getRight().startActivityForResult(page, 7);
                }
            }

            @Override
            public void onProxyActivityClosed(ProxyActivity.Result result) {
                // A null result prints as "null"; otherwise the result's data is expected to carry
                // the "status" extra that the page returned.
                print(name + " closed", result == null ? "null" : "request " + result.getRequestCode()
                        + ", code " + result.getCode() + ", status " + result.getData().getStringExtra("status"));
            }
        };
    }

    /**
     * The proxy activity: one request served and closed by the user with a result, then five
     * requests while nobody serves them.
     */
    void printProxyActivity() {
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example.com/order/1"));
        ProxyActivity.open(this, proxyListener("request 1", page));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric starts no activity by itself: the proxy is created from the intent started here.
        ActivityController<ProxyActivity> proxy =
                Robolectric.buildActivity(ProxyActivity.class, shadowOf(this).getNextStartedActivity()).setup();
        // The page covers the proxy; the user pays and closes it, and the page returns its result.
        proxy.pause();
        // The result is delivered for the same intent the proxy started, with RESULT_OK and status
        // "paid", which the listener then prints on close.
        shadowOf(proxy.get()).receiveResult(page, RESULT_OK, new Intent().putExtra("status", "paid"));
        // The proxy is then taken through the rest of its lifecycle, ending in destroy.
        proxy.resume().pause().stop().destroy();

        // Five requests are queued at once, numbered 2 to 6.
        for (int i = 2; i <= 6; i++) {
            ProxyActivity.open(this, proxyListener("request " + i, null));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No proxy is created for these: each launch lapses after 5 s and the next one goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Those launches queued intents on this screen; clearing them means later reads of started
        // activities, such as the one when the runner opens a page, see only new starts.
        shadowOf(this).clearNextStartedActivities();
    }

    /**
     * The browser blacklists, and the screen each payment setting gets as apps offering Custom Tabs
     * come onto the device; the apps are removed again at the end.
     */
    void printActivityChoice() {
        // The blacklists are copied into TreeSets, so they print in sorted order.
        print("ProviderUtils.getInternalProviderBlacklist", new TreeSet<>(ProviderUtils.getInternalProviderBlacklist()));
        print("ProviderUtils.getInternalTWAProviderBlacklist", new TreeSet<>(ProviderUtils.getInternalTWAProviderBlacklist()));
        // The null entry shows what adjustForOptimalActivity chooses when no payment activity is
        // set.
        List<ConfigWithoutIntegration.Payments.Activity> settings = Arrays.asList(null,
                ConfigWithoutIntegration.Payments.Activity.forSystem(),
                ConfigWithoutIntegration.Payments.Activity.forWebView(),
                ConfigWithoutIntegration.Payments.Activity.forCustomTabs(),
                ConfigWithoutIntegration.Payments.Activity.forTrustedWebActivity());
        String firefox = "org.mozilla.firefox";
        // There are three rounds: no provider, then Firefox added, then BROWSER added. Services
        // are never removed between rounds, so each round also sees the providers of earlier
        // rounds.
        for (String provider : new String[] {null, firefox, BROWSER}) {
            if (provider != null) {
                ComponentName tabs = new ComponentName(provider, provider + ".CustomTabs");
                shadowOf(getPackageManager()).addServiceIfNotPresent(tabs);
                // Custom Tabs support is found through a service filter for the Custom Tabs
                // connection action, which this filter provides.
                shadowOf(getPackageManager()).addIntentFilterForService(tabs,
                        new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
            }
            List<String> chosen = new ArrayList<>();
            for (ConfigWithoutIntegration.Payments.Activity setting : settings) {
                chosen.add(setting + ": " + ActivityUtils.adjustForOptimalActivity(this, setting));
            }
            print("adjustForOptimalActivity, Custom Tabs from " + (provider == null ? "no app" : "+" + provider), chosen);
        }
        // The two packages are deleted by name, so later steps run on a device without these
        // providers.
        shadowOf(getPackageManager()).deletePackage(firefox);
        shadowOf(getPackageManager()).deletePackage(BROWSER);
    }

    /**
     * Google Play: integration support, the installer checks before and after Robolectric's package
     * manager records the Play Store as this app's installer, and the Play country code.
     */
    void printGooglePlay() throws InterruptedException {
        for (int type : new int[] {0, 1}) {
            // The answer comes on another thread.
            CountDownLatch answered = new CountDownLatch(1);
            // The listener counts the latch down from whatever thread delivers the answer.
            IntegrationUtils.isSupportedAsync(this, type, (integrationType, supported) -> {
                print("isSupportedAsync(" + integrationType + ")", supported);
                answered.countDown();
            });
            // The result of await is ignored: if no answer comes within 5 s, the loop moves on and
            // nothing is printed for that type.
            answered.await(5, TimeUnit.SECONDS);
        }

        Function<Either<Error, String>, String> shown =
                either -> either.fold(error -> "Error: " + error, value -> "\"" + value + "\"");
        String store = "com.android.vending";
        // The null round runs the checks before any installer is recorded; the second round
        // installs a package for the Play Store and records it as this app's installer.
        for (String installer : new String[] {null, store}) {
            if (installer != null) {
                // The device: the Play Store is installed and recorded as this app's installer.
                PackageManager pm = getPackageManager();
                PackageInfo storeInfo = new PackageInfo();
                storeInfo.packageName = store;
                shadowOf(pm).installPackage(storeInfo);
                pm.setInstallerPackageName(getPackageName(), store);
            }
            print("installer set: " + installer + ", isGooglePlayStoreInstalled", IntegrationUtils.isGooglePlayStoreInstalled(this));
            print("  isInstalledFromGooglePlayStore", IntegrationUtils.isInstalledFromGooglePlayStore(this));
            print("  isInstallerPackageName(" + store + ")", IntegrationUtils.isInstallerPackageName(this, store));
            print("  getInstallerPackageName", shown.apply(IntegrationUtils.getInstallerPackageName(this)));
        }

        // The answer is posted to the main looper, which this thread runs.
        CountDownLatch country = new CountDownLatch(1);
        IntegrationUtils.queryGooglePlayCountryCodeAsync(this, result -> {
            print("queryGooglePlayCountryCodeAsync", shown.apply(result));
            country.countDown();
        });
        // The loop runs at most 500 rounds of idling plus a 10 ms wait, about 5 s, and stops once
        // the latch reaches zero. The idle is what delivers the posted answer, because this thread
        // runs the main looper.
        for (int i = 0; i < 500 && country.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            country.await(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper, where the library's answers come, until the condition holds (30 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 30);
    }

    static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // The condition is checked before each idle, with 100 tries per second at 10 ms each, so
        // 30 s means up to 3000 tries. On timeout it returns silently, and callers check the
        // outcome themselves.
        for (int i = 0; i < seconds * 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String subjectOf(AuthToken token) {
        // The payload is the second dot-separated part of the JWT; a token with fewer than two
        // parts throws here.
        String payload = token.getValue().toString().split("\\.")[1];
        // The whole decoded payload JSON is returned, not only the sub claim.
        return new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
    }

    /** Signs in with the login widget; the user's part is played by the runner. */
    LoginInfo signIn(LoginPrivonorWidget.Args args, Runnable user) throws InterruptedException {
        // The holder is null until the listener fires, and await polls exactly that.
        AtomicReference<Either<Error, LoginInfo>> outcome = new AtomicReference<>();
        LoginPrivonorWidget.start(this, args, outcome::set);
        // Idling first lets the widget start its activity before the runner plays the user's part
        // against it.
        shadowOf(Looper.getMainLooper()).idle();
        user.run();
        await(() -> outcome.get() != null);
        print("LoginPrivonorWidget.start", outcome.get().fold(e -> "Left(" + e + ")", info -> "token for " + subjectOf(info.getToken())
                + ", expires " + info.getToken().getValue().getExpiryTime().orElse(null)
                + ", refresh token " + (info.getRefreshToken().isPresent() ? "present" : "absent")));
        // A Left here throws, which ends the run instead of passing a missing sign-in on to
        // refresh.
        return outcome.get().getRightOrThrow();
    }

    /** Refreshes the sign-in, and tries once with a sign-in that has no refresh token. */
    LoginInfo refresh(LoginPrivonorWidget.Args args, LoginInfo info) throws InterruptedException {
        AtomicReference<Either<Error, LoginInfo>> outcome = new AtomicReference<>();
        LoginPrivonorWidget.refreshToken(info, this, args, false, outcome::set);
        await(() -> outcome.get() != null);
        // This prints whether the refreshed token's text differs from the old one, together with
        // the decoded payload of the new token.
        print("LoginPrivonorWidget.refreshToken", outcome.get().fold(e -> "Left(" + e + ")", fresh -> "new token: "
                + !fresh.getToken().getValue().toString().equals(info.getToken().getValue().toString())
                + ", for " + subjectOf(fresh.getToken())));
        AtomicReference<Either<Error, LoginInfo>> refused = new AtomicReference<>();
        // The same token is passed with a null refresh token, and the outcome is printed through
        // shown, Left or Right.
        LoginPrivonorWidget.refreshToken(LoginInfo.create(info.getToken(), null), this, args, false, refused::set);
        await(() -> refused.get() != null);
        print("LoginPrivonorWidget.refreshToken without a refresh token", shown(refused.get()));
        // The first refresh is returned; the refused attempt is only printed.
        return outcome.get().getRightOrThrow();
    }

    /** What a listener got: the result's code and message, and the value. */
    static String answer(BillingResult result, Object value) {
        // For example, a result with code 0 and message "ok" and a null value gives: code 0 "ok".
        return "code " + result.getResponseCode() + " \"" + result.getDebugMessage() + "\"" + (value != null ? " " + value : "");
    }

    /** Calls one listener-taking method and prints what its listener gets. */
    static void call(String label, java.util.function.Consumer<java.util.function.BiConsumer<BillingResult, Object>> method)
            throws InterruptedException {
        // The method under test receives a BiConsumer that stores the formatted answer; call then
        // waits up to 10 s and prints "(no answer)" if nothing arrives.
        AtomicReference<String> got = new AtomicReference<>();
        method.accept((result, value) -> got.set(answer(result, value)));
        await(() -> got.get() != null, 10);
        print(label, got.get() != null ? got.get() : "(no answer)");
    }

    /**
     * This stays null until connect runs, and every method below it relies on it.
     */
    BillingClient client;
    /**
     * This holds the last non-null product list; buy purchases its first element.
     */
    List<ProductDetails> products = new ArrayList<>();
    /**
     * This counts calls to the purchases-updated listener, so buy can wait for the next one by
     * comparing against a snapshot.
     */
    int purchaseUpdates;

    /** Connects a client that signs in with the app's token; prints each answer. */
    void connect(Config config) throws InterruptedException {
        client = BillingClient.newBuilder(this).setConfig(config)
                .setListener((result, purchases) -> {
                    purchaseUpdates++;
                    print("onPurchasesUpdated", answer(result, purchases));
                })
                .build();
        // Starting twice shows what a second startConnection answers while the first connection
        // stands.
        call("startConnection", done -> client.startConnection(result -> done.accept(result, null)));
        call("startConnection again", done -> client.startConnection(result -> done.accept(result, null)));
        print("connection state", client.getConnectionState());
        print("isFeatureSupported(fff)", answer(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS), null));
        print("isFeatureSupported(subscriptions)", answer(client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS), null));
        // The token, if any, is shown by its decoded JWT payload.
        call("getAuthenticationToken", done -> client.getAuthenticationToken(
                (result, token) -> done.accept(result, token != null ? "token for " + subjectOf(token) : null)));
        call("getBillingConfigAsync", done -> client.getBillingConfigAsync(
                GetBillingConfigParams.newBuilder().build(), (result, billingConfig) -> done.accept(result, billingConfig)));
    }

    /** Product details; each product is "sku:type". */
    void queryProducts(String... skus) throws InterruptedException {
        List<QueryProductDetailsParams.Product> asked = new ArrayList<>();
        // For "sword:inapp" the product id is sword and the type inapp; an entry without a colon
        // throws ArrayIndexOutOfBoundsException.
        for (String sku : skus) asked.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku.split(":")[0]).setProductType(sku.split(":")[1]).build());
        call("queryProductDetailsAsync " + Arrays.toString(skus), done -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(asked).build(), (result, details) -> {
                    // The list is replaced only when details are non-null, so a failed query
                    // leaves the earlier products in place.
                    if (details != null) products = details;
                    done.accept(result, details);
                }));
    }

    /** Buys the first product queried; the payment page is the runner's to close. */
    void buy(Runnable user) throws InterruptedException {
        try {
            // Building with an empty product list is done on purpose to print the rejection
            // message; if build does not throw, nothing is printed.
            BillingFlowParams.newBuilder().setProductDetailsParamsList(new ArrayList<>()).build();
        } catch (IllegalArgumentException e) {
            print("BillingFlowParams with no product", e.getMessage());
        }
        // products.get(0) throws if no earlier query has stored a product.
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(products.get(0)).build())).build();
        // Older starts are cleared so the wait below reacts only to the start made by this billing
        // flow, which the runner's user step then takes.
        shadowOf(this).clearNextStartedActivities();
        // This snapshot lets the final wait detect the listener call caused by this purchase.
        int updates = purchaseUpdates;
        print("launchBillingFlow " + products.get(0).getProductId(), answer(client.launchBillingFlow(this, params), null));
        // The user step can only run once the library has started its activity.
        await(() -> shadowOf(this).peekNextStartedActivity() != null);
        user.run();
        await(() -> purchaseUpdates > updates);
    }

    /** Pays with a payment token the app's server got; the payment page is the runner's to close. */
    void buyWithToken(String paymentToken, Runnable user) throws InterruptedException {
        // This follows the same wait sequence as buy, but the flow is identified by the server's
        // payment token instead of product details.
        BillingFlowTokenParams params = BillingFlowTokenParams.newBuilder().setPaymentToken(paymentToken).build();
        shadowOf(this).clearNextStartedActivities();
        int updates = purchaseUpdates;
        print("launchBillingFlow with a payment token", answer(client.launchBillingFlow(this, params), null));
        await(() -> shadowOf(this).peekNextStartedActivity() != null);
        user.run();
        await(() -> purchaseUpdates > updates);
    }

    /**
     * The purchases, their history, and consume, acknowledge and validate of a token. Purchase
     * tokens are base64url JSON of the product and its order and invoice ids.
     */
    void purchases(String purchaseToken) throws InterruptedException {
        // done::accept fits listeners that pass a result and a value; acknowledgePurchase gives
        // only a result, so a null value is added for it.
        call("queryPurchasesAsync(inapp)", done -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(), done::accept));
        call("queryPurchaseHistoryAsync", done -> client.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().build(), done::accept));
        call("consumeAsync(" + purchaseToken + ")", done -> client.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), done::accept));
        call("acknowledgePurchase", done -> client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(), result -> done.accept(result, null)));
        call("validateAsync(" + purchaseToken + ")", done -> client.validateAsync(
                ValidateParams.newBuilder().setPurchaseToken(purchaseToken).build(), done::accept));
    }

    /** Ends the connection; later calls answer as a closed client does. */
    void disconnect() throws InterruptedException {
        // Each call after this shows how the client answers once its connection has ended.
        client.endConnection();
        print("endConnection, connection state", client.getConnectionState());
        call("startConnection after endConnection", done -> client.startConnection(result -> done.accept(result, null)));
        // Any non-empty payment token will do here, because the call is made only to see the
        // answer of an ended client.
        print("launchBillingFlow after endConnection", answer(client.launchBillingFlow(this,
                BillingFlowTokenParams.newBuilder().setPaymentToken("any").build()), null));
    }
}
