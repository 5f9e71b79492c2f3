/*
 * Checks TokenValue's expiry handling: the exp claim of a JWT payload sets the expiry, a custom
 * expiry overrides it, a token whose expiry can't be read counts as not expired, and an empty or
 * null string is refused with a Left.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class TokenValueTest {
    /**
     * Epoch seconds, read once when the class loads, so NOW + 600 lies ahead of and NOW - 1 behind
     * the time isExpired reads.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    /**
     * Builds an unsigned token: unpadded base64url of a {"alg":"none"} header and of the payload,
     * joined by dots and ending in an empty signature part.
     */
    static String jwt(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Test
    public void expiryIsReadFromTheJwt() {
        TokenValue fresh = TokenValue.of(jwt("{\"exp\":" + (NOW + 600) + "}")).getRight();
        TokenValue stale = TokenValue.of(jwt("{\"exp\":" + (NOW - 1) + "}")).getRight();
        assertEquals(NOW + 600, fresh.getExpiryTime().get().toEpochSecs());
        assertFalse(fresh.isExpired(null));
        assertTrue(stale.isExpired(null));
    }

    @Test
    public void customExpiryWins() {
        TokenValue stale = TokenValue.of(jwt("{\"exp\":" + (NOW - 1) + "}")).getRight();
        TokenValue overridden = stale.withCustomExpiryTime(ExpiryTime.ofEpochSecs(NOW + 60));
        assertFalse(overridden.isExpired(null));
    }

    @Test
    public void unresolvableExpiryCountsAsNotExpired() {
        assertFalse(TokenValue.of(jwt("{\"sub\":\"a\"}")).getRight().isExpired(null));
        // Malformed tokens are still accepted as values; only their expiry is missing, which
        // isExpired treats as not expired.
        assertFalse(TokenValue.of("no.jwt").getRight().isExpired(null));
        assertFalse(TokenValue.of("a.%%%.c").getRight().getExpiryTime().isPresent());
        assertTrue(TokenValue.of("").isLeft());
        assertTrue(TokenValue.of((String) null).isLeft());
    }
}
