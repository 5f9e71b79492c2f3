/*
 * Models a choice among three cases as a small sum type. The factories build one of three
 * subclasses, and callers branch on the case only through fold, where each subclass runs exactly
 * the one branch it stands for. Only the custom case carries data, its LocaleInfo.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The country a web shop purchase is made in: none, the device's, or a given one.
 */
@AnyThread
public abstract class PurchaseCountry {
    @NonNull
    public static PurchaseCountry forNone() {
        return new None();
    }

    @NonNull
    public static PurchaseCountry forDeviceDefault() {
        return new DeviceDefault();
    }

    @NonNull
    public static PurchaseCountry forCustom(@NonNull LocaleInfo localeInfo) {
        return new Custom(localeInfo);
    }

    /** Runs the branch of this case. */
    public abstract <R> R fold(@NonNull Supplier<R> none,
                               @NonNull Supplier<R> deviceDefault,
                               @NonNull Function<Custom, R> custom);

    /**
     * Package-private, so code outside the package cannot add a case that the three branches of
     * fold would not cover.
     */
    PurchaseCountry() {}

    private static final class None extends PurchaseCountry {
        @Override
        public <R> R fold(@NonNull Supplier<R> none, @NonNull Supplier<R> deviceDefault,
                          @NonNull Function<Custom, R> custom) {
            return none.get();
        }
    }

    private static final class DeviceDefault extends PurchaseCountry {
        @Override
        public <R> R fold(@NonNull Supplier<R> none, @NonNull Supplier<R> deviceDefault,
                          @NonNull Function<Custom, R> custom) {
            return deviceDefault.get();
        }
    }

    /**
     * The one public case, so a custom branch can read getLocaleInfo from the instance that fold
     * hands it.
     */
    public static final class Custom extends PurchaseCountry {
        @NonNull
        private final LocaleInfo localeInfo;

        @NonNull
        public LocaleInfo getLocaleInfo() {
            return localeInfo;
        }

        @Override
        public <R> R fold(@NonNull Supplier<R> none, @NonNull Supplier<R> deviceDefault,
                          @NonNull Function<Custom, R> custom) {
            // Passes itself rather than its LocaleInfo, so the branch gets the typed case and its
            // getter.
            return custom.apply(this);
        }

        Custom(@NonNull LocaleInfo localeInfo) {
            this.localeInfo = localeInfo;
        }
    }
}
