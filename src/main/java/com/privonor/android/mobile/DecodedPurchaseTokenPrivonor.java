/*
 * Turns a base64url purchase token into its SKU and its optional original order id and invoice id.
 * The constructor is private, so parse is the only way to build one. parse tells apart tokens that
 * can't be decoded, which give a Left, from decodable tokens without a SKU, which give an empty
 * Optional.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * A purchase token as Purchase.getPurchaseToken makes it: base64url JSON with the SKU, the store
 * order id and the invoice id.
 */
@AnyThread
final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {
    @NonNull
    private final NonEmptyString skuNe;
    @NonNull
    private final Optional<Long> originalOrderId;
    @NonNull
    private final Optional<Long> invoiceId;

    /**
     * A token that is not base64url JSON is an error; one that names no SKU decodes to nothing.
     */
    @NonNull
    static Either<Error, Optional<DecodedPurchaseTokenPrivonor>> parse(@NonNull String token) {
        final JSONObject json;
        try {
            // Base64.decode throws IllegalArgumentException on bad base64 and the JSONObject
            // constructor throws JSONException on bad JSON; the catch turns both into the Left.
            json = new JSONObject(new String(
                    Base64.decode(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Not a purchase token: %s", token));
        }
        // optString yields the empty string for a missing sku, so such a token maps to no value.
        // For the ids, has only checks that the key exists, and optLong gives 0 for a value that
        // is not a number, so an invoiceId holding the string x decodes to Optional.of(0L).
        return Either.right(NonEmptyString.of(json.optString("sku")).map(sku -> new DecodedPurchaseTokenPrivonor(
                sku,
                json.has("originalOrderId") ? Optional.of(json.optLong("originalOrderId")) : Optional.empty(),
                json.has("invoiceId") ? Optional.of(json.optLong("invoiceId")) : Optional.empty())));
    }

    @NonNull
    @Override
    String getSku() {
        return skuNe.getString();
    }

    @NonNull
    NonEmptyString getSkuNe() {
        return skuNe;
    }

    @NonNull
    Optional<Long> getOriginalOrderId() {
        return originalOrderId;
    }

    @NonNull
    Optional<Long> getInvoiceId() {
        return invoiceId;
    }

    @NonNull
    @Override
    public String toString() {
        return StringUtils.format("sku=%s original_order_id=%s invoice_id=%s", skuNe,
                originalOrderId.map(String::valueOf).orElse("n/a"), invoiceId.map(String::valueOf).orElse("n/a"));
    }

    private DecodedPurchaseTokenPrivonor(@NonNull NonEmptyString skuNe, @NonNull Optional<Long> originalOrderId,
                                         @NonNull Optional<Long> invoiceId) {
        this.skuNe = skuNe;
        this.originalOrderId = originalOrderId;
        this.invoiceId = invoiceId;
    }
}
