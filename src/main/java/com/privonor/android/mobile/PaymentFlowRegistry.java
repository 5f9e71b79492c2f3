package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nonces of the payment flows in progress, each with whether the flow's return URL carries it.
 */
@AnyThread
final class PaymentFlowRegistry {
    /** TAGGED: the return URL carries the nonce as __xrn; NON_TAGGED: it does not. */
    enum NonceType { NON_TAGGED, TAGGED }

    @NonNull
    private static final Map<String, NonceType> PAYMENTS = new ConcurrentHashMap<>();

    private PaymentFlowRegistry() {}

    static void registerPayment(@NonNull String nonce, @NonNull NonceType type) {
        PAYMENTS.put(nonce, type);
    }

    static void unregisterPayment(@NonNull String nonce) {
        PAYMENTS.remove(nonce);
    }
}
