/*
 * Drives the inventory-based and event-based purchase managers against the in-memory backend that
 * WithBackend starts for each test, signed in as bob. Each test creates orders on the backend,
 * marks chosen ones paid with pay, and then queries or consumes through a manager. Every manager
 * call returns a future that result waits on by idling the main looper. The inventory manager
 * turns each held unit into its own purchase and pages through the inventory. The event manager
 * turns each paid order's event into one purchase and forwards the one matching a completed
 * billing flow.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privonor.android.backend.BackendStandIn;
import com.privonor.android.login.XLogin;
import com.privonor.android.mobile.Config.Integration.Privonor.Events;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The events and inventory clients against the backend stand-in, as user bob. */
public class StoreAndPurchasesTest extends WithBackend {
    /**
     * One pool for the whole class, passed to every query, consume and event-manager start.
     */
    private static final ThreadPool POOL = new ThreadPool();
    private final ProjectId project = ProjectId.parse(PROJECT).getRightOrThrow();
    private AuthToken bob;

    /** Bob is signed in: the inventory library signs its requests with the login session. */
    @Before
    public void signInBob() {
        // JUnit runs WithBackend's @Before method before this one, so the backend is already up
        // and can mint bob's token for project 42.
        bob = tokenFor("bob");
        XLogin.setTokenData(bob.getValue().toString(), null, 0);
    }

    /**
     * Queries one product type and waits through result; getRightOrThrow turns a refused query
     * into a test failure, and the nulls are passed as they stand.
     */
    private List<Purchase> purchases(PrivonorPurchaseManager manager, String type) throws Exception {
        return result(manager.query(bob, QueryPurchasesParams.newBuilder().setProductType(type).build(), null, POOL, null))
                .getRightOrThrow().getPurchases();
    }

    /**
     * The token is parsed here first, and getRight().get() expects it to decode; whether the
     * decoded token can be consumed is the manager's answer, a Left carrying a BillingResult when
     * it refuses.
     */
    private Either<BillingResult, DecodedPurchaseToken> consume(PrivonorPurchaseManager manager, String token)
            throws Exception {
        return result(manager.consume(bob, ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                DecodedPurchaseTokenPrivonor.parse(token).getRight().get(), null, POOL, null));
    }

    /**
     * Builds the order info that completeBillingFlow needs from a backend order: its payment token
     * is wrapped as the AccessToken, and its sku must be non-empty for
     * NonEmptyString.of(...).get().
     */
    private static OrderInfo orderInfo(BackendStandIn.Order order) {
        return new OrderInfo(order.id, new AccessToken(order.paymentToken), NonEmptyString.of(order.sku).get(),
                order.quantity, null, null, null, null, ConfigWithoutIntegration.Payments.Activity.forSystem());
    }

    /**
     * Renders each purchase as its first product and quantity, e.g. "sword x2", so lists of
     * purchases compare in order as strings.
     */
    private static List<String> shown(List<Purchase> purchases) {
        return purchases.stream().map(p -> p.getProducts().get(0) + " x" + p.getQuantity()).collect(Collectors.toList());
    }

    /**
     * Started for bob in project 42; each test that makes one calls shutdown at its end.
     */
    private PrivonorEventManager startedEventManager() {
        PrivonorEventManager events = new PrivonorEventManager(ConfigWithoutIntegration.Common.newBuilder().build(),
                new FocusMonitor(RuntimeEnvironment.getApplication()), POOL);
        events.start(project, bob);
        return events;
    }

    @Test
    public void inventoryIsPagedUntilAShortPageAndNotPastAnInterruption() throws Exception {
        // Three paid orders of one unit each give the backend three holdings: sword
        // (virtual_good), gold (virtual_currency) and starter_pack (bundle).
        for (String sku : List.of("sword", "gold", "starter_pack")) pay(backend.createOrder("bob", PROJECT, sku, 1));
        List<String> pages = new ArrayList<>();
        // pages.add always returns true, so the callback logs each offset+size and answers false,
        // which lets paging go on; only the sword is inapp, hence one purchase.
        assertEquals(1, purchases(new PrivonorPurchaseManagerInventory(2,
                (offset, size, tag) -> !pages.add(offset + "+" + size)), "inapp").size());
        // With page size 2, the first page 0+2 is full and the second, 2+2, holds only the third
        // holding; that short page ends the paging.
        assertEquals(List.of("0+2", "2+2"), pages);
        pages.clear();
        purchases(new PrivonorPurchaseManagerInventory(80, (offset, size, tag) -> !pages.add(offset + "+" + size)), "inapp");
        // A page size of 80 is requested as 50, and the three holdings fit in that one short page.
        assertEquals(List.of("0+50"), pages);
        // A callback that answers true leaves the query with no purchases.
        assertTrue(purchases(new PrivonorPurchaseManagerInventory(2, (offset, size, tag) -> true), "inapp").isEmpty());
    }

    @Test
    public void eachInventoryUnitIsItsOwnPurchaseAndAConsumeTakesOneUnit() throws Exception {
        // The backend now holds 3 swords, 2 gold and 1 starter_pack, as quantities per SKU.
        pay(backend.createOrder("bob", PROJECT, "sword", 3));
        pay(backend.createOrder("bob", PROJECT, "gold", 2));
        pay(backend.createOrder("bob", PROJECT, "starter_pack", 1));
        // The same manager serves every query and consume below, and its callback never interrupts
        // paging.
        PrivonorPurchaseManagerInventory inventory = new PrivonorPurchaseManagerInventory(50, (offset, size, tag) -> false);
        List<Purchase> swords = purchases(inventory, "inapp");
        // The 3 held swords come back as three purchases of quantity 1 each.
        assertEquals(List.of("sword x1", "sword x1", "sword x1"), shown(swords));
        // Each unit carries its own order id.
        assertEquals(3, swords.stream().map(Purchase::getOrderId).distinct().count());
        assertEquals(List.of("gold x1", "gold x1"), shown(purchases(inventory, "virtual_currency")));
        // The test expects nothing for the bundle product type, though a starter_pack was paid.
        assertTrue(purchases(inventory, "bundle").isEmpty());
        // A consume takes one unit: 3 swords less 1 leaves 2 for the next query.
        assertTrue(consume(inventory, swords.get(0).getPurchaseToken()).isRight());
        assertEquals(2, purchases(inventory, "inapp").size());
        assertTrue(consume(inventory, swords.get(1).getPurchaseToken()).isRight());
        assertTrue(consume(inventory, swords.get(2).getPurchaseToken()).isRight());
        // All three units are gone, so consuming again with the first token is refused, even
        // though that token was accepted before.
        assertTrue(consume(inventory, swords.get(0).getPurchaseToken()).isLeft());
    }

    @Test
    public void aPaidOrdersEventIsItsPurchaseAndConsumingItConsumesTheEvent() throws Exception {
        // On a fresh backend the first order gets id 1001, so its invoice id is 1001 * 10 + 1 =
        // 10011.
        BackendStandIn.Order order = backend.createOrder("bob", PROJECT, "sword", 2);
        pay(order);
        // This gold order stays unpaid, so it has no event and yields no purchase.
        backend.createOrder("bob", PROJECT, "gold", 1);
        PrivonorEventManager events = startedEventManager();
        // Default event settings and a callback that ignores forwarded purchases.
        PrivonorPurchaseManagerEvents manager =
                new PrivonorPurchaseManagerEvents(Events.newBuilder().build(), events, purchase -> {});
        List<Purchase> purchases = purchases(manager, "inapp");
        // Unlike the inventory manager, the event keeps the order's quantity of 2 in a single
        // purchase.
        assertEquals(List.of("sword x2"), shown(purchases));
        Purchase purchase = purchases.get(0);
        // The order id is the invoice id (10011 here) and the original order id is the order's own
        // (1001); the event id is also the order id, since the backend numbers events by order.
        assertEquals(String.valueOf(order.invoiceId), purchase.getOrderId());
        assertEquals(String.valueOf(order.id), purchase.getOriginalOrderId());
        assertEquals(Optional.of((int) order.id), purchase.getPurchaseEventId());
        assertTrue(consume(manager, purchase.getPurchaseToken()).isRight());
        // The consumed event no longer appears in the event feed.
        assertTrue(result(events.getEvents()).getRightOrThrow().isEmpty());
        // A second consume of the same event is refused.
        assertTrue(consume(manager, purchase.getPurchaseToken()).isLeft());
        // Unpadded base64url of JSON that names a sku but no order: it decodes, but the manager
        // refuses it.
        String noOrder = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sku\":\"sword\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(consume(manager, noOrder).getLeft().getDebugMessage().startsWith("Expected a valid Privonor purchase token"));
        events.shutdown();
    }

    @Test
    public void onlyThePaymentEventOfAnExpectedInvoiceIsForwardedAsItArrives() throws Exception {
        // This gold order (1001) is paid and has an unconsumed event too, but its invoice is not
        // the one the flow completes with.
        pay(backend.createOrder("bob", PROJECT, "gold", 1));
        BackendStandIn.Order expected = backend.createOrder("bob", PROJECT, "sword", 1);
        pay(expected);
        PrivonorEventManager events = startedEventManager();
        // The callback may run off the test thread while await reads the list, hence a
        // copy-on-write list.
        List<Purchase> forwarded = new CopyOnWriteArrayList<>();
        // The query profile applies only while purchases are expected; 50 and 10_000 go to
        // EventQueryPeriod.create and createTimed as they stand, each checked by getRightOrThrow.
        PrivonorPurchaseManagerEvents manager = new PrivonorPurchaseManagerEvents(Events.newBuilder()
                .setQueryProfileIfExpectingPurchases(EventQueryProfile.createTimed(
                        EventQueryPeriod.create(50).getRightOrThrow(), 10_000).getRightOrThrow()).build(),
                events, purchase -> forwarded.add(purchase.getRightOrThrow()));
        Robolectric.buildActivity(Activity.class).setup();
        // The result intent reports status done with the sword order's invoice id: order 1002, so
        // invoice 10021.
        manager.completeBillingFlow(XPayments.Result.fromResultIntent(new Intent().setData(
                Uri.parse("app://paid?status=done&invoice_id=" + expected.invoiceId))), orderInfo(expected), null);
        // Waits up to 2000 looper rounds of 10 ms for a forwarded purchase; if none comes, the
        // next assertion fails.
        await(() -> !forwarded.isEmpty());
        // Only the sword is forwarded, not the gold purchase that was paid earlier.
        assertEquals(List.of("sword x1"), shown(forwarded));
        events.shutdown();
    }
}
