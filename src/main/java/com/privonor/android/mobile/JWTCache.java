package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps decoded tokens, so a token is parsed once. Failures are not kept. After shutdown every
 * decode parses again and nothing is kept.
 */
@AnyThread
final class JWTCache {
    private static final int DEFAULT_MAX_ENTRIES = 16;

    private final int maxEntries;
    @NonNull
    private final Map<String, DecodedJWT> decoded = new LinkedHashMap<>(16, 0.75f, true);
    private boolean shutDown;

    /**
     * @param maxEntries how many tokens are kept, the least recently used going first; 0 keeps
     *                   the default of 16, and a negative value is refused.
     * @param seed       already decoded tokens to start with, or null.
     */
    @NonNull
    static Either<Error, JWTCache> create(@NonNull Context context, int maxEntries,
                                          @Nullable Map<String, DecodedJWT> seed) {
        if (maxEntries < 0) {
            return Either.left(Error.of("The JWT cache size can't be negative (size=%d)", maxEntries));
        }
        final JWTCache cache = new JWTCache(maxEntries == 0 ? DEFAULT_MAX_ENTRIES : maxEntries);
        if (seed != null) seed.forEach(cache::keep);
        return Either.right(cache);
    }

    @NonNull
    Either<Error, DecodedJWT> decode(@NonNull String token) {
        synchronized (decoded) {
            final DecodedJWT known = decoded.get(token);
            if (known != null) return Either.right(known);
        }
        final Either<Error, DecodedJWT> parsed = DecodedJWT.parse(token);
        parsed.ifRight(jwt -> keep(token, jwt));
        return parsed;
    }

    void shutdown() {
        synchronized (decoded) {
            shutDown = true;
            decoded.clear();
        }
    }

    private void keep(@NonNull String token, @NonNull DecodedJWT jwt) {
        synchronized (decoded) {
            if (shutDown) return;
            decoded.put(token, jwt);
            if (decoded.size() > maxEntries) {
                decoded.remove(decoded.keySet().iterator().next());
            }
        }
    }

    private JWTCache(int maxEntries) {
        this.maxEntries = maxEntries;
    }
}
