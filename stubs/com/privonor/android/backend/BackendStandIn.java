/*
 * Stand-in for the store's backend (billing and sign-in service, which is not rebuilt here): a small
 * HTTP server on 127.0.0.1 that holds in memory only what its callers give it and what follows
 * from that. The example and the tests start it and point the code at it by setting the system
 * property "privonor.backend.url" to getUrl().
 *
 * It keeps a catalogue of the items callers register; users and the unsigned JWT tokens it mints
 * for them; a login page that answers with a code, and the code-for-token exchange; orders, which
 * stay unpaid (it offers no way to pay), and, from paid orders only, their invoices, the purchase
 * events feed and the per-user inventory; event and inventory consumption.
 */
package com.privonor.android.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn implements AutoCloseable {
    /** An order created through the store; paid stays false unless a test sets it. */
    public static final class Order {
        public final long id;
        public final long invoiceId;
        public final int projectId;
        public final String user;
        public final String sku;
        public final int quantity;
        public final String paymentToken;
        public volatile boolean paid;

        Order(long id, int projectId, String user, String sku, int quantity) {
            this.id = id;
            this.invoiceId = id * 10 + 1;
            this.projectId = projectId;
            this.user = user;
            this.sku = sku;
            this.quantity = quantity;
            this.paymentToken = "pay-" + UUID.randomUUID();
        }
    }

    private static final long TOKEN_LIFETIME_SECS = 3600;

    private final HttpServer server;
    /** Items by project, then by SKU. */
    private final Map<Integer, Map<String, JSONObject>> catalogue = new ConcurrentHashMap<>();
    /** Access token to [user, project]. */
    private final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();
    /** Refresh token to [user, project]. */
    private final Map<String, Object[]> refreshTokens = new ConcurrentHashMap<>();
    /** Login code to [user, project]. */
    private final Map<String, Object[]> loginCodes = new ConcurrentHashMap<>();
    /** Login id to project. */
    private final Map<String, Integer> logins = new ConcurrentHashMap<>();
    private final Map<Long, Order> orders = new ConcurrentHashMap<>();
    /** Consumed event ids, and consumed units by "user:sku". */
    private final Map<Long, Boolean> consumedEvents = new ConcurrentHashMap<>();
    private final Map<String, Long> consumedUnits = new ConcurrentHashMap<>();
    private final AtomicLong nextOrderId = new AtomicLong(1000);

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on an ephemeral port of 127.0.0.1. */
    public static BackendStandIn start() throws IOException {
        return new BackendStandIn();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Registers a store item, in the JSON the items query answers with. */
    public void addItem(int projectId, String itemJson) throws JSONException {
        final JSONObject item = new JSONObject(itemJson);
        catalogue.computeIfAbsent(projectId, p -> new ConcurrentHashMap<>()).put(item.getString("sku"), item);
    }

    /** Registers a login id (as the login widget is configured with) for a project. */
    public void addLogin(String loginId, int projectId) {
        logins.put(loginId, projectId);
    }

    /** Mints an access token for the user of a project, valid for an hour. */
    public String mintToken(String user, int projectId) {
        return mintToken(user, projectId, TOKEN_LIFETIME_SECS);
    }

    public String mintToken(String user, int projectId, long lifetimeSecs) {
        final Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        final long exp = System.currentTimeMillis() / 1000 + lifetimeSecs;
        final String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(("{\"sub\":" + JSONObject.quote(user) + ",\"project\":" + projectId
                + ",\"exp\":" + exp + ",\"jti\":\"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8))
                + ".";
        accessTokens.put(token, new Object[] {user, projectId});
        return token;
    }

    /** Creates an unpaid order as the store does, e.g. for an app server's payment token. */
    public Order createOrder(String user, int projectId, String sku, int quantity) {
        final Order order = new Order(nextOrderId.incrementAndGet(), projectId, user, sku, quantity);
        orders.put(order.id, order);
        return order;
    }

    /** The orders, by id. */
    public Map<Long, Order> getOrders() {
        return orders;
    }

    // region HTTP

    private static final Pattern ITEMS = Pattern.compile("/projects/(\\d+)/items");
    private static final Pattern ORDERS = Pattern.compile("/projects/(\\d+)/orders");
    private static final Pattern ORDER = Pattern.compile("/projects/(\\d+)/orders/(\\d+)");
    private static final Pattern ORDER_DETAILS = Pattern.compile("/projects/(\\d+)/orders/(\\d+)/details");
    private static final Pattern EVENTS = Pattern.compile("/projects/(\\d+)/events");
    private static final Pattern EVENT_CONSUME = Pattern.compile("/projects/(\\d+)/events/(\\d+)/consume");

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String method = exchange.getRequestMethod();
            final Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Matcher m;
            if ("GET".equals(method) && path.equals("/login")) {
                login(exchange, query);
            } else if ("POST".equals(method) && path.equals("/oauth2/token")) {
                token(exchange, parseForm(readBody(exchange)));
            } else if ("GET".equals(method) && path.equals("/paystation")) {
                paymentPage(exchange, query);
            } else if ("GET".equals(method) && path.equals("/paystation/status")) {
                invoices(exchange, query);
            } else if ((m = ITEMS.matcher(path)).matches() && "GET".equals(method)) {
                authorize(exchange, Integer.parseInt(m.group(1)));
                items(exchange, Integer.parseInt(m.group(1)), query);
            } else if ((m = ORDERS.matcher(path)).matches() && "POST".equals(method)) {
                final Object[] who = authorize(exchange, Integer.parseInt(m.group(1)));
                createOrder(exchange, (String) who[0], Integer.parseInt(m.group(1)), new JSONObject(readBody(exchange)));
            } else if ((m = ORDER.matcher(path)).matches() && "GET".equals(method)) {
                final Object[] who = authorize(exchange, Integer.parseInt(m.group(1)));
                orderStatus(exchange, (String) who[0], Long.parseLong(m.group(2)));
            } else if ((m = ORDER_DETAILS.matcher(path)).matches() && "GET".equals(method)) {
                orderDetails(exchange, Long.parseLong(m.group(2)), query.get("token"));
            } else if ((m = EVENTS.matcher(path)).matches() && "GET".equals(method)) {
                final Object[] who = authorize(exchange, Integer.parseInt(m.group(1)));
                events(exchange, (String) who[0], Integer.parseInt(m.group(1)));
            } else if ((m = EVENT_CONSUME.matcher(path)).matches() && "POST".equals(method)) {
                final Object[] who = authorize(exchange, Integer.parseInt(m.group(1)));
                consumeEvent(exchange, (String) who[0], Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)));
            } else if ("GET".equals(method) && path.equals("/inventory")) {
                inventory(exchange, authorize(exchange, null), query);
            } else if ("POST".equals(method) && path.equals("/inventory/consume")) {
                consumeItem(exchange, authorize(exchange, null), new JSONObject(readBody(exchange)));
            } else {
                send(exchange, 404, error("[0404] No such endpoint: " + method + " " + path));
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, error(refusal.getMessage()));
        } catch (Exception e) {
            send(exchange, 400, error("[0400] Bad request: " + e));
        } finally {
            exchange.close();
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** [user, project] of a valid bearer token of the project (any project when null). */
    private Object[] authorize(HttpExchange exchange, Integer projectId) throws Refusal {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        final String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        final Object[] who = token != null ? accessTokens.get(token) : null;
        if (who == null || isExpired(token)) {
            throw new Refusal(401, "[0401-1501] Invalid or expired token");
        }
        if (projectId != null && !projectId.equals(who[1])) {
            throw new Refusal(403, "[0403] The token is not for project " + projectId);
        }
        return who;
    }

    private static boolean isExpired(String token) {
        try {
            final JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                    StandardCharsets.UTF_8));
            return claims.getLong("exp") <= System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            return true;
        }
    }

    private void login(HttpExchange exchange, Map<String, String> query) throws Refusal, IOException {
        final Integer projectId = logins.get(query.get("login_id"));
        final String redirectUri = query.get("redirect_uri");
        if (projectId == null || redirectUri == null) {
            throw new Refusal(400, "[0400] Unknown login id or no redirect URI");
        }
        final String user = query.get("user");
        if (user == null || user.isEmpty()) {
            sendText(exchange, 200, "text/html", "<html><body><form method=\"get\" action=\"/login\">"
                    + "Sign in: <input name=\"user\"/></form></body></html>");
            return;
        }
        final String code = UUID.randomUUID().toString();
        loginCodes.put(code, new Object[] {user, projectId});
        exchange.getResponseHeaders().add("Location",
                redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Refusal, IOException, JSONException {
        final Object[] who;
        if ("authorization_code".equals(form.get("grant_type"))) {
            who = form.get("code") != null ? loginCodes.remove(form.get("code")) : null;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            who = form.get("refresh_token") != null ? refreshTokens.remove(form.get("refresh_token")) : null;
        } else {
            who = null;
        }
        if (who == null) {
            throw new Refusal(400, "[0400-1002] invalid_grant");
        }
        final String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, who);
        send(exchange, 200, new JSONObject()
                .put("access_token", mintToken((String) who[0], (Integer) who[1]))
                .put("refresh_token", refreshToken)
                .put("expires_in", TOKEN_LIFETIME_SECS));
    }

    private Order orderByPaymentToken(String token) throws Refusal {
        for (Order order : orders.values()) {
            if (order.paymentToken.equals(token)) return order;
        }
        throw new Refusal(404, "[0404-3001] Unknown payment token");
    }

    private void paymentPage(HttpExchange exchange, Map<String, String> query) throws Refusal, IOException {
        final Order order = orderByPaymentToken(query.get("access_token"));
        sendText(exchange, 200, "text/html", "<html><body>Order " + order.id + ": " + order.quantity + " x "
                + order.sku + ", " + (order.paid ? "paid" : "not paid") + "</body></html>");
    }

    /** The invoices of the order a payment token belongs to; an unpaid order has none. */
    private void invoices(HttpExchange exchange, Map<String, String> query) throws Refusal, IOException, JSONException {
        final Order order = orderByPaymentToken(query.get("token"));
        final JSONArray invoices = new JSONArray();
        if (order.paid) {
            invoices.put(new JSONObject().put("id", order.invoiceId).put("status", "done")
                    .put("completed_order_id", order.id));
        }
        send(exchange, 200, new JSONObject().put("invoices", invoices));
    }

    private void items(HttpExchange exchange, int projectId, Map<String, String> query) throws IOException, JSONException {
        final Map<String, JSONObject> items = catalogue.getOrDefault(projectId, new HashMap<>());
        final JSONArray found = new JSONArray();
        for (String sku : query.getOrDefault("skus", "").split(",")) {
            if (items.containsKey(sku)) found.put(items.get(sku));
        }
        send(exchange, 200, new JSONObject().put("items", found));
    }

    private void createOrder(HttpExchange exchange, String user, int projectId, JSONObject body)
            throws Refusal, IOException, JSONException {
        final String sku = body.getString("sku");
        final JSONObject item = catalogue.getOrDefault(projectId, new HashMap<>()).get(sku);
        if (item == null || item.isNull("price")) {
            throw new Refusal(422, "[0401-4001] The item can't be bought (sku=" + sku + ")");
        }
        final Order order = createOrder(user, projectId, sku, body.optInt("quantity", 1));
        send(exchange, 200, new JSONObject().put("order_id", order.id).put("token", order.paymentToken));
    }

    private void orderStatus(HttpExchange exchange, String user, long orderId) throws Refusal, IOException, JSONException {
        final Order order = orders.get(orderId);
        if (order == null || !order.user.equals(user)) {
            throw new Refusal(404, "[0404-3002] Unknown order " + orderId);
        }
        send(exchange, 200, new JSONObject().put("order_id", order.id).put("status", order.paid ? "done" : "new"));
    }

    private void orderDetails(HttpExchange exchange, long orderId, String paymentToken)
            throws Refusal, IOException, JSONException {
        final Order order = orders.get(orderId);
        if (order == null || !order.paymentToken.equals(paymentToken)) {
            throw new Refusal(404, "[0404-3002] Unknown order " + orderId);
        }
        send(exchange, 200, new JSONObject().put("order_id", order.id).put("items",
                new JSONArray().put(new JSONObject().put("sku", order.sku).put("quantity", order.quantity))));
    }

    /** One order_paid event per paid, unconsumed order of the user; its id is the order's. */
    private void events(HttpExchange exchange, String user, int projectId) throws IOException, JSONException {
        final JSONArray events = new JSONArray();
        for (Order order : orders.values()) {
            if (!order.paid || !order.user.equals(user) || order.projectId != projectId
                    || consumedEvents.containsKey(order.id)) continue;
            events.put(new JSONObject().put("id", order.id).put("type", "order_paid").put("payment",
                    new JSONObject().put("id", order.id).put("type", "payment").put("sku", order.sku)
                            .put("quantity", order.quantity).put("invoice_id", order.invoiceId)
                            .put("order_id", order.id)));
        }
        send(exchange, 200, new JSONObject().put("events", events));
    }

    private void consumeEvent(HttpExchange exchange, String user, int projectId, long eventId)
            throws Refusal, IOException {
        final Order order = orders.get(eventId);
        if (order == null || !order.paid || !order.user.equals(user) || order.projectId != projectId
                || consumedEvents.putIfAbsent(eventId, true) != null) {
            throw new Refusal(404, "[0404-3003] No such unconsumed event " + eventId);
        }
        exchange.sendResponseHeaders(204, -1);
    }

    /** Units of each SKU the user's paid orders bought, less those consumed. */
    private Map<String, Long> holdings(Object[] who) {
        final Map<String, Long> units = new LinkedHashMap<>();
        for (Order order : orders.values()) {
            if (order.paid && order.user.equals(who[0]) && order.projectId == (Integer) who[1]) {
                units.merge(order.sku, (long) order.quantity, Long::sum);
            }
        }
        units.replaceAll((sku, n) -> n - consumedUnits.getOrDefault(who[0] + ":" + sku, 0L));
        units.values().removeIf(n -> n <= 0);
        return units;
    }

    private void inventory(HttpExchange exchange, Object[] who, Map<String, String> query) throws IOException, JSONException {
        final Map<String, JSONObject> items = catalogue.getOrDefault(who[1], new HashMap<>());
        final List<JSONObject> entries = new ArrayList<>();
        for (Map.Entry<String, Long> holding : holdings(who).entrySet()) {
            final JSONObject item = items.get(holding.getKey());
            entries.add(new JSONObject().put("sku", holding.getKey())
                    .put("type", item != null ? item.optString("type", "virtual_good") : "virtual_good")
                    .put("virtual_item_type", "consumable").put("quantity", holding.getValue()));
        }
        final int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        final int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        final JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(entries.size(), offset + limit); i++) page.put(entries.get(i));
        send(exchange, 200, new JSONObject().put("items", page));
    }

    private void consumeItem(HttpExchange exchange, Object[] who, JSONObject body) throws Refusal, IOException, JSONException {
        final String sku = body.getString("sku");
        final long quantity = body.optLong("quantity", 1);
        synchronized (consumedUnits) {
            if (holdings(who).getOrDefault(sku, 0L) < quantity) {
                throw new Refusal(422, "[0422-2001] Not enough units to consume (sku=" + sku + ")");
            }
            consumedUnits.merge(who[0] + ":" + sku, quantity, Long::sum);
        }
        exchange.sendResponseHeaders(204, -1);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        sendText(exchange, status, "application/json", body.toString());
    }

    private static void sendText(HttpExchange exchange, int status, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        final Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    // endregion
}
