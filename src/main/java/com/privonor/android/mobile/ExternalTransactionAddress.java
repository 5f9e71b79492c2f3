/*
 * A checked country code with an optional administrative area. create accepts only a code listed
 * by Locale.getISOCountries. For countries in CODES_WITH_ADMINISTRATIVE_AREAS it also requires a
 * non-empty administrative area. Any failure comes back as an Error on the left.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

final class ExternalTransactionAddress {
    @NonNull
    private final String code;

    @Nullable
    private final String administrativeArea;

    @NonNull
    public String getCode() {
        return code;
    }

    @NonNull
    public Optional<String> getAdministrativeArea() {
        return Optional.ofNullable(administrativeArea);
    }

    /**
     * A code listed here makes create demand an administrative area.
     */
    @NonNull
    private final static List<String> CODES_WITH_ADMINISTRATIVE_AREAS = List.of(
            "IN"
    );

    private ExternalTransactionAddress(@NonNull final String code,
                                       @Nullable final String administrativeArea) {
        this.code = code;
        this.administrativeArea = administrativeArea;
    }

    /**
     * Matching is exact, so a lower-case "in" fails the ISO check. For example, create("IN", null)
     * gives the area-required error, create("IN", "Kerala") succeeds, and create("US", null)
     * succeeds with no area.
     */
    @NonNull
    static Either<Error, ExternalTransactionAddress> create(@SuppressWarnings("SameParameterValue") @Nullable final String code,
                                                            @Nullable final String administrativeArea) {
        return Either
                .ofOptional(
                        Optional.ofNullable(code)
                                .filter(value -> !TextUtils.isEmpty(value))
                                .filter(value -> Arrays.asList(Locale.getISOCountries()).contains(value)),
                        () -> Error.forMessage(String.format(Locale.getDefault(),
                                "Invalid external transaction address code (%s)", code))
                ).flatMapRight(isoCode -> {
                    // The area is checked only for listed countries; for any other country it is
                    // stored as given.
                    if (!requiresAdministrativeArea(isoCode) || !TextUtils.isEmpty(administrativeArea)) {
                        return Either.right(new ExternalTransactionAddress(isoCode, administrativeArea));
                    } else {
                        return Either.left(Error.forMessage(String.format(Locale.getDefault(),
                                "External transaction administrative area is required (country=%s)",
                                isoCode)));
                    }
                });
    }

    private static boolean requiresAdministrativeArea(@NonNull final String code) {
        return CODES_WITH_ADMINISTRATIVE_AREAS.contains(code);
    }
}
