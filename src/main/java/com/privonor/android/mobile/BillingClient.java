package com.privonor.android.mobile;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The library's public entry.
 */
public final class BillingClient {

    /** Response codes of a BillingResult. */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    @IntDef({
            BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.OK,
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ERROR,
            BillingResponseCode.ITEM_NOT_OWNED,
            BillingResponseCode.NETWORK_ERROR,
    })
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    /** Features that isFeatureSupported answers for. */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    @StringDef({
            FeatureType.SUBSCRIPTIONS,
            FeatureType.SUBSCRIPTIONS_UPDATE,
            FeatureType.ALTERNATE_BILLING_ONLY,
            FeatureType.PRODUCT_DETAILS,
            FeatureType.IN_APP_MESSAGING,
            FeatureType.PRICE_CHANGE_CONFIRMATION,
            FeatureType.BILLING_CONFIG,
    })
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String ALTERNATE_BILLING_ONLY = "jjj";
        String PRODUCT_DETAILS = "fff";
        String IN_APP_MESSAGING = "bbb";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String BILLING_CONFIG = "ggg";
    }
}
