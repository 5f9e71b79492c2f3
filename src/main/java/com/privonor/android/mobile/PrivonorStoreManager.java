/*
 * Talks to the store API of one project: it builds project-scoped URLs, sends GETs or JSON POSTs
 * decorated with the latest user token and analytics headers, and turns the JSON answers into
 * created orders, order statuses and items. Item lookups first serve SKUs from an in-memory cache
 * whose entries expire after the configured TTL, split the rest into chunks, and start a bounded
 * number of lanes that each take chunks from one shared queue until it is empty. All lanes write
 * into one concurrent map keyed by SKU, so a failing chunk marks only its own SKUs with an error.
 * Each request reads whichever token updateAuthToken set last at the moment the request is built.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The store API client of one project: items by SKU, order creation and order status. Requests
 * carry the current user token and the SDK analytics headers.
 */
@AnyThread
final class PrivonorStoreManager {
    @NonNull
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    @NonNull
    private final ProjectId projectId;
    @NonNull
    private final PrivonorApiAnalytics analytics;
    @Nullable
    private final Long productCacheTtlMillis;
    /**
     * Volatile so a token set on one thread is seen by requests built on any other; it stays null
     * until updateAuthToken is first called.
     */
    @Nullable
    private volatile AuthToken authToken;
    /** SKU to the time an item was fetched and the item, kept for the cache TTL. */
    @NonNull
    private final Map<String, Pair<Long, VirtualItemsResponse.Item>> productCache = new ConcurrentHashMap<>();

    /**
     * @param productCacheTtlMillis how long a fetched item is reused; null fetches every time.
     */
    PrivonorStoreManager(@NonNull ProjectId projectId, @NonNull PrivonorApiAnalytics analytics,
                         @Nullable Long productCacheTtlMillis) {
        this.projectId = projectId;
        this.analytics = analytics;
        this.productCacheTtlMillis = productCacheTtlMillis;
    }

    void updateAuthToken(@NonNull AuthToken authToken) {
        this.authToken = authToken;
    }

    void shutdown() {
        // Only the item cache is dropped; the token and settings are kept, so later calls still
        // send requests but fetch every item anew.
        productCache.clear();
    }

    /** Creates an order of the SKU; the store answers with its id and payment token. */
    @NonNull
    CompletableFuture<Either<Error, CreatedOrder>> createOrderBySkuAsync(@NonNull String sku,
                                                                        @NonNull StoreApi.PaymentOptions options,
                                                                        int quantity,
                                                                        @Nullable String externalTransactionToken,
                                                                        @NonNull Executor executor) {
        final JSONObject body;
        try {
            // putOpt leaves external_transaction_token out of the body when it is null instead of
            // writing a JSON null.
            body = new JSONObject().put("sku", sku).put("quantity", quantity).put("options", options.json)
                    .putOpt("external_transaction_token", externalTransactionToken);
        } catch (JSONException e) {
            // A failure to build the body is returned as an already completed error future rather
            // than thrown to the caller.
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to build an order (sku=%s)", sku));
        }
        // Passing a body makes call send a POST. An answer lacking either order_id or token
        // becomes an error carrying the whole answer, instead of an order built from default
        // values.
        return FutureUtils.map(call(url("/orders"), RequestBody.create(body.toString(), JSON), executor),
                result -> result.flatMapRight(order -> order.has("order_id") && order.has("token")
                        ? Either.right(new CreatedOrder(order.optLong("order_id"), order.optString("token")))
                        : Either.left(Error.of("Unexpected order: %s", order))),
                executor);
    }

    /** The store's status of an order; none for a status this client doesn't know. */
    @NonNull
    CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> queryOrderStatusAsync(@NonNull Long originalOrderId,
                                                                                       @NonNull Executor executor) {
        // No body, so this is a GET of the order's own path; transport and HTTP failures stay on
        // the left, and optString hands an empty string to the parser when the answer has no
        // status.
        return FutureUtils.map(call(url("/orders/" + originalOrderId), null, executor),
                result -> result.mapRight(order -> StoreApi.OrderStatus.parse(order.optString("status"))),
                executor);
    }

    /**
     * Fetches the items of the SKUs, at most maxItemsPerRequest in one request and at most
     * maxParallelRequests requests at a time (0: no limit). Each SKU maps to its item, to none when
     * the store has no such item, or to the error of its request. Items fetched less than the
     * cache TTL ago are not fetched again.
     */
    @NonNull
    CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> queryVirtualItemsBySkusAsync(
            @NonNull Set<String> skus, @Nullable String language, @Nullable String country,
            boolean personalizedOnly, boolean useGeoLocale, int maxItemsPerRequest, int maxParallelRequests,
            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy, @NonNull Executor executor,
            @Nullable Consumer<StartStopWatch> watchLogger) {
        // The watch is created only when someone will receive it, and it is handed over only once
        // every lane has finished.
        final StartStopWatch watch = watchLogger != null ? new StartStopWatch() : null;
        // Without a language no locale is built and fetched items carry none; a language without a
        // country gets an empty country, so "de" alone gives the plain German locale.
        final Locale locale = language != null ? new Locale(language, country != null ? country : "") : null;
        final Map<String, Either<Error, Maybe<FetchedVirtualItem>>> results = new ConcurrentHashMap<>();
        final List<String> toFetch = new ArrayList<>();
        for (String sku : skus) {
            final Pair<Long, VirtualItemsResponse.Item> cached = productCache.get(sku);
            // A cached item is reused only when a TTL is set and its age is strictly below it:
            // with a TTL of 60000 ms, an item fetched 59999 ms ago is reused and one fetched 60000
            // ms ago is fetched again. Reused items get this call's locale, not the one they were
            // first fetched with.
            if (cached != null && productCacheTtlMillis != null
                    && System.currentTimeMillis() - cached.first < productCacheTtlMillis) {
                results.put(sku, Either.right(Maybe.of(new FetchedVirtualItem(cached.second, locale))));
            } else {
                toFetch.add(sku);
            }
        }
        final Queue<List<String>> chunks = new ConcurrentLinkedQueue<>();
        // Chunks are subList views over toFetch of up to maxItemsPerRequest SKUs each: 7 SKUs with
        // a limit of 3 give chunks of 3, 3 and 1.
        for (int from = 0; from < toFetch.size(); from += maxItemsPerRequest) {
            chunks.add(toFetch.subList(from, Math.min(toFetch.size(), from + maxItemsPerRequest)));
        }
        // Starting no more lanes than there are chunks avoids idle lanes: with 3 chunks and a
        // limit of 2, two lanes start and whichever finishes first takes the third. When every SKU
        // came from the cache there are no lanes, and allOf completes at once.
        final int lanes = maxParallelRequests > 0 ? Math.min(maxParallelRequests, chunks.size()) : chunks.size();
        final List<CompletableFuture<Void>> requests = new ArrayList<>();
        // Each lane fetches one chunk after another, so at most that many requests run at a time.
        for (int lane = 0; lane < lanes; lane++) {
            requests.add(fetchChunks(chunks, language, country, personalizedOnly, useGeoLocale, locale,
                    retryPolicy, executor, results));
        }
        // The shared concurrent map is copied into a new HashMap, so the caller gets its own
        // snapshot of the results.
        return CompletableFuture.allOf(requests.toArray(new CompletableFuture[0])).thenApply(ignored -> {
            if (watchLogger != null) watchLogger.accept(watch);
            return new HashMap<>(results);
        });
    }

    /** Fetches the queued chunks one after another until none is left. */
    @NonNull
    private CompletableFuture<Void> fetchChunks(
            @NonNull Queue<List<String>> chunks, @Nullable String language, @Nullable String country,
            boolean personalizedOnly, boolean useGeoLocale, @Nullable Locale locale,
            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy, @NonNull Executor executor,
            @NonNull Map<String, Either<Error, Maybe<FetchedVirtualItem>>> results) {
        // The queue is concurrent, so racing lanes each get a different chunk and no chunk is
        // fetched twice; an empty queue ends this lane.
        final List<String> chunk = chunks.poll();
        if (chunk == null) {
            return CompletableFuture.completedFuture(null);
        }
        // The chunk's SKUs are joined with commas into one skus parameter; language and country
        // are added only when given.
        final HttpUrl.Builder url = url("/items").addQueryParameter("skus", String.join(",", chunk))
                .addQueryParameter("personalized", String.valueOf(personalizedOnly))
                .addQueryParameter("geo_locale", String.valueOf(useGeoLocale));
        if (language != null) url.addQueryParameter("language", language);
        if (country != null) url.addQueryParameter("country", country);
        // Each attempt's error is turned into a BillingResult for the retry scheduler; after the
        // last failed attempt it becomes an Error again, holding only its debug message.
        return FutureUtils.runWithRetry(
                () -> FutureUtils.map(call(url, null, executor), result -> result.mapLeft(Error::toBillingResult), executor),
                retryPolicy, executor).thenCompose(answer -> {
            final Either<Error, Map<String, VirtualItemsResponse.Item>> items = answer
                    .mapLeft(failure -> Error.forMessage(failure.getDebugMessage()))
                    .flatMapRight(PrivonorStoreManager::parseItems);
            // Every SKU of the chunk gets an entry: the chunk's error when the request or parsing
            // failed, an empty Maybe when the answer lacked that SKU, or its item, which is also
            // cached with the current time.
            for (String sku : chunk) {
                results.put(sku, items.mapRight(found -> Maybe.ofNullable(found.get(sku)).map(item -> {
                    productCache.put(sku, Pair.create(System.currentTimeMillis(), item));
                    return new FetchedVirtualItem(item, locale);
                })));
            }
            // Recursing inside thenCompose chains the next request onto this one's completion, so
            // the lane's future completes only when the queue is drained.
            return fetchChunks(chunks, language, country, personalizedOnly, useGeoLocale, locale, retryPolicy,
                    executor, results);
        });
    }

    @NonNull
    private static Either<Error, Map<String, VirtualItemsResponse.Item>> parseItems(@NonNull JSONObject json) {
        // A missing items array or a malformed item turns the whole chunk into one error that
        // shows the raw answer; a SKU listed twice keeps its last item.
        try {
            final Map<String, VirtualItemsResponse.Item> items = new HashMap<>();
            for (VirtualItemsResponse.Item item : parseItemList(json.getJSONArray("items"))) {
                items.put(item.getSku(), item);
            }
            return Either.right(items);
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Unexpected items: %s", json));
        }
    }

    @NonNull
    private static List<VirtualItemsResponse.Item> parseItemList(@Nullable JSONArray array) throws JSONException {
        final List<VirtualItemsResponse.Item> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            final JSONObject price = item.optJSONObject("price");
            items.add(new VirtualItemsResponse.Item(
                    item.getString("sku"),
                    item.optString("name", item.getString("sku")),
                    item.has("type") ? item.getString("type") : null,
                    price != null ? new VirtualItemsResponse.Price(price.getString("amount"), price.getString("currency")) : null,
                    item.optInt("quantity", 1),
                    Collections.unmodifiableList(parseItemList(item.optJSONArray("content")))));
        }
        return items;
    }

    @NonNull
    private HttpUrl.Builder url(@NonNull String path) {
        // Every path is placed under the project's path, so "/items" becomes "/projects/" followed
        // by the project id and "/items".
        return Server.url("/projects/" + projectId.value + path);
    }

    /** A GET, or a POST of the body; decorated with the token and the analytics headers. */
    @NonNull
    private CompletableFuture<Either<Error, JSONObject>> call(@NonNull HttpUrl.Builder url, @Nullable RequestBody body,
                                                             @NonNull Executor executor) {
        final Request.Builder request = new Request.Builder().url(url.build());
        // Without a body the builder keeps its default method, GET.
        if (body != null) request.post(body);
        // The token is read at this moment, so a token changed later applies only to requests
        // built after the change.
        analytics.decorateRequest(request, authToken);
        return Server.send(request.build(), executor);
    }

    /** A new order: its id and the access token of its payment page. */
    static final class CreatedOrder {
        private final long orderId;
        @NonNull
        private final String token;

        CreatedOrder(long orderId, @NonNull String token) {
            this.orderId = orderId;
            this.token = token;
        }

        long getOrderId() {
            return orderId;
        }

        @NonNull
        String getToken() {
            return token;
        }
    }
}
