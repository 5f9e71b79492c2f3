package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON object. Not thread-safe: one owner at a time.
 */
@AnyThread
final class Json {
    @NonNull
    private final JSONObject object;

    @NonNull
    static Either<Error, Json> parse(@NonNull String text) {
        try {
            return Either.right(new Json(new JSONObject(text)));
        } catch (JSONException e) {
            return Either.left(Error.of(e, "Not a JSON object"));
        }
    }

    @NonNull
    static Json empty() {
        return new Json(new JSONObject());
    }

    @NonNull
    Iterable<String> getKeys() {
        final List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    /**
     * The strings of the array under the key, each entry read as its text; empty when the key holds
     * no array.
     */
    @NonNull
    Collection<String> getStringList(@NonNull String key) {
        final JSONArray array = object.optJSONArray(key);
        final List<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) strings.add(array.optString(i));
        return strings;
    }

    @NonNull
    Json put(@NonNull String key, @NonNull Collection<String> values) throws JSONException {
        object.put(key, new JSONArray(values));
        return this;
    }

    /** The underlying org.json object; its toString is the JSON text. */
    @NonNull
    Object unwrap() {
        return object;
    }

    private Json(@NonNull JSONObject object) {
        this.object = object;
    }
}
