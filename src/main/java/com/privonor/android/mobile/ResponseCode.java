/*
 * Maps the integer codes of BillingClient.BillingResponseCode to named constants with a linear
 * search in fromResponseCode, falling back to UNKNOWN.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Names the response codes of a BillingResult; a code with no name here is UNKNOWN.
 */
enum ResponseCode {
    FEATURE_NOT_SUPPORTED(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED),
    SERVICE_DISCONNECTED(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
    OK(BillingClient.BillingResponseCode.OK),
    USER_CANCELED(BillingClient.BillingResponseCode.USER_CANCELED),
    ITEM_UNAVAILABLE(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
    DEVELOPER_ERROR(BillingClient.BillingResponseCode.DEVELOPER_ERROR),
    ERROR(BillingClient.BillingResponseCode.ERROR),
    ITEM_NOT_OWNED(BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
    NETWORK_ERROR(BillingClient.BillingResponseCode.NETWORK_ERROR),
    UNKNOWN(Integer.MIN_VALUE);

    private final int code;

    ResponseCode(int code) {
        this.code = code;
    }

    @NonNull
    static ResponseCode fromResponseCode(int code) {
        // Scans in declaration order, so if two constants shared a code, the first declared would
        // win. An input of Integer.MIN_VALUE matches UNKNOWN itself.
        for (ResponseCode value : values()) {
            if (value.code == code) return value;
        }
        return UNKNOWN;
    }
}
