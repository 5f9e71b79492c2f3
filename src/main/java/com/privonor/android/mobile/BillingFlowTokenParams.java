/*
 * Holds the inputs for a purchase flow started from a payment token. A Builder collects the token,
 * an optional developer payload, an optional Boolean override and an optional canceller. Its build
 * trims the token, requires it through NonEmptyString.of and passes all four values to the private
 * constructor. The getters return the stored values unchanged.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

public final class BillingFlowTokenParams {

    /**
     * Wrapped in NonEmptyString, so a built instance always holds a token that passed build's
     * check; getPaymentToken unwraps it.
     */
    @NonNull
    private final NonEmptyString paymentTokenNe;
    @Nullable
    private final String developerPayload;

    /**
     * Boxed, so an unset null stays distinct from an explicit true or false.
     */
    @Nullable
    private final Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;
    @Nullable
    private final BillingFlowCanceller canceller;

    @NonNull
    public String getPaymentToken() {
        return paymentTokenNe.getString();
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Nullable
    public Boolean getInvokePurchasesUpdatedIfOrderIdMissingOverride() {
        return invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    @Nullable
    public BillingFlowCanceller getCanceller() {
        return canceller;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private BillingFlowTokenParams(@NonNull NonEmptyString paymentTokenNe,
                                   @Nullable String developerPayload,
                                   @Nullable Boolean invokePurchasesUpdatedIfOrderIdMissingOverride,
                                   @Nullable BillingFlowCanceller canceller) {
        this.paymentTokenNe = paymentTokenNe;
        this.developerPayload = developerPayload;
        this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
        this.canceller = canceller;
    }

    public static final class Builder {

        @Nullable
        private String paymentToken;
        @Nullable
        private String developerPayload;

        @Nullable
        private Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;
        @Nullable
        private BillingFlowCanceller canceller;

        private Builder() {
        }

        @NonNull
        public Builder setPaymentToken(@NonNull String paymentToken) {
            // No check here; a missing or blank token is caught only by build.
            this.paymentToken = paymentToken;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            // Stored as given: unlike the payload in BillingFlowParams, an empty string is not
            // turned into null.
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setInvokePurchasesUpdatedIfOrderIdMissingOverride(
                @Nullable Boolean invokePurchasesUpdatedIfOrderIdMissingOverride
        ) {
            this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
            return this;
        }

        @NonNull
        public Builder setCanceller(@Nullable BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        @NonNull
        public BillingFlowTokenParams build() throws IllegalArgumentException {
            // Whitespace is trimmed from both ends before the check, and a null token is passed on
            // as null. If NonEmptyString.of returns no value, build throws. The other three fields
            // are not validated.
            Optional<NonEmptyString> maybePaymentToken = NonEmptyString.of(this.paymentToken != null ? this.paymentToken.trim() : null);
            if (!maybePaymentToken.isPresent()) {
                throw new IllegalArgumentException("Payment token is required");
            }
            return new BillingFlowTokenParams(
                    maybePaymentToken.get(),
                    developerPayload,
                    invokePurchasesUpdatedIfOrderIdMissingOverride,
                    canceller
            );
        }
    }
}
