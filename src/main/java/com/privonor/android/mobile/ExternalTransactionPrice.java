/*
 * An amount in micros, that is, millionths of the currency unit, paired with a Currency. create
 * checks the currency code and converts the amount; the amount itself is not range-checked, so
 * negatives are kept.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

final class ExternalTransactionPrice {
    private static final double MICROS = 1000000;

    private final long amountMicros;

    @NonNull
    private final Currency currency;
    
    public long getAmountMicros() {
        return amountMicros;
    }

    @NonNull
    public Currency getCurrency() {
        return currency;
    }

    private ExternalTransactionPrice(final double amount, @NonNull final Currency currency) {
        // The cast truncates toward zero, so 2.5 becomes 2500000, and 0.0000015 becomes 1, not 2.
        this.amountMicros = (long)(amount * MICROS);
        this.currency = currency;
    }

    @NonNull
    static Either<Error, ExternalTransactionPrice> create(final double amount, @Nullable final String code) {
        return Either
                .ofOptional(
                        Optional.ofNullable(code)
                                .filter(value -> !TextUtils.isEmpty(value))
                                .flatMap(value -> {
                                    // Currency.getInstance throws for a code it does not know; the
                                    // catch turns that into an empty Optional, which ends as the
                                    // error below.
                                    try {
                                        return Optional.ofNullable(Currency.getInstance(code));
                                    } catch (final Exception ex) {
                                        return Optional.empty();
                                    }
                                }),
                        () -> Error.forMessage(String.format(Locale.getDefault(),
                                "Invalid external transaction price currency code (code=%s)", code))
                ).mapRight(currency -> new ExternalTransactionPrice(amount, currency));
    }
}
