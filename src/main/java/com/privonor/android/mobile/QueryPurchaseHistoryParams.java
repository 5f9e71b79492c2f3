/*
 * Carries no data. The builder has no setters, and each build returns a new empty instance.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/** Inputs to a purchase history query; it takes none. */
public final class QueryPurchaseHistoryParams {
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private QueryPurchaseHistoryParams() {}

    public static final class Builder {
        private Builder() {}

        @NonNull
        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams();
        }
    }
}
