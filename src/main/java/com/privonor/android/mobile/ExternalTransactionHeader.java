/*
 * Groups the parts that identify an external transaction: its ID, its token, the product details
 * it refers to, and a reportable flag. All fields are final and set once by the package-private
 * constructor.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

final class ExternalTransactionHeader {
    @NonNull
    private final ExternalTransactionId id;

    @NonNull
    private final ExternalTransactionToken token;

    @NonNull
    private final ProductDetails productDetails;

    private final boolean reportable;

    @NonNull
    public ExternalTransactionId getId() {
        return id;
    }

    @NonNull
    public ExternalTransactionToken getToken() {
        return token;
    }

    @NonNull
    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public boolean isReportable() {
        return reportable;
    }

    /**
     * The ID and token types have private constructors, so any instance passed here came through
     * their create methods, which reject null and empty strings.
     */
    ExternalTransactionHeader(@NonNull final ExternalTransactionId id,
                              @NonNull final ExternalTransactionToken token,
                              @NonNull final ProductDetails productDetails,
                              final boolean reportable) {
        this.id = id;
        this.token = token;
        this.productDetails = productDetails;
        this.reportable = reportable;
    }
}
