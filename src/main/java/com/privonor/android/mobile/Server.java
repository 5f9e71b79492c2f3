/*
 * Talks to the payment backend over HTTP. url builds addresses from a system property, and send
 * runs a blocking call on a caller-supplied executor, turning the outcome into an Either with an
 * Error on the left. The two query methods combine send with parsers that turn the JSON answer
 * into OrderStatusInfo or OrderDetails. Errors thrown while building a URL are caught and returned
 * as a completed left, and HTTP or JSON failures become lefts inside send. One OkHttpClient serves
 * every request.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The backend's endpoints for payments, and the HTTP plumbing the backend clients share. The
 * backend's address is the system property privonor.backend.url.
 */
@AnyThread
final class Server {
    @NonNull
    static final String BASE_URL_PROPERTY = "privonor.backend.url";

    /**
     * One client for all requests, so its connection pool and dispatcher threads are reused, as
     * OkHttp recommends.
     */
    @NonNull
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Server() {}

    /** The backend's URL with the path; fails when the address is not set. */
    @NonNull
    static HttpUrl.Builder url(@NonNull String path) {
        // Read on every call, so a change to the property takes effect from the next request on.
        final String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null) {
            throw new IllegalStateException("The backend address is not set (" + BASE_URL_PROPERTY + ")");
        }
        // The path is joined by plain concatenation, so a base that ends in a slash, joined to a
        // path that starts with one, gives a double slash. HttpUrl.get throws
        // IllegalArgumentException for a malformed result, and the query methods catch that as a
        // RuntimeException.
        return HttpUrl.get(base + path).newBuilder();
    }

    /**
     * Sends the request on the executor. A 2xx answer gives its JSON body (an empty object for
     * none); any other answer gives an error with the backend's message, recoverable for 5xx
     * answers and failed connections.
     */
    @NonNull
    static CompletableFuture<Either<Error, JSONObject>> send(@NonNull Request request, @NonNull Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            // execute blocks until the answer arrives, which is why the call runs inside
            // supplyAsync on the given executor. try-with-resources closes the response on every
            // path.
            try (Response response = HTTP.newCall(request).execute()) {
                // Read before the status check because both branches need the text. An OkHttp body
                // can be consumed only once.
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    // An empty success body, as with a 204 answer, becomes an empty object, so
                    // parsers see JSON instead of a parse failure.
                    return Either.right(body.isEmpty() ? new JSONObject() : new JSONObject(body));
                }
                // A JSON error body with errorMessage gives that text, and a JSON body without it
                // gives the whole body. A body that is not a JSON object throws here, so the
                // answer is reported by the catch below as ABSOLUTE, whatever its status.
                final String message = body.isEmpty() ? "" : new JSONObject(body).optString("errorMessage", body);
                // isSuccessful covers only 200 to 299. For example, a 503 answer gives a
                // RECOVERABLE error and a 404 an ABSOLUTE one.
                return Either.left(Error.of("%s %s answered %d: %s", request.method(), request.url().encodedPath(),
                                response.code(), message)
                        .withRecoverability(response.code() >= 500 ? Recoverability.RECOVERABLE : Recoverability.ABSOLUTE));
            } catch (IOException | JSONException e) {
                // An IOException, such as a refused connection or a socket timeout, classifies as
                // RECOVERABLE. A JSONException classifies as ABSOLUTE.
                return Either.left(Error.of(e, "%s %s failed", request.method(), request.url().encodedPath())
                        .withRecoverability(Recoverability.classifyThrowable(e)));
            }
        }, executor);
    }

    /** The invoices of the order the payment token belongs to. */
    @NonNull
    static CompletableFuture<Either<Error, OrderStatusInfo>> queryOrderStatusAsync(@NonNull AccessToken token,
                                                                                  boolean sandbox,
                                                                                  @NonNull Executor executor) {
        final CompletableFuture<Either<Error, JSONObject>> answer;
        // url and the request builder can throw before any future exists, for instance when the
        // property is unset. The catch turns that into an already completed left instead of an
        // exception for the caller.
        try {
            answer = send(new Request.Builder().url(url("/paystation/status")
                    .addQueryParameter("token", token.getToken())
                    .addQueryParameter("sandbox", String.valueOf(sandbox)).build()).build(), executor);
        } catch (RuntimeException e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to query the order status"));
        }
        return FutureUtils.map(answer, result -> result.flatMapRight(Server::parseOrderStatus), executor);
    }

    /** The items of a completed order, as the payment token sees them. */
    @NonNull
    static CompletableFuture<Either<Error, OrderDetails>> queryOrderDetailsAsync(long completedOrderId,
                                                                                @NonNull ProjectId projectId,
                                                                                @NonNull AccessToken token,
                                                                                @NonNull Executor executor) {
        final CompletableFuture<Either<Error, JSONObject>> answer;
        try {
            // The token is passed through addQueryParameter, which percent-encodes it. The ids are
            // placed straight into the path.
            answer = send(new Request.Builder().url(url("/projects/" + projectId.value + "/orders/" + completedOrderId
                    + "/details").addQueryParameter("token", token.getToken()).build()).build(), executor);
        } catch (RuntimeException e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to query the order details"));
        }
        return FutureUtils.map(answer, result -> result.flatMapRight(Server::parseOrderDetails), executor);
    }

    @NonNull
    private static Either<Error, OrderStatusInfo> parseOrderStatus(@NonNull JSONObject json) {
        try {
            // A missing or non-array invoices field rejects the whole answer. An empty array gives
            // an order with no invoices.
            final JSONArray array = json.getJSONArray("invoices");
            final List<OrderStatusInfo.Invoice> invoices = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject invoice = array.getJSONObject(i);
                // status and id are required, and an invoice without them rejects the whole
                // answer. has is also true for an explicit JSON null, and getLong then throws, so
                // a null completed_order_id rejects the answer too.
                invoices.add(new OrderStatusInfo.Invoice(
                        InvoicesDataResponse.Status.fromValue(invoice.getString("status")),
                        invoice.getLong("id"),
                        invoice.has("completed_order_id") ? invoice.getLong("completed_order_id") : null));
            }
            // Wrapped so that callers of getInvoices cannot change the parsed list.
            return Either.right(new OrderStatusInfo(Collections.unmodifiableList(invoices)));
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Unexpected order status: %s", json));
        }
    }

    @NonNull
    private static Either<Error, OrderDetails> parseOrderDetails(@NonNull JSONObject json) {
        try {
            final JSONArray array = json.getJSONArray("items");
            final List<OrderDetails.Item> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                // Items whose sku NonEmptyString.of turns down are skipped instead of failing the
                // parse. A missing or non-numeric quantity counts as 1.
                final Optional<NonEmptyString> sku = NonEmptyString.of(item.optString("sku"));
                if (sku.isPresent()) items.add(new OrderDetails.Item(sku.get(), item.optInt("quantity", 1)));
            }
            return Either.right(new OrderDetails(items));
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Unexpected order details: %s", json));
        }
    }

    /** The invoices of an order; none until a payment was tried. */
    static final class OrderStatusInfo {
        @NonNull
        private final List<Invoice> invoices;

        @NonNull
        List<Invoice> getInvoices() {
            return invoices;
        }

        OrderStatusInfo(@NonNull List<Invoice> invoices) {
            this.invoices = invoices;
        }

        /**
         * One invoice from the status answer: its status, its id and, once done, the store order
         * it completed.
         */
        static final class Invoice {
            @NonNull
            private final InvoicesDataResponse.Status status;
            private final long invoiceId;
            @Nullable
            private final Long completedOrderId;

            Invoice(@NonNull InvoicesDataResponse.Status status, long invoiceId, @Nullable Long completedOrderId) {
                this.status = status;
                this.invoiceId = invoiceId;
                this.completedOrderId = completedOrderId;
            }

            @NonNull
            InvoicesDataResponse.Status getStatus() {
                return status;
            }

            long getInvoiceId() {
                return invoiceId;
            }

            /** The store order a done invoice completed. */
            @NonNull
            Optional<Long> getCompletedOrderId() {
                return Optional.ofNullable(completedOrderId);
            }
        }
    }

    /** What a completed order bought. */
    static final class OrderDetails {
        @NonNull
        private final List<Item> items;

        @NonNull
        List<Item> getItems() {
            return items;
        }

        OrderDetails(@NonNull List<Item> items) {
            this.items = items;
        }

        static final class Item {
            @NonNull
            private final NonEmptyString skuNe;
            /**
             * Not range-checked, so a zero or negative quantity from the backend is kept as sent.
             */
            private final int quantity;

            Item(@NonNull NonEmptyString skuNe, int quantity) {
                this.skuNe = skuNe;
                this.quantity = quantity;
            }

            @NonNull
            NonEmptyString getSkuNe() {
                return skuNe;
            }

            int getQuantity() {
                return quantity;
            }
        }
    }
}
