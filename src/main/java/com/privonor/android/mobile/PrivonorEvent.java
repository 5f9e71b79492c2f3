package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Optional;
import java.util.UUID;

/**
 * An event of the store's purchase events feed: a payment, an order paid (which wraps its
 * payment), a payment too broken to use, or another kind.
 */
@AnyThread
public abstract class PrivonorEvent {
    private final int id;
    @NonNull
    private final JSONObject json;

    public int getId() {
        return id;
    }

    /** The event as the feed gave it. */
    @NonNull
    public Object getJson() {
        return json;
    }

    PrivonorEvent(int id, @NonNull JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** Reads a feed entry: "payment", "order_paid" with its "payment", or any other type. */
    @NonNull
    static PrivonorEvent fromJson(@NonNull JSONObject json) {
        final int id = json.optInt("id");
        switch (json.optString("type")) {
            case "payment":
                return Payment.parse(id, json);
            case "order_paid":
                final JSONObject payment = json.optJSONObject("payment");
                final PrivonorEvent inner = payment != null ? Payment.parse(id, payment) : new PaymentMangled(id, json);
                return inner instanceof Payment ? new OrderPaid(id, json, (Payment) inner) : new PaymentMangled(id, json);
            default:
                return new Other(id, json);
        }
    }

    /** A payment of a product. */
    public static final class Payment extends PrivonorEvent {
        @NonNull
        private final NonEmptyString sku;
        private final int quantity;
        @Nullable
        private final Long invoiceId;
        @Nullable
        private final Long orderId;

        /** A payment without a product SKU is mangled. */
        @NonNull
        static PrivonorEvent parse(int id, @NonNull JSONObject json) {
            final Optional<NonEmptyString> sku = NonEmptyString.of(json.optString("sku"));
            return sku.isPresent()
                    ? new Payment(id, json, sku.get(), json.optInt("quantity", 1),
                            json.has("invoice_id") ? json.optLong("invoice_id") : null,
                            json.has("order_id") ? json.optLong("order_id") : null)
                    : new PaymentMangled(id, json);
        }

        /** Empty for a payment made outside a payment page, such as a free item. */
        @NonNull
        public Optional<Long> getInvoiceId() {
            return Optional.ofNullable(invoiceId);
        }

        /** The purchase of this payment; its event id is this event's. */
        @NonNull
        Either<Error, Purchase> toPurchase() {
            final long invoice = invoiceId != null ? invoiceId : -1L;
            final long order = orderId != null ? orderId : -1L;
            final UUID signature = Purchase.generateSignature(invoice, order);
            if (signature == null) {
                return Either.left(Error.of("Failed to sign the purchase of event %d", getId()));
            }
            final JSONObject json = (JSONObject) getJson();
            return Purchase.create(sku, quantity, Purchase.Origin.LIVE, System.currentTimeMillis(), signature,
                    invoice, order, json.optString("developer_payload", null),
                    json.optString("external_transaction_id", null), null, null, getId(), json.toString(), null);
        }

        private Payment(int id, @NonNull JSONObject json, @NonNull NonEmptyString sku, int quantity,
                        @Nullable Long invoiceId, @Nullable Long orderId) {
            super(id, json);
            this.sku = sku;
            this.quantity = quantity;
            this.invoiceId = invoiceId;
            this.orderId = orderId;
        }
    }

    /** An order was paid; its payment carries this event's id. */
    public static final class OrderPaid extends PrivonorEvent {
        @NonNull
        private final Payment event;

        @NonNull
        public Payment getEvent() {
            return event;
        }

        private OrderPaid(int id, @NonNull JSONObject json, @NonNull Payment event) {
            super(id, json);
            this.event = event;
        }
    }

    /** A payment event that can't be read as one. */
    public static final class PaymentMangled extends PrivonorEvent {
        private PaymentMangled(int id, @NonNull JSONObject json) {
            super(id, json);
        }
    }

    /** An event of another type. */
    public static final class Other extends PrivonorEvent {
        private Other(int id, @NonNull JSONObject json) {
            super(id, json);
        }
    }
}
