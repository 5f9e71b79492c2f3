/*
 * A local HttpServer on a free port answers /paystation/status from scripted invoice lists, and
 * Server.BASE_URL_PROPERTY points the client at it for each test. serve installs the lists and
 * resets the request counter; poll runs queryInvoiceStatusAsync with a three-attempt, 10 ms policy
 * on the shared pool and folds the outcome into "id STATUS" or "code message". The counter lets
 * each test check how many polls were made before the answer.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privonor.android.payments.data.AccessToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Invoice polling against crafted invoice lists: when it polls again, which invoice is definitive,
 * and what answers once the attempts run out.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoicePollingTest {
    /**
     * Shut down after each test so no polling thread outlives it.
     */
    private final ThreadPool pool = new ThreadPool();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /** The invoice lists served in turn, the last one from then on; null answers HTTP 500. */
    private volatile List<String> lists;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/paystation/status", exchange -> {
            // Requests past the end repeat the last list: with three lists the fifth request uses
            // min(4, 2) = 2.
            String list = lists.get(Math.min(requests.getAndIncrement(), lists.size() - 1));
            // A null entry yields HTTP 500 with an empty JSON object.
            byte[] body = (list == null ? "{}" : "{\"invoices\":[" + list + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(list == null ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Cleared in stopServer so later tests fall back to the normal base URL.
        System.setProperty(Server.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(Server.BASE_URL_PROPERTY);
        pool.getExecutorService().shutdownNow();
    }

    /** Invoices written "id:status", e.g. "5:done 7:canceled". */
    private void serve(String... invoiceLists) {
        // Each serve starts its own count, so one test can script several rounds.
        requests.set(0);
        List<String> json = new ArrayList<>();
        for (String list : invoiceLists) {
            // "5:done" becomes {"id":5,"status":"done"}; the empty-piece filter turns "" into an
            // empty invoices array.
            json.add(list == null ? null : Arrays.stream(list.split(" ")).filter(s -> !s.isEmpty())
                    .map(s -> "{\"id\":" + s.split(":")[0] + ",\"status\":\"" + s.split(":")[1] + "\"}")
                    .collect(Collectors.joining(",")));
        }
        lists = json;
    }

    /** Polls up to three times, 10 ms apart: "id STATUS" of the answer, or "code message". */
    private String poll(Long expectedInvoiceId) throws Exception {
        AsyncRetryScheduler.RetryPolicy policy = AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.uniform(
                PositiveInteger.create(3).getRightOrThrow(), PositiveInteger.create(10).getRightOrThrow()));
        // The supplier gives the answer once every attempt is spent without a result: code 6,
        // "gave up".
        return BillingClientImplPrivonor.queryInvoiceStatusAsync(new AccessToken("pay-1"), expectedInvoiceId, false,
                        policy, null, () -> BillingResult.create(6, "gave up"), pool)
                .get(5, TimeUnit.SECONDS)
                .fold(result -> result.getResponseCode() + " " + result.getDebugMessage(),
                        invoice -> invoice.getInvoiceId() + " " + invoice.getStatus());
    }

    @Test
    public void anOrderWithoutInvoicesIsCanceledAtOnce() throws Exception {
        serve("");
        // An empty list answers CANCELED with id -1 after one request, without retrying.
        assertEquals("-1 CANCELED", poll(null));
        assertEquals(1, requests.get());
    }

    @Test
    public void pollsAgainUntilAnInvoiceIsDefinitive() throws Exception {
        // Created and processing are not definitive, so each one costs another request; the third
        // brings DONE.
        serve("5:created", "5:processing", "5:done");
        assertEquals("5 DONE", poll(null));
        assertEquals(3, requests.get());
    }

    @Test
    public void aDoneInvoiceWinsThenTheLatestFinishedOrCanceledOne() throws Exception {
        // DONE beats a canceled invoice with a higher id; between two DONE ones the higher id 9
        // wins; with canceled 3, error 4 and created 8 the answer is error 4.
        serve("5:done 7:canceled");
        assertEquals("5 DONE", poll(null));
        serve("5:done 9:done");
        assertEquals("9 DONE", poll(null));
        serve("3:canceled 4:error 8:created");
        assertEquals("4 ERROR", poll(null));
    }

    @Test
    public void anExpectedInvoiceIsAwaitedAndTheOthersIgnored() throws Exception {
        // The first list lacks invoice 7, so polling continues although 5 is done; the second list
        // yields 7.
        serve("5:done", "5:done 7:canceled");
        assertEquals("7 CANCELED", poll(7L));
        assertEquals(2, requests.get());
    }

    @Test
    public void whenTheAttemptsRunOutTheOrdersDefinitiveInvoiceOrTheGiveUpAnswers() throws Exception {
        // Invoice 7 never appears, so after all three requests the order's own definitive invoice
        // 5 answers; with nothing definitive, the give-up answer comes, with or without an
        // expected id.
        serve("5:done");
        assertEquals("5 DONE", poll(7L));
        assertEquals(3, requests.get());
        serve("5:created");
        assertEquals("6 gave up", poll(7L));
        serve("5:created");
        assertEquals("6 gave up", poll(null));
    }

    @Test
    public void aFetchErrorEndsPollingAtOnceUnrescued() throws Exception {
        // The HTTP 500 on the second request ends polling with code 6: the third list is never
        // requested, and the done invoice from the first reply is not used.
        serve("5:done", null, "7:done");
        String answer = poll(7L);
        assertTrue(answer, answer.startsWith("6 Failed to fetch invoice status"));
        assertEquals(2, requests.get());
    }
}
