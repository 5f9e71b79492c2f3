/*
 * Collects, checks and freezes the inputs for launching a purchase. A caller gets a Builder from
 * newBuilder and sets product entries, optional account and profile ids, a subscription update,
 * transaction data, custom key-value parameters, a forced payment method id and a canceller. Then
 * build validates the custom parameters and the product list and passes the values to the
 * package-private constructor. Each product entry comes from ProductDetailsParams.Builder, which
 * derives an offer token from the product's one-time offer. A subscription update comes from
 * SubscriptionUpdateParams.Builder, which demands exactly one way of naming the old purchase. The
 * built object exposes its values as package-private final fields.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * All fields are final and set once by the constructor. The custom parameters map is wrapped
 * read-only, while the product list is kept as the copy the builder made.
 */
public final class BillingFlowParams {

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Mutable and reusable: build does not reset anything, so it can be called again, and each
     * call validates the current state afresh.
     */
    public static final class Builder {

        private boolean isOfferPersonalized = false;
        @Nullable
        private String obfuscatedAccountId = null;
        @Nullable
        private String obfuscatedProfileId = null;
        /**
         * Kept as a builder rather than the built value, so build produces a fresh
         * SubscriptionUpdateParams and runs its checks again.
         */
        @Nullable
        private SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder;
        @Nullable
        private String developerPayload = null;
        @Nullable
        private String externalTransactionId = null;
        @Nullable
        private String externalTransactionToken = null;
        @Nullable
        private String trackingId = null;
        /**
         * Insertion-ordered, so parameters keep the order they were added in. The constructor
         * copies it, so later edits to this builder do not reach an object already built.
         */
        @NonNull
        private final Map<String, String> customParameters = new LinkedHashMap<>();
        @Nullable
        private Integer paymentMethodId = null;
        @Nullable
        private BillingFlowCanceller canceller;

        /**
         * Stays empty until setProductDetailsParamsList gets a non-empty list, and build throws
         * while it is empty.
         */
        @NonNull
        private Optional<List<ProductDetailsParams>> maybeProductDetailsParamsList = Optional.empty();

        Builder() {
        }

        @SuppressWarnings("ReferenceEquality")
        @NonNull
        Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        /**
         * Optional identifier of the user initiating the purchase operation.
         * Obfuscated string should uniquely identify the user from your app.
         *
         * @param obfuscatedAccountId
         */
        @SuppressWarnings("ReferenceEquality")
        @NonNull
        public Builder setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
            // Empty strings are stored as null, so "" and null both leave the account id unset.
            this.obfuscatedAccountId = TextUtils.isEmpty(obfuscatedAccountId) ? null : obfuscatedAccountId;
            return this;
        }

        /**
         * Optional identifier of the users profile that is associated with this purchase.
         * Obfuscated string should uniquely identify the users profile from your app.
         *
         * @param obfuscatedProfileId Identifier of the users profile that is associated
         *                            with this purchase.
         */
        @SuppressWarnings("ReferenceEquality")
        @NonNull
        public Builder setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
            // Same empty-to-null rule as the account id.
            this.obfuscatedProfileId = TextUtils.isEmpty(obfuscatedProfileId) ? null : obfuscatedProfileId;
            return this;
        }

        @NonNull
        public Builder setProductDetailsParamsList(@NonNull List<ProductDetailsParams> productDetailsParamsList) {
            // A non-empty list is copied into a new ArrayList, so later changes to the caller's
            // list do not affect this builder. An empty list leaves the Optional empty, which
            // discards any list set earlier and makes build throw. Example: passing a list of two
            // entries and then an empty list drops the two entries.
            maybeProductDetailsParamsList = Optional.of(productDetailsParamsList)
                    .filter(list -> !list.isEmpty())
                    .map(list -> new ArrayList<>(list));
            return this;
        }

        @SuppressWarnings("ReferenceEquality")
        @NonNull
        Builder setSubscriptionUpdateParams(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
            // Copies the given params into a fresh builder. BillingFlowParams.build calls its
            // build again, so the exactly-one-identifier check is enforced at that point too.
            subscriptionUpdateParamsBuilder = new SubscriptionUpdateParams.Builder(subscriptionUpdateParams);
            return this;
        }

        @SuppressWarnings({"ReferenceEquality", "unused"})
        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            // Empty strings become null here, as for the other string setters.
            this.developerPayload = TextUtils.isEmpty(developerPayload) ? null : developerPayload;
            return this;
        }

        @SuppressWarnings({"ReferenceEquality"})
        @NonNull
        public Builder setExternalTransactionId(@Nullable String externalTransactionId) {
            // Empty strings become null, so "" never reaches the built params.
            this.externalTransactionId = TextUtils.isEmpty(externalTransactionId) ? null : externalTransactionId;
            return this;
        }

        @SuppressWarnings("ReferenceEquality")
        @NonNull
        public Builder setTrackingId(@Nullable String trackingId) {
            // Empty strings become null.
            this.trackingId = TextUtils.isEmpty(trackingId) ? null : trackingId;
            return this;
        }

        @NonNull
        public Builder setCustomParameters(@Nullable Map<String, String> customParameters) {
            // Replaces rather than merges: the current map is cleared first, and a null argument
            // leaves it empty.
            this.customParameters.clear();
            if (customParameters != null) {
                this.customParameters.putAll(customParameters);
            }
            return this;
        }

        @NonNull
        public Builder addCustomParameter(@NonNull String key, @NonNull String value) {
            // A repeated key overwrites the earlier value but keeps its original position in the
            // ordered map. Keys are checked only in build.
            this.customParameters.put(key, value);
            return this;
        }

        @NonNull
        public Builder setForcePaymentMethodId(@Nullable Integer paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
            return this;
        }

        @NonNull
        public Builder setExternalTransactionToken(@Nullable String externalTransactionToken) {
            // Empty strings become null, matching the transaction id setter.
            this.externalTransactionToken = TextUtils.isEmpty(externalTransactionToken) ? null : externalTransactionToken;
            return this;
        }

        @NonNull
        public Builder setCanceller(@Nullable BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        @NonNull
        public BillingFlowParams build() {
            // Custom parameters are validated first, so a bad key or value fails build even when
            // the product list is also invalid. A key is rejected when null or empty, or when it
            // is in the reserved-key map, whose value names the setter to use instead. A null
            // value is rejected next. Example: a key found in RESERVED_KEY_SETTERS throws with
            // both the key and that setter name in the message.
            for (final Map.Entry<String, String> entry : this.customParameters.entrySet()) {
                // Do not allow null keys or key collisions with the SDK
                String customParameterKey = entry.getKey();
                if (customParameterKey == null || customParameterKey.isEmpty()) {
                    throw new IllegalArgumentException("Rejected a custom parameter with an empty key");
                } else if (BillingClientImplPrivonor.CustomParams.RESERVED_KEY_SETTERS.containsKey(customParameterKey)) {
                    final String setter = BillingClientImplPrivonor.CustomParams.RESERVED_KEY_SETTERS.get(customParameterKey);
                    throw new IllegalArgumentException(StringUtils.format(
                            "Rejected a custom parameter whose key the SDK reserves, set the value with the setter instead" +
                                    " (key=%s setter=%s)", customParameterKey, setter));
                }

                // Null values are rejected as well
                if (entry.getValue() == null) {
                    throw new IllegalArgumentException(StringUtils.format("Rejected a custom parameter with a null value (key=%s)", customParameterKey));
                }
            }

            // Runs only when a non-empty product list was set; otherwise orElseThrow reports an
            // empty list.
            return this.maybeProductDetailsParamsList.map((detailsParams) -> {
                // The first entry sets the reference product type and package display name that
                // every later entry is compared against. The check below throws when that entry,
                // or its product details, is null.
                final Optional<ProductDetails> maybeFirstDetails = Optional.ofNullable(detailsParams.get(0))
                        .map(ProductDetailsParams::getProductDetails);

                if (!maybeFirstDetails.isPresent()) {
                    throw new IllegalArgumentException("ProductDetailsParams cannot be null");
                }

                final ProductDetails details = maybeFirstDetails.get();
                final String type = details.getProductType();
                final String packageName = details.getPackageDisplayName();

                // Checks entries from the second onward and stops at the first failure. An entry
                // fails when it is null, when its type differs from the first entry's and is not
                // play_pass_subs, or when its package display name differs. Example: types A then
                // play_pass_subs pass the type check; types A then B fail it.
                final Optional<Error> firstError = detailsParams.stream()
                        .skip(1L)
                        .map(param -> {
                            if (param == null) {
                                return Error.of("ProductDetailsParams cannot be null");
                            }
                            final ProductDetails currentDetails = param.getProductDetails();
                            if (!currentDetails.getProductType().equals("play_pass_subs") &&
                                    !currentDetails.getProductType().equals(type)) {
                                return Error.of("All products must have same ProductType");
                            }
                            if (!currentDetails.getPackageDisplayName().equals(packageName)) {
                                return Error.of("All products must have the same package name");
                            }
                            // Null marks a passing entry and is dropped by the filter below, so
                            // findFirst yields only real errors.
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .findFirst();

                if (firstError.isPresent()) {
                    // The Error's toString becomes the exception message.
                    throw new IllegalArgumentException(firstError.get().toString());
                }

                // Without a subscription update set, the built params carry null here.
                SubscriptionUpdateParams params = null;
                if (this.subscriptionUpdateParamsBuilder != null) {
                    params = this.subscriptionUpdateParamsBuilder.build();
                }

                // The constructor copies and wraps the custom map. The product list passed is the
                // builder's own copy.
                return new BillingFlowParams(
                        this.isOfferPersonalized,
                        this.obfuscatedAccountId,
                        this.obfuscatedProfileId,
                        detailsParams,
                        params,
                        this.developerPayload,
                        this.externalTransactionId,
                        this.externalTransactionToken,
                        this.trackingId,
                        this.customParameters,
                        this.paymentMethodId,
                        this.canceller);
            }).orElseThrow(() -> new IllegalArgumentException("ProductDetailsParams list cannot be empty"));
        }
    }

    /**
     * Names the purchase being replaced in a subscription change, by either an old purchase token
     * or an original external transaction id, plus a replacement mode.
     */
    static final class SubscriptionUpdateParams {
        /**
         * Source retention: these ints are plain constants for annotation checks and leave no
         * trace at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReplacementMode {

            int UNKNOWN_REPLACEMENT_MODE = 0;

            int WITH_TIME_PRORATION = 1;

            int CHARGE_PRORATED_PRICE = 2;

            int WITHOUT_PRORATION = 3;

            int CHARGE_FULL_PRICE = 5;

            int DEFERRED = 6;
        }

        @NonNull
        private final Optional<String> maybeOldPurchaseToken;
        @NonNull
        private final Optional<String> maybeOriginalExternalTransactionId;
        private final int subscriptionReplacementMode;

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        public final static class Builder {

            @NonNull
            private Optional<String> maybeOldPurchaseToken = Optional.empty();
            @NonNull
            private Optional<String> maybeOriginalExternalTransactionId = Optional.empty();
            /**
             * Defaults to UNKNOWN_REPLACEMENT_MODE, 0, when the setter is never called.
             */
            @ReplacementMode
            private int subscriptionReplacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE;

            private Builder() {
            }

            /**
             * Copy constructor used by BillingFlowParams.Builder to rebuild a stored instance with
             * the same values.
             */
            private Builder(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
                this.maybeOldPurchaseToken = subscriptionUpdateParams.maybeOldPurchaseToken;
                this.maybeOriginalExternalTransactionId =
                        subscriptionUpdateParams.maybeOriginalExternalTransactionId;
                this.subscriptionReplacementMode = subscriptionUpdateParams.subscriptionReplacementMode;
            }

            /**
             * Specifies the purchase information for the old SKU that's involved in the
             * upgrade/downgrade.
             */
            @NonNull
            public Builder setOldPurchaseToken(@NonNull String purchaseToken) {
                // Optional.of throws on null, so a null token fails here rather than in build.
                this.maybeOldPurchaseToken = Optional.of(purchaseToken);
                return this;
            }

            /**
             * Specifies the external transaction id of the original purchase for the subscription that
             * is being upgraded or downgraded.
             * <p>
             * This can be used in lieu of {@link #setOldPurchaseToken(String)}.
             */
            @NonNull
            public Builder setOriginalExternalTransactionId(
                    @NonNull String originalExternalTransactionId) {
                // Setting this together with an old purchase token makes build throw.
                maybeOriginalExternalTransactionId = Optional.of(originalExternalTransactionId);
                return this;
            }

            /**
             * Specifies the mode of the proration to be applied as part of the purchase.
             */
            @NonNull
            public Builder setSubscriptionReplacementMode(
                    @SubscriptionUpdateParams.ReplacementMode int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }

            /**
             * Creates the {@link SubscriptionUpdateParams} object.
             */
            @NonNull
            SubscriptionUpdateParams build() {
                // Exactly one of the two identifiers must be present. The first branch catches
                // both being set, so equal presence in the second branch can only mean neither is
                // set. Example: a token alone passes; a token and an id throw the first message;
                // nothing set throws the second.
                if (maybeOldPurchaseToken.isPresent()
                        && maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException(
                            "Please provide Old SKU purchase information(token/id) or original external "
                                    + "transaction id, not both"
                    );
                } else if (
                        maybeOldPurchaseToken.isPresent() == maybeOriginalExternalTransactionId.isPresent()
                ) {
                    throw new IllegalArgumentException("Old SKU purchase information(token/id) "
                            + "or original external transaction id must be provided");
                }
                // The replacement mode is passed through unchecked, so any int the setter received
                // is kept.
                return new SubscriptionUpdateParams(
                        maybeOldPurchaseToken,
                        maybeOriginalExternalTransactionId,
                        subscriptionReplacementMode);
            }
        }

        private SubscriptionUpdateParams(
                @NonNull Optional<String> maybeOldPurchaseToken,
                @NonNull Optional<String> maybeOriginalExternalTransactionId,
                @ReplacementMode int subscriptionReplacementMode) {
            this.maybeOldPurchaseToken = maybeOldPurchaseToken;
            this.maybeOriginalExternalTransactionId = maybeOriginalExternalTransactionId;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }
    }

    /**
     * Used to pass product details required for launching purchases. At least one
     * {@link ProductDetailsParams} object must be
     * passed into the {@link BillingFlowParams.Builder#setProductDetailsParamsList(List)} method.
     */
    public static final class ProductDetailsParams {

        @NonNull
        private final ProductDetails productDetails;
        /**
         * Never null: build stores an empty string when no token was derived.
         */
        @NonNull
        private final String offerToken;
        /**
         * At least 1, enforced by the builder's setter.
         */
        private final int quantity;

        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        //                           Public Area
        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        @NonNull
        public ProductDetails getProductDetails() {
            return productDetails;
        }

        @NonNull
        public String getOfferToken() {
            return offerToken;
        }

        public int getQuantity() {
            return quantity;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        private ProductDetailsParams(
                @NonNull ProductDetails productDetails,
                @NonNull String offerToken,
                int quantity) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
            this.quantity = quantity;
        }

        public static final class Builder {

            @Nullable
            private ProductDetails productDetails = null;
            @Nullable
            private String offerToken = null;
            /**
             * Defaults to 1 when setQuantity is not called.
             */
            private int quantity = 1;

            private Builder() {
            }

            @NonNull
            public Builder setQuantity(int quantity) {
                // Rejects zero and negative values when set, so build does not need to check
                // quantity.
                if (quantity < 1) {
                    throw new IllegalArgumentException("Quantity must be at least 1 (quantity=" + quantity + ")");
                }
                this.quantity = quantity;
                return this;
            }

            @NonNull
            Builder setOfferToken(@Nullable String offerToken) {
                // Trims the token and turns null, empty or whitespace-only input into null.
                // Example: "  abc " is stored as "abc", and "   " as null.
                this.offerToken = Optional.ofNullable(offerToken)
                        .map(String::trim)
                        .filter(t -> !TextUtils.isEmpty(t))
                        .orElse(null);
                return this;
            }

            @NonNull
            public Builder setProductDetails(@NonNull ProductDetails productDetails) {
                this.productDetails = productDetails;
                // Always overwrites the offer token. It takes the token from the product's
                // one-time purchase offer when that offer exists and its token is non-empty, and
                // sets null otherwise. A token set before setProductDetails is lost, so
                // setOfferToken must come after it to take effect.
                setOfferToken(Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails())
                        .flatMap(it -> Optional.of(it.getOfferIdToken()).filter(t -> !TextUtils.isEmpty(t)))
                        .orElse(null));
                return this;
            }

            @NonNull
            public ProductDetailsParams build() throws IllegalArgumentException {
                // Product details are the only required input, because offer token and quantity
                // have defaults.
                if (this.productDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required for constructing ProductDetailsParams");
                }
                // A missing token becomes an empty string, keeping getOfferToken non-null.
                return new ProductDetailsParams(
                        this.productDetails,
                        (this.offerToken == null) ? "" : this.offerToken,
                        quantity);
            }
        }
    }

    @Nullable
    BillingFlowCanceller getCanceller() {
        return canceller;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                              Private Area
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    final boolean isOfferPersonalized;
    @Nullable
    final String obfuscatedAccountId;
    @Nullable
    final String obfuscatedProfileId;
    @NonNull
    final List<ProductDetailsParams> productDetailsParamsList;
    @Nullable
    final SubscriptionUpdateParams subscriptionUpdateParams;
    @Nullable
    final String developerPayload;
    @Nullable
    final String externalTransactionId;
    @Nullable
    final String externalTransactionToken;
    @Nullable
    final String trackingId;

    @NonNull
    final Map<String, String> customParameters;

    @Nullable
    final Integer paymentMethodId;

    @Nullable
    final BillingFlowCanceller canceller;


    /**
     * Builder.build validates before calling this constructor; the constructor itself checks
     * nothing.
     */
    BillingFlowParams(
            boolean isOfferPersonalized,
            @Nullable String obfuscatedAccountId,
            @Nullable String obfuscatedProfileId,
            @NonNull List<ProductDetailsParams> productDetailsParamsList,
            @Nullable SubscriptionUpdateParams subscriptionUpdateParams,
            @Nullable String developerPayload,
            @Nullable final String externalTransactionId,
            @Nullable final String externalTransactionToken,
            @Nullable String trackingId,
            @NonNull final Map<String, String> customParameters,
            @Nullable final Integer paymentMethodId,
            @Nullable final BillingFlowCanceller canceller) {
        this.isOfferPersonalized = isOfferPersonalized;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        // Stored as passed, without a further copy.
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.externalTransactionToken = externalTransactionToken;
        this.trackingId = trackingId;
        // Copies into a fresh ordered map and wraps it read-only, so neither the builder's later
        // edits nor other code can change the stored parameters.
        this.customParameters = Collections.unmodifiableMap(new LinkedHashMap<>(customParameters));
        this.paymentMethodId = paymentMethodId;
        this.canceller = canceller;
    }
}
