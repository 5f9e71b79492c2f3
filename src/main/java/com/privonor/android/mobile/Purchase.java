package com.privonor.android.mobile;

import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A purchase of a product. An id below zero means the id is absent: getOrderId gives the invoice
 * id and getOriginalOrderId the store order id, each as text, or null when absent.
 */
@AnyThread
public final class Purchase {
    /** Where a purchase comes from: a payment just made, or the inventory. */
    public enum Origin { LIVE, RESTORED }

    @Nullable
    private final NonEmptyString sku;
    private final int quantity;
    @NonNull
    private final Origin origin;
    private final long purchaseTime;
    @NonNull
    private final UUID signature;
    private final long invoiceId;
    private final long orderId;
    @Nullable
    private final String developerPayload;
    @Nullable
    private final String externalTransactionId;
    @NonNull
    private final AccountIdentifiers accountIdentifiers;
    @Nullable
    private final Integer purchaseEventId;
    @Nullable
    private final String originalJson;

    /** The purchased product; empty when the payment named none. */
    @NonNull
    public List<String> getProducts() {
        return sku != null ? Collections.singletonList(sku.getString()) : Collections.emptyList();
    }

    public int getQuantity() {
        return quantity;
    }

    @NonNull
    public Origin getOrigin() {
        return origin;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    public String getSignature() {
        return signature.toString();
    }

    /** The invoice id, or null without one. */
    @Nullable
    public String getOrderId() {
        return invoiceId >= 0 ? String.valueOf(invoiceId) : null;
    }

    /** The store order id, or null without one. */
    @Nullable
    public String getOriginalOrderId() {
        return orderId >= 0 ? String.valueOf(orderId) : null;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Nullable
    public String getExternalTransactionId() {
        return externalTransactionId;
    }

    @NonNull
    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    @Nullable
    public String getOriginalJson() {
        return originalJson;
    }

    /** The id of the feed event this purchase came from; empty for other purchases. */
    @NonNull
    public Optional<Integer> getPurchaseEventId() {
        return Optional.ofNullable(purchaseEventId);
    }

    /**
     * Names this purchase for consume and validate: the product, the ids and the signature, as
     * base64url JSON that DecodedPurchaseTokenPrivonor reads back.
     */
    @NonNull
    public String getPurchaseToken() {
        try {
            final JSONObject json = new JSONObject()
                    .put("sku", sku != null ? sku.getString() : "")
                    .put("signature", signature.toString());
            if (orderId >= 0) json.put("originalOrderId", orderId);
            if (invoiceId >= 0) json.put("invoiceId", invoiceId);
            return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return StringUtils.format("Purchase(products=%s quantity=%d order_id=%s original_order_id=%s origin=%s)",
                getProducts(), quantity, getOrderId(), getOriginalOrderId(), origin);
    }

    /**
     * The signature both ids yield, the same for the same pair; null when it can't be computed.
     */
    @Nullable
    static UUID generateSignature(long invoiceId, long orderId) {
        try {
            return UUID.nameUUIDFromBytes(
                    ("purchase:" + invoiceId + ":" + orderId).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | InternalError e) {
            return null;
        }
    }

    @NonNull
    static Either<BillingResult, Purchase> createForPrivonor(
            @NonNull NonEmptyString sku, int quantity, @NonNull Origin origin, long purchaseTimeMillis,
            @NonNull UUID signature, long invoiceId, long orderId, @Nullable String developerPayload,
            @Nullable String externalTransactionId, @Nullable String obfuscatedAccountId,
            @Nullable String obfuscatedProfileId, @Nullable Integer purchaseEventId,
            @Nullable String originalJson) {
        return create(sku, quantity, origin, purchaseTimeMillis, signature, invoiceId, orderId,
                developerPayload, externalTransactionId, obfuscatedAccountId, obfuscatedProfileId,
                purchaseEventId, originalJson, null)
                .mapLeft(Error::toBillingResult);
    }

    /** One unit restored from the inventory, bought now. */
    @NonNull
    static Either<BillingResult, Purchase> createForPrivonor(
            @NonNull NonEmptyString sku, @NonNull UUID signature, long invoiceId, long orderId,
            @Nullable String developerPayload, @Nullable String externalTransactionId,
            @Nullable String obfuscatedAccountId, @Nullable String obfuscatedProfileId,
            @Nullable Integer purchaseEventId, @Nullable String originalJson) {
        return createForPrivonor(sku, 1, Origin.RESTORED, System.currentTimeMillis(), signature, invoiceId,
                orderId, developerPayload, externalTransactionId, obfuscatedAccountId, obfuscatedProfileId,
                purchaseEventId, originalJson);
    }

    /** A quantity below one is refused. The package name is not kept: it is this app's. */
    @NonNull
    static Either<Error, Purchase> create(
            @Nullable NonEmptyString sku, int quantity, @NonNull Origin origin, long purchaseTimeMillis,
            @NonNull UUID signature, long invoiceId, long orderId, @Nullable String developerPayload,
            @Nullable String externalTransactionId, @Nullable String obfuscatedAccountId,
            @Nullable String obfuscatedProfileId, @Nullable Integer purchaseEventId,
            @Nullable String originalJson, @Nullable String packageName) {
        if (quantity < 1) {
            return Either.left(Error.of("A purchase needs a quantity of at least 1 (sku=%s quantity=%d)", sku, quantity));
        }
        return Either.right(new Purchase(sku, quantity, origin, purchaseTimeMillis, signature, invoiceId, orderId,
                developerPayload, externalTransactionId,
                new AccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId),
                purchaseEventId, originalJson));
    }

    private Purchase(@Nullable NonEmptyString sku, int quantity, @NonNull Origin origin, long purchaseTime,
                     @NonNull UUID signature, long invoiceId, long orderId, @Nullable String developerPayload,
                     @Nullable String externalTransactionId, @NonNull AccountIdentifiers accountIdentifiers,
                     @Nullable Integer purchaseEventId, @Nullable String originalJson) {
        this.sku = sku;
        this.quantity = quantity;
        this.origin = origin;
        this.purchaseTime = purchaseTime;
        this.signature = signature;
        this.invoiceId = invoiceId;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.accountIdentifiers = accountIdentifiers;
        this.purchaseEventId = purchaseEventId;
        this.originalJson = originalJson;
    }
}
