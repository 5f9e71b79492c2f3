package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privonor.android.backend.BackendStandIn;
import com.privonor.android.login.XLogin;
import com.privonor.android.mobile.Config.Integration.Privonor.Events;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** The store, order status, events and inventory clients against the backend stand-in, as user bob. */
public class StoreAndPurchasesTest extends WithBackend {
    private static final ThreadPool POOL = new ThreadPool();
    /** Two threads, as on a two-core device: the request limit must not hold threads while it waits. */
    private static final Executor IO = Executors.newFixedThreadPool(2, new BillingThreadFactory("StoreTest"));
    private static final AsyncRetryScheduler.RetryPolicy DEFAULT_RETRY =
            AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault());
    private final ProjectId project = ProjectId.parse(PROJECT).getRightOrThrow();
    private AuthToken bob;

    /** Bob is signed in: the inventory library signs its requests with the login session. */
    @Before
    public void signInBob() {
        bob = tokenFor("bob");
        XLogin.setTokenData(bob.getValue().toString(), null, 0);
    }

    private List<Purchase> purchases(PrivonorPurchaseManager manager, String type) throws Exception {
        return result(manager.query(bob, QueryPurchasesParams.newBuilder().setProductType(type).build(), null, POOL, null))
                .getRightOrThrow().getPurchases();
    }

    private Either<BillingResult, DecodedPurchaseToken> consume(PrivonorPurchaseManager manager, String token)
            throws Exception {
        return result(manager.consume(bob, ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                DecodedPurchaseTokenPrivonor.parse(token).getRight().get(), null, POOL, null));
    }

    private PrivonorStoreManager store(Long cacheTtlMillis) {
        PrivonorStoreManager store = new PrivonorStoreManager(project, PrivonorApiAnalytics.of("mobile"), cacheTtlMillis);
        store.updateAuthToken(bob);
        return store;
    }

    /** Each SKU's item name, "none" or "error", fetched one SKU a request, two requests at a time. */
    private static Map<String, String> names(PrivonorStoreManager store) throws Exception {
        Map<String, String> names = new HashMap<>();
        result(store.queryVirtualItemsBySkusAsync(Set.of("sword", "gold", "starter_pack", "shield"), null, null,
                false, false, 1, 2, DEFAULT_RETRY, IO, null)).forEach((sku, item) -> names.put(sku,
                item.fold(error -> "error", found -> found.map(it -> it.getVirtualItem().getName()).orElse("none"))));
        return names;
    }

    private static OrderInfo orderInfo(BackendStandIn.Order order) {
        return new OrderInfo(order.id, new AccessToken(order.paymentToken), NonEmptyString.of(order.sku).get(),
                order.quantity, null, null, null, null, ConfigWithoutIntegration.Payments.Activity.forSystem());
    }

    private Either<BillingResult, List<Purchase>> orderStatus(BackendStandIn.Order order, Long expectedInvoiceId,
                                                              RetryProfile retry) throws Exception {
        PrivonorStoreManager store = store(null);
        ConfigWithoutIntegration.Common common = ConfigWithoutIntegration.Common.newBuilder().build();
        return result(BillingClientImplPrivonor.queryOrderStatusAsync(orderInfo(order), expectedInvoiceId, false, true,
                sku -> FutureUtils.map(BillingClientImplPrivonor.resolveBundleContentsAsync(store, common, sku, POOL),
                        found -> found.getRightOr(Maybe.none()), IO),
                AsyncRetryScheduler.RetryPolicy.fromProfile(retry), null, POOL));
    }

    private static List<String> shown(List<Purchase> purchases) {
        return purchases.stream().map(p -> p.getProducts().get(0) + " x" + p.getQuantity()).collect(Collectors.toList());
    }

    private PrivonorEventManager startedEventManager() {
        PrivonorEventManager events = new PrivonorEventManager(ConfigWithoutIntegration.Common.newBuilder().build(),
                new FocusMonitor(RuntimeEnvironment.getApplication()), POOL);
        events.start(project, bob);
        return events;
    }

    @Test
    public void inventoryIsPagedUntilAShortPageAndNotPastAnInterruption() throws Exception {
        for (String sku : List.of("sword", "gold", "starter_pack")) pay(backend.createOrder("bob", PROJECT, sku, 1));
        List<String> pages = new ArrayList<>();
        assertEquals(1, purchases(new PrivonorPurchaseManagerInventory(2,
                (offset, size, tag) -> !pages.add(offset + "+" + size)), "inapp").size());
        assertEquals(List.of("0+2", "2+2"), pages);
        pages.clear();
        purchases(new PrivonorPurchaseManagerInventory(80, (offset, size, tag) -> !pages.add(offset + "+" + size)), "inapp");
        assertEquals(List.of("0+50"), pages);
        assertTrue(purchases(new PrivonorPurchaseManagerInventory(2, (offset, size, tag) -> true), "inapp").isEmpty());
    }

    @Test
    public void eachInventoryUnitIsItsOwnPurchaseAndAConsumeTakesOneUnit() throws Exception {
        pay(backend.createOrder("bob", PROJECT, "sword", 3));
        pay(backend.createOrder("bob", PROJECT, "gold", 2));
        pay(backend.createOrder("bob", PROJECT, "starter_pack", 1));
        PrivonorPurchaseManagerInventory inventory = new PrivonorPurchaseManagerInventory(50, (offset, size, tag) -> false);
        List<Purchase> swords = purchases(inventory, "inapp");
        assertEquals(List.of("sword x1", "sword x1", "sword x1"), shown(swords));
        assertEquals(3, swords.stream().map(Purchase::getOrderId).distinct().count());
        assertEquals(List.of("gold x1", "gold x1"), shown(purchases(inventory, "virtual_currency")));
        assertTrue(purchases(inventory, "bundle").isEmpty());
        assertTrue(consume(inventory, swords.get(0).getPurchaseToken()).isRight());
        assertEquals(2, purchases(inventory, "inapp").size());
        assertTrue(consume(inventory, swords.get(1).getPurchaseToken()).isRight());
        assertTrue(consume(inventory, swords.get(2).getPurchaseToken()).isRight());
        assertTrue(consume(inventory, swords.get(0).getPurchaseToken()).isLeft());
    }

    @Test
    public void storeFetchAnswersEverySkuAcrossRequestsAndReusesItemsWithinTheCacheTtl() throws Exception {
        PrivonorStoreManager cached = store(60_000L);
        PrivonorStoreManager uncached = store(null);
        assertEquals(Map.of("sword", "Sword", "gold", "Gold", "starter_pack", "Starter pack", "shield", "none"),
                names(cached));
        backend.addItem(PROJECT, "{\"sku\":\"sword\",\"name\":\"Broadsword\"}");
        assertEquals("Sword", names(cached).get("sword"));
        assertEquals("Broadsword", names(uncached).get("sword"));
        uncached.updateAuthToken(AuthToken.of(TokenValue.of(backend.mintToken("bob", PROJECT, -1)).getRightOrThrow()));
        assertEquals(Map.of("sword", "error", "gold", "error", "starter_pack", "error", "shield", "error"),
                names(uncached));
    }

    @Test
    public void aPaidOrderGivesItsBundleContentsAndAnUnpaidOneIsCanceledAtOnce() throws Exception {
        BackendStandIn.Order order = backend.createOrder("bob", PROJECT, "starter_pack", 2);
        assertEquals(1, orderStatus(order, null, RetryProfile.getDefault()).getLeft().getResponseCode());
        pay(order);
        List<Purchase> purchases = orderStatus(order, order.invoiceId, RetryProfile.getDefault()).getRightOrThrow();
        assertEquals(List.of("sword x2", "gold x200"), shown(purchases));
        assertEquals(String.valueOf(order.invoiceId), purchases.get(1).getOrderId());
        assertEquals(String.valueOf(order.id), purchases.get(1).getOriginalOrderId());
    }

    @Test
    public void anExpectedInvoiceTheOrderNeverListsGivesWayToItsDefinitiveOneOnceTriesRunOut() throws Exception {
        BackendStandIn.Order order = backend.createOrder("bob", PROJECT, "sword", 1);
        pay(order);
        RetryProfile quick = RetryProfile.uniform(PositiveInteger.create(3).getRightOrThrow(),
                PositiveInteger.create(10).getRightOrThrow());
        List<Purchase> purchases = orderStatus(order, order.invoiceId + 1, quick).getRightOrThrow();
        assertEquals(List.of("sword x1"), shown(purchases));
        assertEquals(String.valueOf(order.invoiceId), purchases.get(0).getOrderId());
    }

    @Test
    public void aDoneInvoiceIsChosenOverOthersAndTheHigherIdBreaksTies() throws Exception {
        Method select = BillingClientImplPrivonor.class.getDeclaredMethod("selectDefinitiveInvoice", List.class);
        select.setAccessible(true);
        Map<String, Object> chosen = new HashMap<>();
        for (String statuses : List.of("DONE:5 CANCELED:7", "DONE:9 DONE:5", "ERROR:3 CANCELED:4 PROCESSING:8", "CREATED:2")) {
            List<Server.OrderStatusInfo.Invoice> invoices = new ArrayList<>();
            for (String invoice : statuses.split(" ")) {
                String[] parts = invoice.split(":");
                invoices.add(new Server.OrderStatusInfo.Invoice(Status.valueOf(parts[0]), Long.parseLong(parts[1]), null));
            }
            chosen.put(statuses, ((Optional<?>) select.invoke(null, invoices))
                    .map(it -> ((Server.OrderStatusInfo.Invoice) it).getInvoiceId()).orElse(null));
        }
        Map<String, Object> expected = new HashMap<>(Map.of("DONE:5 CANCELED:7", 5L, "DONE:9 DONE:5", 9L,
                "ERROR:3 CANCELED:4 PROCESSING:8", 4L));
        expected.put("CREATED:2", null);
        assertEquals(expected, chosen);
    }

    @Test
    public void aPaidOrdersEventIsItsPurchaseAndConsumingItConsumesTheEvent() throws Exception {
        BackendStandIn.Order order = backend.createOrder("bob", PROJECT, "sword", 2);
        pay(order);
        backend.createOrder("bob", PROJECT, "gold", 1);
        PrivonorEventManager events = startedEventManager();
        PrivonorPurchaseManagerEvents manager =
                new PrivonorPurchaseManagerEvents(Events.newBuilder().build(), events, purchase -> {});
        List<Purchase> purchases = purchases(manager, "inapp");
        assertEquals(List.of("sword x2"), shown(purchases));
        Purchase purchase = purchases.get(0);
        assertEquals(String.valueOf(order.invoiceId), purchase.getOrderId());
        assertEquals(String.valueOf(order.id), purchase.getOriginalOrderId());
        assertEquals(Optional.of((int) order.id), purchase.getPurchaseEventId());
        assertTrue(consume(manager, purchase.getPurchaseToken()).isRight());
        assertTrue(result(events.getEvents()).getRightOrThrow().isEmpty());
        assertTrue(consume(manager, purchase.getPurchaseToken()).isLeft());
        String noOrder = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sku\":\"sword\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(consume(manager, noOrder).getLeft().getDebugMessage().startsWith("Expected a valid Privonor purchase token"));
        events.shutdown();
    }

    @Test
    public void onlyThePaymentEventOfAnExpectedInvoiceIsForwardedAsItArrives() throws Exception {
        pay(backend.createOrder("bob", PROJECT, "gold", 1));
        BackendStandIn.Order expected = backend.createOrder("bob", PROJECT, "sword", 1);
        pay(expected);
        PrivonorEventManager events = startedEventManager();
        List<Purchase> forwarded = new CopyOnWriteArrayList<>();
        PrivonorPurchaseManagerEvents manager = new PrivonorPurchaseManagerEvents(Events.newBuilder()
                .setQueryProfileIfExpectingPurchases(EventQueryProfile.createTimed(
                        EventQueryPeriod.create(50).getRightOrThrow(), 10_000).getRightOrThrow()).build(),
                events, purchase -> forwarded.add(purchase.getRightOrThrow()));
        Robolectric.buildActivity(Activity.class).setup();
        manager.completeBillingFlow(XPayments.Result.fromResultIntent(new Intent().setData(
                Uri.parse("app://paid?status=done&invoice_id=" + expected.invoiceId))), orderInfo(expected), null);
        await(() -> !forwarded.isEmpty());
        assertEquals(List.of("sword x1"), shown(forwarded));
        events.shutdown();
    }

    @Test
    public void feedEntriesWithoutAProductAreMangledAndAFreePaymentHasNoOrderIds() throws Exception {
        assertTrue(PrivonorEvent.fromJson(new JSONObject("{\"id\":1,\"type\":\"payment\"}")) instanceof PrivonorEvent.PaymentMangled);
        assertTrue(PrivonorEvent.fromJson(new JSONObject("{\"id\":2,\"type\":\"order_paid\"}")) instanceof PrivonorEvent.PaymentMangled);
        assertTrue(PrivonorEvent.fromJson(new JSONObject("{\"id\":3,\"type\":\"gift\",\"sku\":\"sword\"}")) instanceof PrivonorEvent.Other);
        Purchase free = ((PrivonorEvent.Payment) PrivonorEvent.fromJson(
                new JSONObject("{\"id\":4,\"type\":\"payment\",\"sku\":\"gold\"}"))).toPurchase().getRightOrThrow();
        assertNull(free.getOrderId());
        assertNull(free.getOriginalOrderId());
        assertEquals(Optional.of(4), free.getPurchaseEventId());
    }
}
