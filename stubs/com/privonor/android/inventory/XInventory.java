/*
 * Replacement of the maker's inventory library (not served anywhere), with only the calls this
 * project makes. It reads and consumes the signed-in user's inventory at the backend, signing its
 * requests with the session the login library (XLogin) holds. Callbacks run on a background
 * thread. The backend's address is the system property "privonor.backend.url".
 */
package com.privonor.android.inventory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.callback.ConsumeItemCallback;
import com.privonor.android.inventory.callback.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.login.XLogin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class XInventory {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Executor IO = Executors.newCachedThreadPool();

    private XInventory() {}

    /** One page of the inventory: at most limit items, from the offset-th. */
    public static void getInventory(@NonNull GetInventoryCallback callback, int limit, int offset) {
        IO.execute(() -> {
            try {
                final JSONArray array = send(new Request.Builder()
                        .url(baseUrl() + "/inventory?limit=" + limit + "&offset=" + offset)).getJSONArray("items");
                final List<InventoryResponse.Item> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    items.add(new InventoryResponse.Item(
                            item.optString("sku", null),
                            item.has("type") ? enumOrNull(InventoryResponse.Item.Type.class, item.getString("type")) : null,
                            enumOrNull(InventoryResponse.Item.VirtualItemType.class, item.optString("virtual_item_type", "consumable")),
                            item.has("quantity") ? item.getLong("quantity") : null));
                }
                callback.onSuccess(new InventoryResponse(items));
            } catch (Exception e) {
                callback.onError(e, e.getMessage());
            }
        });
    }

    /** Consumes units of the SKU. The third argument is not used. */
    public static void consumeItem(@NonNull String sku, long quantity, @Nullable Object unused,
                                   @NonNull ConsumeItemCallback callback) {
        IO.execute(() -> {
            try {
                send(new Request.Builder().url(baseUrl() + "/inventory/consume").post(RequestBody.create(
                        new JSONObject().put("sku", sku).put("quantity", quantity).toString(),
                        MediaType.get("application/json; charset=utf-8"))));
                callback.onSuccess();
            } catch (Exception e) {
                callback.onError(e, e.getMessage());
            }
        });
    }

    @NonNull
    private static JSONObject send(@NonNull Request.Builder request) throws Exception {
        final String token = XLogin.getToken();
        if (token == null) throw new IllegalStateException("No user is signed in");
        try (Response response = HTTP.newCall(request.addHeader("Authorization", "Bearer " + token).build()).execute()) {
            final String body = response.body().string();
            if (!response.isSuccessful()) throw new IOException("Inventory request refused (" + response.code() + "): " + body);
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    @Nullable
    private static <E extends Enum<E>> E enumOrNull(@NonNull Class<E> type, @NonNull String name) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NonNull
    private static String baseUrl() {
        final String url = System.getProperty("privonor.backend.url");
        if (url == null) throw new IllegalStateException("The backend address is not set (privonor.backend.url)");
        return url;
    }
}
