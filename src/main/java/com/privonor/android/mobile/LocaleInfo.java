package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * A locale with the currency of its country, when the country has one.
 */
@AnyThread
public final class LocaleInfo {
    @NonNull
    private final Locale locale;

    @NonNull
    public Locale getLocale() {
        return locale;
    }

    /** The ISO 4217 code of the locale's country currency; empty without a country. */
    @NonNull
    public Optional<NonEmptyString> getCurrencyCode() {
        try {
            final Currency currency = Currency.getInstance(locale);
            return currency != null ? NonEmptyString.of(currency.getCurrencyCode()) : Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** The locale's name, for example "en_US". */
    @NonNull
    @Override
    public String toString() {
        return locale.toString();
    }

    /** The device's locale. */
    @NonNull
    public static LocaleInfo getDefault() {
        return new LocaleInfo(Locale.getDefault());
    }

    @NonNull
    public static LocaleInfo of(@NonNull Locale locale) {
        return new LocaleInfo(locale);
    }

    private LocaleInfo(@NonNull Locale locale) {
        this.locale = locale;
    }
}
