package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The claims of a JSON Web Token (header.payload.signature, each part base64url). The signature is
 * not checked; only the payload is read.
 */
@AnyThread
final class DecodedJWT {
    @NonNull
    private final JSONObject claims;

    /** The "exp" claim, in seconds since the UNIX epoch, when the token has one. */
    @NonNull
    Maybe<ExpiryTime> getExpiryTime() {
        return Maybe.when(claims.has("exp"), () -> ExpiryTime.ofEpochSecs(claims.optLong("exp")));
    }

    @NonNull
    static Either<Error, DecodedJWT> parse(@NonNull String token) {
        final String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return Either.left(Error.of("The token has %d parts instead of 3.", parts.length));
        }
        try {
            final byte[] payload = Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return Either.right(new DecodedJWT(new JSONObject(new String(payload, StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return Either.left(Error.of(e, "The token's payload can't be decoded."));
        }
    }

    private DecodedJWT(@NonNull JSONObject claims) {
        this.claims = claims;
    }
}
