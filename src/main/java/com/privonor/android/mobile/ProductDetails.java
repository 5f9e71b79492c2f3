/*
 * Holds a store product in the shape purchase flows use: its id, product type, display name, an
 * optional one-time price and, for bundles, a tree of contents. Instances are built only through
 * fromFetchedVirtualItem, which checks the fetched item, maps its store type to a product type,
 * formats its price and converts it to micros, and builds nested bundle contents recursively. All
 * fields are final and are set once by the private constructor.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * A product of the store as a purchase flow takes it.
 */
@AnyThread
public final class ProductDetails {
    @NonNull
    private final String productId;
    @NonNull
    private final String productType;
    @NonNull
    private final String packageDisplayName;
    @Nullable
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    @Nullable
    private final BundleDetails bundleDetails;

    @NonNull
    public String getProductId() {
        return productId;
    }

    /** "inapp", "bundle" or "virtual_currency". */
    @NonNull
    public String getProductType() {
        return productType;
    }

    /** The store's display name of the item. */
    @NonNull
    public String getPackageDisplayName() {
        return packageDisplayName;
    }

    /** Null for an item that is not sold for real money. */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null unless the product is a bundle. */
    @Nullable
    public BundleDetails getBundleDetails() {
        return bundleDetails;
    }

    @NonNull
    @Override
    public String toString() {
        // Items sold without real money show n/a as their price.
        return StringUtils.format("ProductDetails(id=%s type=%s name=%s price=%s)", productId, productType,
                packageDisplayName,
                oneTimePurchaseOfferDetails != null ? oneTimePurchaseOfferDetails.getFormattedPrice() : "n/a");
    }

    /**
     * An item of an unknown type counts as "inapp". The price is formatted for the item's locale,
     * or the device's when the item has none. An item without a SKU, or with a price that is not
     * a decimal amount in a known currency, gives an error.
     */
    @NonNull
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(@NonNull FetchedVirtualItem fetchedItem) {
        final VirtualItemsResponse.Item item = fetchedItem.getVirtualItem();
        // An empty or missing SKU stops the conversion before the type or price is read.
        if (StringUtils.isEmpty(item.getSku())) {
            return Either.left(Error.of("A store item has no SKU").toBillingResult());
        }
        // A missing type, or one PrivonorItemType doesn't know, falls back to "inapp", which is
        // also what virtual_good maps to.
        final String productType = item.getType()
                .flatMap(PrivonorItemType::parse)
                .map(PrivonorItemType::getProductType)
                .orElse("inapp");
        OneTimePurchaseOfferDetails offer = null;
        final VirtualItemsResponse.Price price = item.getPrice();
        if (price != null) {
            try {
                // BigDecimal keeps the decimal amount exact. A malformed amount, an unknown
                // currency code, or an amount that does not fit whole micros all throw
                // RuntimeExceptions, which the catch below turns into an error.
                final BigDecimal amount = new BigDecimal(price.getAmount());
                // The item's own locale, which comes from the request's language and country,
                // decides separators and symbol placement; the device default is used only when
                // the item has none.
                final NumberFormat format = NumberFormat.getCurrencyInstance(
                        fetchedItem.getLocale().orElse(Locale.getDefault()));
                format.setCurrency(Currency.getInstance(price.getCurrency()));
                // The micros move the decimal point six places: an amount of 1.99 becomes 1990000,
                // while 0.0000001 still has a fraction after the shift, so longValueExact throws.
                offer = new OneTimePurchaseOfferDetails(
                        format.format(amount),
                        price.getCurrency(),
                        amount.movePointRight(6).longValueExact(),
                        item.getSku());
            } catch (RuntimeException e) {
                return Either.left(Error.of(e, "A store item has an invalid price (sku=%s amount=%s currency=%s)",
                        item.getSku(), price.getAmount(), price.getCurrency()).toBillingResult());
            }
        }
        // Only the bundle product type gets contents; the content list of any other item is
        // ignored.
        final BundleDetails bundle = "bundle".equals(productType)
                ? new BundleDetails(toContentItems(item.getContent()))
                : null;
        return Either.right(new ProductDetails(item.getSku(), productType, item.getName(), offer, bundle));
    }

    @NonNull
    private static List<ContentItem> toContentItems(@NonNull List<VirtualItemsResponse.Item> items) {
        final List<ContentItem> contents = new ArrayList<>(items.size());
        for (VirtualItemsResponse.Item item : items) {
            final ContentItem.Type type = item.getType()
                    .flatMap(PrivonorItemType::parse)
                    .map(it -> it == PrivonorItemType.BUNDLE ? ContentItem.Type.BUNDLE
                            : it == PrivonorItemType.VIRTUAL_CURRENCY ? ContentItem.Type.VIRTUAL_CURRENCY
                            : ContentItem.Type.VIRTUAL_GOOD)
                    .orElse(ContentItem.Type.VIRTUAL_GOOD);
            contents.add(new ContentItem(item.getSku(), item.getQuantity(), type, toContentItems(item.getContent())));
        }
        return Collections.unmodifiableList(contents);
    }

    private ProductDetails(@NonNull String productId, @NonNull String productType,
                           @NonNull String packageDisplayName,
                           @Nullable OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails,
                           @Nullable BundleDetails bundleDetails) {
        this.productId = productId;
        this.productType = productType;
        this.packageDisplayName = packageDisplayName;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.bundleDetails = bundleDetails;
    }

    /** The price of buying the product once. */
    public static final class OneTimePurchaseOfferDetails {
        @NonNull
        private final String formattedPrice;
        @NonNull
        private final String priceCurrencyCode;
        private final long fullPriceAmountMicros;
        @NonNull
        private final String offerIdToken;

        @NonNull
        public String getFormattedPrice() {
            return formattedPrice;
        }

        @NonNull
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        /** The price in millionths of the currency unit: 1.99 is 1990000. */
        public long getFullPriceAmountMicros() {
            return fullPriceAmountMicros;
        }

        /** Names the offer; it is the product's SKU. */
        @NonNull
        public String getOfferIdToken() {
            return offerIdToken;
        }

        OneTimePurchaseOfferDetails(@NonNull String formattedPrice, @NonNull String priceCurrencyCode,
                                    long fullPriceAmountMicros, @NonNull String offerIdToken) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.fullPriceAmountMicros = fullPriceAmountMicros;
            this.offerIdToken = offerIdToken;
        }
    }

    /** What a bundle holds. */
    public static final class BundleDetails {
        @NonNull
        private final List<ContentItem> contents;

        @NonNull
        public List<ContentItem> getContents() {
            return contents;
        }

        /**
         * The list is kept as given; toContentItems passes an unmodifiable one.
         */
        BundleDetails(@NonNull List<ContentItem> contents) {
            this.contents = contents;
        }
    }

    /** One entry of a bundle: so many of an item, which may itself be a bundle. */
    public static final class ContentItem {
        /**
         * Each store item type has its own value here; toContentItems turns any missing or unknown
         * type into VIRTUAL_GOOD.
         */
        public enum Type { VIRTUAL_GOOD, VIRTUAL_CURRENCY, BUNDLE }

        @NonNull
        private final String sku;
        private final int quantity;
        @NonNull
        private final Type type;
        @NonNull
        private final List<ContentItem> contents;

        @NonNull
        public String getSku() {
            return sku;
        }

        public int getQuantity() {
            return quantity;
        }

        @NonNull
        public Type getType() {
            return type;
        }

        /** What an inner bundle holds; empty for other items. */
        @NonNull
        public List<ContentItem> getContents() {
            return contents;
        }

        ContentItem(@NonNull String sku, int quantity, @NonNull Type type, @NonNull List<ContentItem> contents) {
            this.sku = sku;
            this.quantity = quantity;
            this.type = type;
            this.contents = contents;
        }
    }
}
