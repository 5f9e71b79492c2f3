/*
 * Runs BillingClient against the test backend under Robolectric, first through each job (connect,
 * product query, purchase flows, purchase query, consume, validate, auth token) and then through
 * its state and cancellation rules. Each test builds a sandbox client authenticated by a token or
 * by login info, with or without an events feed. The listener records each onPurchasesUpdated call
 * as one line in updates and keeps the last purchase list in delivered. ask turns an asynchronous
 * listener answer into an Answer. userAt answers a flow's payment page for the backend order
 * behind it, then waits for the next update.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.privonor.android.backend.BackendStandIn;
import com.privonor.android.mobile.Config.Integration.Privonor.Authentication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Each job through BillingClient against the backend stand-in, then the rules the jobs rest on. */
public class BillingClientTest extends WithBackend {
    /**
     * Created inside client only after the client exists, so the client sees the app in the
     * foreground.
     */
    private Activity activity;
    /** What onPurchasesUpdated got: "code message [sku x quantity, ...]". */
    private final List<String> updates = new ArrayList<>();
    /**
     * Replaced only when the listener gets a non-null purchase list, so it holds the last list
     * delivered.
     */
    private List<Purchase> delivered;
    /**
     * Set by client; endClient ends it after each test, and tests that never build one leave it
     * null.
     */
    private BillingClient client;

    /**
     * The response code and debug message of a BillingResult, plus the listener's second argument;
     * that argument is null for calls whose callback gives only a result.
     */
    record Answer(int code, String message, Object value) {}

    @After
    public void endClient() {
        // Skipped when the test never built a client.
        if (client != null) client.endConnection();
    }

    /** Purchases come from the events feed, polled every 100 ms while one is expected. */
    private static Config.Integration.Privonor.Events events() {
        return Config.Integration.Privonor.Events.newBuilder().setQueryProfileIfExpectingPurchases(
                EventQueryProfile.createTimed(EventQueryPeriod.create(100).getRightOrThrow(), 10_000).getRightOrThrow())
                .build();
    }

    /** A client of bob's (or the given) token; with null events purchases come from the inventory. */
    private void client(@Nullable Config.Integration.Privonor.Events events, AuthToken token) {
        // Authenticates with the given token for the test project.
        client(events, Authentication.forToken(ProjectId.parse(PROJECT).getRightOrThrow(), token));
    }

    private void client(@Nullable Config.Integration.Privonor.Events events, Authentication authentication) {
        // Sandbox is on for every client here; events null means purchases come from the
        // inventory, not from the feed.
        Config config = Config.newBuilder()
                .setCommon(ConfigWithoutIntegration.Common.newBuilder().setSandboxEnabled(true).build())
                .setIntegration(new Config.Integration.Privonor(authentication, events))
                .build();
        client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setConfig(config)
                .setListener((result, purchases) -> {
                    // Each update is recorded as code, space, debug message, then the purchases if
                    // any. An empty message therefore leaves two spaces, as in "0  [sword x1]".
                    if (purchases != null) delivered = purchases;
                    updates.add(result.getResponseCode() + " " + result.getDebugMessage()
                            + (purchases != null ? " " + describe(purchases) : ""));
                }).build();
        // The app's screen starts once the client exists (as when it is made in onCreate), so the
        // client sees the app in the foreground and polls the events feed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void connected(@Nullable Config.Integration.Privonor.Events events) throws InterruptedException {
        // Builds a client with bob's token and requires its start to answer 0 before the test goes
        // on.
        client(events, tokenFor("bob"));
        assertEquals(0, start().code);
    }

    private Answer start() throws InterruptedException {
        // startConnection's callback has only a result, so ask records null as the value.
        return ask(done -> client.startConnection(result -> done.accept(result, null)));
    }

    /** Makes the call with a listener and runs the main looper until it answers. */
    private static Answer ask(Consumer<BiConsumer<BillingResult, Object>> call) throws InterruptedException {
        // The answer is set from inside the listener and read after await returns, so it is held
        // in an AtomicReference.
        AtomicReference<Answer> got = new AtomicReference<>();
        call.accept((result, value) -> got.set(new Answer(result.getResponseCode(), result.getDebugMessage(), value)));
        await(() -> got.get() != null);
        // If await returns with nothing set, the test fails here with "no answer" rather than with
        // a later NullPointerException.
        assertNotNull("no answer", got.get());
        return got.get();
    }

    private static String describe(List<Purchase> purchases) {
        // Shows only each purchase's first product and its quantity; for example, two purchases
        // give "[sword x2, gold x200]".
        return purchases.stream().map(p -> p.getProducts().get(0) + " x" + p.getQuantity())
                .collect(Collectors.toList()).toString();
    }

    @SuppressWarnings("unchecked")
    private List<ProductDetails> products(String... skuTypes) throws InterruptedException {
        List<QueryProductDetailsParams.Product> asked = new ArrayList<>();
        for (String skuType : skuTypes) {
            asked.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuType.split(":")[0])
                    .setProductType(skuType.split(":")[1]).build());
        }
        Answer answer = ask(done -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(asked).build(), done::accept));
        assertEquals(answer.message, 0, answer.code);
        return (List<ProductDetails>) answer.value;
    }

    private static BillingFlowParams paramsFor(ProductDetails product) {
        return paramsFor(product, null);
    }

    /**
     * The canceller may be null. A single product is bought and no quantity is set.
     */
    private static BillingFlowParams paramsFor(ProductDetails product, @Nullable BillingFlowCanceller canceller) {
        return BillingFlowParams.newBuilder().setCanceller(canceller).setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())).build();
    }

    /** After a flow's launch, the user at its page answers for the page's order; waits for the update. */
    private void userAt(BillingResult launched, Function<BackendStandIn.Order, Intent> user)
            throws InterruptedException {
        // Only a launch that answered 0 has a page to answer.
        assertEquals(0, launched.getResponseCode());
        // The update count is taken before the page is answered, so the wait ends on the update
        // that this answer produces.
        int before = updates.size();
        atPage(activity, url -> user.apply(orderOf(url)));
        await(() -> updates.size() > before);
    }

    private BackendStandIn.Order orderOf(String pageUrl) {
        // Finds the backend order whose payment token appears in the page URL; it throws if no
        // order matches.
        return backend.getOrders().values().stream()
                .filter(order -> pageUrl.contains(order.paymentToken)).findFirst().orElseThrow();
    }

    /** The page's answer after the user paid: the redirect URI with the status and the invoice. */
    private static Intent paidAnswer(BackendStandIn.Order order) {
        pay(order);
        return new Intent().setData(Uri.parse("app://xpayment.test?status=done&invoice_id=" + order.invoiceId));
    }

    /** A purchase token as Purchase.getPurchaseToken makes it, for an order of bob's. */
    private static String tokenOf(BackendStandIn.Order order) {
        // For sku sword, order 3 and invoice 5 this encodes
        // {"sku":"sword","originalOrderId":3,"invoiceId":5} as base64url without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"sku\":\"" + order.sku
                + "\",\"originalOrderId\":" + order.id + ",\"invoiceId\":" + order.invoiceId + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private List<Purchase> purchases() throws InterruptedException {
        // Only inapp purchases are asked for; a nonzero code fails the test with the debug message
        // as its text.
        Answer answer = ask(done -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(), done::accept));
        assertEquals(answer.message, 0, answer.code);
        @SuppressWarnings("unchecked") List<Purchase> purchases = (List<Purchase>) answer.value;
        return purchases;
    }

    // region the jobs

    @Test
    public void connectsOnceAndEndsForGood() throws Exception {
        client(events(), tokenFor("bob"));
        // A new client starts Disconnected and is Authenticated once its start has answered 0.
        assertEquals("Disconnected", client.getConnectionState().toString());
        assertEquals(0, start().code);
        assertEquals("Authenticated", client.getConnectionState().toString());
        assertEquals("a started client answers a second start as connected", 0, start().code);
        // Product details are supported and answer 0, while subscriptions answer -2.
        assertEquals(0, client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode());
        assertEquals(-2, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());

        // After endConnection the state is Closed, and both kinds of launch answer -1 at once
        // without a page.
        client.endConnection();
        assertEquals("Closed", client.getConnectionState().toString());
        assertEquals(-1, client.launchBillingFlow(activity,
                BillingFlowTokenParams.newBuilder().setPaymentToken("any").build()).getResponseCode());
        assertEquals(-1, client.launchBillingFlow(activity,
                paramsFor(BillingFlowParamsTest.product("sword", "virtual_good", "Sword"))).getResponseCode());
    }

    @Test
    public void queriesRegisteredProductsAndRefusesAMissingOne() throws Exception {
        connected(events());
        // Products come back in the order asked, with their name and price. The bundle's details
        // list two contents.
        List<ProductDetails> products = products("sword:inapp", "starter_pack:bundle");
        assertEquals("[ProductDetails(id=sword type=inapp name=Sword price=$1.99), "
                + "ProductDetails(id=starter_pack type=bundle name=Starter pack price=$4.99)]", products.toString());
        assertEquals(2, products.get(1).getBundleDetails().getContents().size());

        // If any product in the list is missing, the whole query answers 4, and the message names
        // the missing sku.
        Answer missing = ask(done -> client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder().setProductId("sword")
                                .setProductType("inapp").build(),
                        QueryProductDetailsParams.Product.newBuilder().setProductId("no_such_item")
                                .setProductType("inapp").build())).build(), done::accept));
        assertEquals(4, missing.code);
        assertEquals("Requested product (sku=no_such_item) not available", missing.message);
    }

    @Test
    public void buyingAProductTheUserLeavesUnpaidIsCancelled() throws Exception {
        connected(events());
        // The launch creates the backend order, and the user leaves the page with a null Intent.
        // The single update has code 1 and names the order id and sku.
        userAt(client.launchBillingFlow(activity, paramsFor(products("sword:inapp").get(0))), order -> null);
        BackendStandIn.Order order = backend.getOrders().values().iterator().next();
        assertEquals("sword", order.sku);
        assertEquals(List.of("1 Payment flow has been canceled (order_id=" + order.id + " sku=sword)"), updates);
    }

    @Test
    public void payingWithATokenTheUserLeavesUnpaidIsCancelled() throws Exception {
        connected(events());
        // The order is created at the backend, and the flow is launched from its payment token;
        // the page must belong to that order. The cancel message names the token instead of the
        // order.
        BackendStandIn.Order order = backend.createOrder("bob", PROJECT, "sword", 1);
        userAt(client.launchBillingFlow(activity, BillingFlowTokenParams.newBuilder()
                .setPaymentToken(order.paymentToken).build()), atPage -> {
            assertEquals(order.id, atPage.id);
            return null;
        });
        assertEquals(List.of("1 Payment flow has been canceled (token=" + order.paymentToken + ")"), updates);
    }

    @Test
    public void queriesPurchasesOfPaidOrdersAndNoHistory() throws Exception {
        connected(events());
        // A paid order for two swords is listed, but the unpaid order for five gold is not.
        // Purchase history answers -2.
        assertEquals(List.of(), purchases());
        pay(backend.createOrder("bob", PROJECT, "sword", 2));
        backend.createOrder("bob", PROJECT, "gold", 5);
        assertEquals("[sword x2]", describe(purchases()));
        assertEquals(-2, ask(done -> client.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().build(), done::accept)).code);
    }

    @Test
    public void aPaidProductIsDeliveredByTheEventsFeedThenConsumed() throws Exception {
        connected(events());
        // The paid page answer makes the events feed deliver one sword, so exactly one update
        // arrives, with code 0 and an empty message.
        userAt(client.launchBillingFlow(activity, paramsFor(products("sword:inapp").get(0))),
                BillingClientTest::paidAnswer);
        assertEquals(List.of("0  [sword x1]"), updates);
        String token = delivered.get(0).getPurchaseToken();

        // Consuming answers 0 with the token as its value, and the purchase then leaves the query.
        // Consuming again answers 6, and acknowledging answers -2.
        Answer consumed = ask(done -> client.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(token).build(), done::accept));
        assertEquals(consumed.message, 0, consumed.code);
        assertEquals(token, consumed.value);
        assertEquals(List.of(), purchases());
        assertEquals(6, ask(done -> client.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(token).build(), done::accept)).code);
        assertEquals(-2, ask(done -> client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                result -> done.accept(result, null))).code);
    }

    @Test
    public void validatesPaidOrdersOnly() throws Exception {
        connected(events());
        // Two orders are made and only one is paid. Validation answers 0 with the paid order's
        // token, but 8 and no token for the unpaid one.
        BackendStandIn.Order paid = backend.createOrder("bob", PROJECT, "sword", 1);
        BackendStandIn.Order unpaid = backend.createOrder("bob", PROJECT, "sword", 1);
        pay(paid);
        Answer valid = ask(done -> client.validateAsync(
                ValidateParams.newBuilder().setPurchaseToken(tokenOf(paid)).build(), done::accept));
        assertEquals(0, valid.code);
        assertEquals(tokenOf(paid), valid.value);
        Answer invalid = ask(done -> client.validateAsync(
                ValidateParams.newBuilder().setPurchaseToken(tokenOf(unpaid)).build(), done::accept));
        assertEquals(8, invalid.code);
        assertNull(invalid.value);
    }

    @Test
    public void billingConfigIsUnsupportedAndTheTokenIsTheApps() throws Exception {
        // The billing config answers -2. The auth token that comes back has the same value the
        // client was built with.
        AuthToken token = tokenFor("bob");
        client(events(), token);
        assertEquals(0, start().code);
        assertEquals(-2, ask(done -> client.getBillingConfigAsync(
                GetBillingConfigParams.newBuilder().build(), done::accept)).code);
        Answer answer = ask(done -> client.getAuthenticationToken(done::accept));
        assertEquals(0, answer.code);
        assertEquals(token.getValue().toString(), ((AuthToken) answer.value).getValue().toString());
    }

    @Test
    public void anExpiredSignInIsRefreshedToAFreshTokenOfTheSameUser() throws Exception {
        // Signs bob in through the widget to get a real refresh token, then pairs it with a token
        // minted with -60. getAuthenticationToken must return an unexpired token whose subject is
        // still bob.
        String loginId = UUID.randomUUID().toString();
        backend.addLogin(loginId, PROJECT);
        LoginPrivonorWidget.Args args = new LoginPrivonorWidget.Args(LoginUuid.parse(loginId).getRightOrThrow(),
                OAuth2ClientId.parse(7).getRightOrThrow()).withOpenMode(LoginPrivonorWidget.OpenMode.Interactive);
        Activity signInScreen = Robolectric.buildActivity(Activity.class).setup().get();
        CompletableFuture<Either<Error, LoginInfo>> signedIn = new CompletableFuture<>();
        LoginPrivonorWidget.start(signInScreen, args, signedIn::complete);
        atPage(signInScreen, page -> new Intent().setData(Uri.parse(AuthTest.follow(page + "&user=bob"))));
        LoginInfo expired = LoginInfo.create(AuthToken.of(TokenValue.of(backend.mintToken("bob", PROJECT, -60))
                .getRightOrThrow()), result(signedIn).getRightOrThrow().getRefreshToken().get());
        client(events(), Authentication.forLoginInfo(ProjectId.parse(PROJECT).getRightOrThrow(), expired, args));
        assertEquals(0, start().code);
        Answer answer = ask(done -> client.getAuthenticationToken(done::accept));
        assertEquals(answer.message, 0, answer.code);
        TokenValue fresh = ((AuthToken) answer.value).getValue();
        assertFalse(fresh.isExpired(null));
        assertEquals("bob", new JSONObject(new String(Base64.getUrlDecoder().decode(fresh.toString().split("\\.")[1]),
                StandardCharsets.UTF_8)).getString("sub"));
    }

    // endregion
    // region the rules

    @Test
    public void aStartWhileConnectingIsRefusedAndTheFirstOneConnects() throws Exception {
        // The first start is still running when the second one is made, because the state reads
        // Connecting right after the call.
        client(events(), tokenFor("bob"));
        AtomicReference<BillingResult> first = new AtomicReference<>();
        AtomicReference<BillingResult> second = new AtomicReference<>();
        client.startConnection(first::set);
        assertEquals("Connecting", client.getConnectionState().toString());
        client.startConnection(second::set);
        await(() -> first.get() != null && second.get() != null);
        // The overlapping start answers 5, while the first start still completes with 0.
        assertEquals(5, second.get().getResponseCode());
        assertEquals(0, first.get().getResponseCode());
    }

    @Test
    public void beforeStartCallsAnswerTheWrongState() throws Exception {
        // Before any start, the token request answers 6 with the wrong-state message. The launch
        // answers 0 at once, and the same failure arrives later as an update.
        client(events(), tokenFor("bob"));
        String wrongState = "Authentication: Failed due to the Disconnected state (expected: Connected)";
        Answer token = ask(done -> client.getAuthenticationToken(done::accept));
        assertEquals(6, token.code);
        assertEquals(wrongState, token.message);
        assertEquals(0, client.launchBillingFlow(activity,
                BillingFlowTokenParams.newBuilder().setPaymentToken("any").build()).getResponseCode());
        await(() -> !updates.isEmpty());
        assertEquals(List.of("6 " + wrongState), updates);
    }

    @Test
    public void aFailedAuthenticationDropsBackToConnected() throws Exception {
        // Start answers 0 even with a token minted with -60; the failure shows only when the token
        // is asked for. The state is awaited because it may return to Connected after the answer.
        client(events(), AuthToken.of(TokenValue.of(backend.mintToken("bob", PROJECT, -60)).getRightOrThrow()));
        assertEquals(0, start().code);
        Answer token = ask(done -> client.getAuthenticationToken(done::accept));
        assertEquals(6, token.code);
        assertEquals("The app's authentication token has expired", token.message);
        await(() -> client.getConnectionState().toString().equals("Connected"));
        assertEquals("Connected", client.getConnectionState().toString());
    }

    @Test
    public void launchRefusesAtOnceWhatItCannotBuy() throws Exception {
        // The client is never started, yet each refusal comes back from launchBillingFlow itself.
        // A virtual_currency product answers 5, the same product listed twice answers -2, and an
        // already cancelled canceller answers 1 for both kinds of launch.
        client(events(), tokenFor("bob"));
        ProductDetails sword = BillingFlowParamsTest.product("sword", "virtual_good", "Sword");
        assertEquals(5, client.launchBillingFlow(activity,
                paramsFor(BillingFlowParamsTest.product("gold", "virtual_currency", "Gold"))).getResponseCode());
        BillingFlowParams.ProductDetailsParams one =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(sword).build();
        BillingFlowParams two = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(one, one)).build();
        assertEquals(-2, client.launchBillingFlow(activity, two).getResponseCode());
        BillingFlowCanceller cancelled = new BillingFlowCanceller();
        cancelled.cancel();
        assertEquals(1, client.launchBillingFlow(activity, paramsFor(sword, cancelled)).getResponseCode());
        assertEquals(1, client.launchBillingFlow(activity, BillingFlowTokenParams.newBuilder()
                .setPaymentToken("any").setCanceller(cancelled).build()).getResponseCode());
        // The looper is run so that any late work would show; afterwards no activity has been
        // started and no update has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(), updates);
    }

    @Test
    public void withoutEventsAPaidProductComesFromTheFlowAndTheInventory() throws Exception {
        // With no events feed, the paid flow delivers the sword itself, and the inventory then
        // lists it until it is consumed.
        connected(null);
        userAt(client.launchBillingFlow(activity, paramsFor(products("sword:inapp").get(0))),
                BillingClientTest::paidAnswer);
        assertEquals(List.of("0  [sword x1]"), updates);
        assertEquals("[sword x1]", describe(purchases()));
        assertEquals(0, ask(done -> client.consumeAsync(ConsumeParams.newBuilder()
                .setPurchaseToken(delivered.get(0).getPurchaseToken()).build(), done::accept)).code);
        assertEquals(List.of(), purchases());
    }

    @Test
    public void aPageLeftWithoutAResultStillGrantsAPaidBundleAsItsContents() throws Exception {
        connected(events());
        // A quantity of two starter packs is paid and the page is left with a null Intent. The
        // update still grants the contents, sword x2 and gold x200, instead of the bundle.
        BillingFlowParams twoPacks = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(products("starter_pack:bundle").get(0)).setQuantity(2).build())).build();
        userAt(client.launchBillingFlow(activity, twoPacks), order -> {
            pay(order);
            return null;
        });
        assertEquals(List.of("0  [sword x2, gold x200]"), updates);
    }

    @Test
    public void aPaidTokenOrderIsGrantedItsOrderedItem() throws Exception {
        connected(events());
        // The quantity on the token order, 3, carries into the purchase, and the purchase's
        // original order id is the order id as a string.
        BackendStandIn.Order order = backend.createOrder("bob", PROJECT, "sword", 3);
        userAt(client.launchBillingFlow(activity, BillingFlowTokenParams.newBuilder()
                .setPaymentToken(order.paymentToken).build()), BillingClientTest::paidAnswer);
        assertEquals(List.of("0  [sword x3]"), updates);
        assertEquals(String.valueOf(order.id), delivered.get(0).getOriginalOrderId());
    }

    @Test
    public void cancellingAFlowStopsItsInvoicePollingWithoutRescue() throws Exception {
        connected(events());
        BillingFlowCanceller canceller = new BillingFlowCanceller();
        assertEquals(0, client.launchBillingFlow(activity,
                paramsFor(products("sword:inapp").get(0), canceller)).getResponseCode());
        // The page names an invoice the paid order never lists, so the flow keeps polling for it.
        atPage(activity, url -> {
            pay(orderOf(url));
            return new Intent().setData(Uri.parse("app://xpayment.test?status=canceled&invoice_id=999"));
        });
        // Cancelling while the flow waits for the invoice ends it with code 1 and the cancel
        // message. The paid order is never delivered in its place.
        canceller.cancel();
        await(() -> !updates.isEmpty());
        assertEquals(List.of("1 The operation has been cancelled"), updates);
    }

    // endregion
}
