package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

@AnyThread
final class MiscUtils {
    private MiscUtils() {}

    /**
     * For example "[Query]", "Authenticated" and a Connected state give "[Query] Connected state
     * (expected: Authenticated)".
     */
    @NonNull
    static String buildWrongConnectionStateErrorMessage(@NonNull String prefix,
                                                        @NonNull String expectedStateName,
                                                        @NonNull IBillingConnectionState actual) {
        return prefix + " " + actual + " state (expected: " + expectedStateName + ")";
    }

    /** Empty for null or text that is not a decimal long. */
    @NonNull
    static Optional<Long> parseLong(@Nullable String text) {
        try {
            return text != null ? Optional.of(Long.parseLong(text)) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** None for text that is not a decimal int. */
    @NonNull
    static Maybe<Integer> parseInt(@NonNull String text) {
        try {
            return Maybe.of(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return Maybe.none();
        }
    }

    /** "virtual_good" gives "inapp", "virtual_currency" and "bundle" give themselves; other types empty. */
    @NonNull
    static Optional<String> convPrivonorItemTypeToProductType(@NonNull String itemType) {
        return PrivonorItemType.parse(itemType).map(PrivonorItemType::getProductType);
    }

    /** A random value from 1 to max, both included. */
    static long randomInclusive(int max) {
        return ThreadLocalRandom.current().nextLong(1, (long) max + 1);
    }

    /** The invoice id the payment page reported; empty when it reported none. */
    @NonNull
    static Optional<Long> extractInvoiceIdFromResult(@NonNull XPayments.Result result) {
        return Optional.ofNullable(result.getInvoiceId());
    }
}
