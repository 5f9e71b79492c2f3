/*
 * Defines the values exchanged with the store: enums whose lowercase names appear in requests,
 * small validated wrappers, and a tree of option objects built on JsonValue. Every with-method
 * goes through JsonValue.with, which copies the object by a string round trip and then sets or
 * removes one key. Nested options are embedded through their json field, so a whole tree
 * serializes from the top object's toString.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The payload types of the store's API. The option types are immutable: each with-method returns
 * a copy, and a null value leaves the field out of the request.
 */
@AnyThread
final class StoreApi {
    private StoreApi() {}

    /** The status of a store order. */
    enum OrderStatus {
        NEW, PAID, DONE, CANCELED;

        /** Empty for a status the store names that is not one of these. */
        @NonNull
        static Maybe<OrderStatus> parse(@NonNull String value) {
            // Matches constant names without regard to case, so "done" and "Done" both give DONE,
            // and renaming a constant changes what parses.
            for (OrderStatus status : values()) {
                if (status.name().equalsIgnoreCase(value)) return Maybe.of(status);
            }
            return Maybe.none();
        }
    }

    /** Where the payment page opens. */
    enum BrowserType {
        EXTERNAL, WEB_VIEW, CUSTOM_TABS, TRUSTED_WEB_ACTIVITY;

        @NonNull
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    enum Solution {
        BUY_BUTTON;

        @NonNull
        @Override
        public String toString() {
            // Gives buy_button, the form that withSolution sends.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The package that installed the app, e.g. an app store. */
    static final class InstallSource {
        @NonNull
        private final String value;

        @NonNull
        String getValue() {
            return value;
        }

        /** None when the installer is not known. */
        @NonNull
        static Maybe<InstallSource> detect(@NonNull Context context) {
            try {
                // The installer name can be null, for an app installed through adb for example,
                // and the result is then none.
                return NonEmptyString.maybeOf(context.getPackageManager().getInstallerPackageName(context.getPackageName()))
                        .map(installer -> new InstallSource(installer.getString()));
            } catch (RuntimeException e) {
                return Maybe.none();
            }
        }

        private InstallSource(@NonNull String value) {
            this.value = value;
        }
    }

    /** An id that ties an order to a marketing campaign: up to 32 letters, digits, '-' or '_'. */
    static final class TrackingId {
        /**
         * Applied with matches, so the whole string must fit. "spring_sale-2" passes, while an
         * empty string, a 33-character id or an id with a space fails.
         */
        @NonNull
        private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_-]{1,32}");
        @NonNull
        private final String value;

        @NonNull
        String getValue() {
            return value;
        }

        @NonNull
        static Either<Error, TrackingId> parse(@NonNull String raw) {
            // The raw text is checked as given, with no trimming, so a trailing space makes it
            // fail.
            return Either.ofBoolean(VALID.matcher(raw).matches(),
                    () -> Error.of("Not a tracking id: '%s'", raw),
                    () -> new TrackingId(raw));
        }

        private TrackingId(@NonNull String value) {
            this.value = value;
        }
    }

    /** The options of a new order, sent with it as JSON. */
    static final class PaymentOptions extends JsonValue<PaymentOptions> {
        @NonNull
        static PaymentOptions getDefault() {
            // Starts empty, so a request carries only the fields that with-methods set.
            return new PaymentOptions(new JSONObject());
        }

        @NonNull
        PaymentOptions withCurrency(@Nullable String currency) {
            return with("currency", currency);
        }

        @NonNull
        PaymentOptions withLocale(@Nullable String language) {
            return with("locale", language);
        }

        @NonNull
        PaymentOptions withCountry(@Nullable String country) {
            return with("country", country);
        }

        @NonNull
        PaymentOptions withSandbox(boolean sandbox) {
            return with("sandbox", sandbox);
        }

        @NonNull
        PaymentOptions withCustomParameters(@NonNull Map<String, String> parameters) {
            // Each entry becomes a string field of one nested object, and a second call replaces
            // the earlier map as a whole.
            return with("custom_parameters", new JSONObject(parameters));
        }

        @NonNull
        PaymentOptions withTrackingId(@Nullable TrackingId trackingId) {
            // Passing null removes a tracking id set earlier, because with drops the key.
            return with("tracking_id", trackingId != null ? trackingId.getValue() : null);
        }

        @NonNull
        PaymentOptions withInstallSource(@Nullable InstallSource installSource) {
            return with("install_source", installSource != null ? installSource.getValue() : null);
        }

        @NonNull
        PaymentOptions withProjectSettings(@NonNull ProjectSettings settings) {
            // Embeds the JSON that the settings hold at this moment. Later with-calls on the
            // settings return new objects and do not reach these options.
            return with("settings", settings.json);
        }

        private PaymentOptions(@NonNull JSONObject json) {
            super(json, PaymentOptions::new);
        }

        static final class ProjectSettings extends JsonValue<ProjectSettings> {
            @NonNull
            static ProjectSettings getDefault() {
                return new ProjectSettings(new JSONObject());
            }

            @NonNull
            ProjectSettings withUi(@NonNull Ui ui) {
                return with("ui", ui.json);
            }

            @NonNull
            ProjectSettings withPaymentMethodId(@Nullable Integer paymentMethodId) {
                // null removes payment_method, while a number is stored as a JSON number.
                return with("payment_method", paymentMethodId);
            }

            @NonNull
            ProjectSettings withReturnUrl(@NonNull String returnUrl) {
                return with("return_url", returnUrl);
            }

            @NonNull
            ProjectSettings withRedirectPolicy(@NonNull RedirectPolicy policy) {
                return with("redirect_policy", policy.json);
            }

            @NonNull
            ProjectSettings withExternalId(@Nullable String externalId) {
                return with("external_id", externalId);
            }

            @NonNull
            ProjectSettings withSolution(@Nullable Solution solution) {
                // Sent in lowercase, so BUY_BUTTON goes out as buy_button.
                return with("solution", solution != null ? solution.toString() : null);
            }

            @NonNull
            ProjectSettings withSdkTokenSettings(@NonNull SdkTokenSettings settings) {
                return with("sdk", settings.json);
            }

            @NonNull
            ProjectSettings withEmailConsent(boolean emailConsent) {
                return with("email_consent", emailConsent);
            }

            private ProjectSettings(@NonNull JSONObject json) {
                super(json, ProjectSettings::new);
            }
        }

        static final class Ui extends JsonValue<Ui> {
            @NonNull
            static Ui getDefault() {
                return new Ui(new JSONObject());
            }

            @NonNull
            Ui withSize(@Nullable String size) {
                return with("size", size);
            }

            @NonNull
            Ui withTheme(@Nullable String theme) {
                return with("theme", theme);
            }

            @NonNull
            Optional<String> getTheme() {
                // Reads back the value that withTheme stored. withTheme(null) removed the key, and
                // that case gives an empty Optional.
                return Optional.ofNullable(json.optString("theme", null));
            }

            @NonNull
            Ui withDesktopHeader(@Nullable DesktopHeader header) {
                // A null header removes the desktop block, whereas withMobileHeader requires a
                // header.
                return with("desktop", header != null ? header.json : null);
            }

            @NonNull
            Ui withMobileHeader(@NonNull MobileHeader header) {
                return with("mobile", header.json);
            }

            private Ui(@NonNull JSONObject json) {
                super(json, Ui::new);
            }
        }

        static final class DesktopHeader extends JsonValue<DesktopHeader> {
            @NonNull
            static DesktopHeader getDefault() {
                return new DesktopHeader(new JSONObject());
            }

            @NonNull
            DesktopHeader withLogoVisible(boolean visible) {
                return with("show_logo", visible);
            }

            private DesktopHeader(@NonNull JSONObject json) {
                super(json, DesktopHeader::new);
            }
        }

        static final class MobileHeader extends JsonValue<MobileHeader> {
            @NonNull
            static MobileHeader getDefault() {
                return new MobileHeader(new JSONObject());
            }

            @NonNull
            MobileHeader withCloseButtonShown(boolean shown) {
                return with("close_button", shown);
            }

            private MobileHeader(@NonNull JSONObject json) {
                super(json, MobileHeader::new);
            }
        }

        static final class RedirectPolicy extends JsonValue<RedirectPolicy> {
            @NonNull
            static RedirectPolicy getDefault() {
                return new RedirectPolicy(new JSONObject());
            }

            @NonNull
            RedirectPolicy withRedirectConditions(@NonNull String conditions) {
                return with("redirect_conditions", conditions);
            }

            @NonNull
            RedirectPolicy withDelay(int seconds) {
                // Stored as a JSON number of seconds, with no range check, so a negative delay is
                // kept.
                return with("delay", seconds);
            }

            @NonNull
            RedirectPolicy withStatusForManualRedirection(@NonNull String status) {
                return with("status_for_manual_redirection", status);
            }

            @NonNull
            RedirectPolicy withRedirectButtonCaption(@Nullable String caption) {
                return with("redirect_button_caption", caption);
            }

            private RedirectPolicy(@NonNull JSONObject json) {
                super(json, RedirectPolicy::new);
            }
        }

        static final class SdkTokenSettings extends JsonValue<SdkTokenSettings> {
            @NonNull
            static SdkTokenSettings getDefault() {
                return new SdkTokenSettings(new JSONObject());
            }

            @NonNull
            SdkTokenSettings withBrowserType(@NonNull BrowserType browserType) {
                // Uses the lowercase toString, so TRUSTED_WEB_ACTIVITY is sent as
                // trusted_web_activity.
                return with("browser_type", browserType.toString());
            }

            private SdkTokenSettings(@NonNull JSONObject json) {
                super(json, SdkTokenSettings::new);
            }
        }
    }

    /** An immutable JSON object; with copies it and sets one field, a null value removes it. */
    abstract static class JsonValue<T> {
        @NonNull
        final JSONObject json;
        /**
         * Rebuilds the concrete subclass from a copied object, which lets with return T without
         * knowing the subclass.
         */
        @NonNull
        private final Function<JSONObject, T> make;

        JsonValue(@NonNull JSONObject json, @NonNull Function<JSONObject, T> make) {
            this.json = json;
            this.make = make;
        }

        @NonNull
        T with(@NonNull String key, @Nullable Object value) {
            try {
                // Serializing and re-parsing copies nested objects too, so the receiver and any
                // object that embedded its json keep their old content.
                final JSONObject copy = new JSONObject(json.toString());
                // put replaces an existing key, so calling the same with-method twice keeps the
                // last value. put throws JSONException for a NaN or infinite number.
                if (value == null) copy.remove(key); else copy.put(key, value);
                return make.apply(copy);
            } catch (JSONException e) {
                // Rethrown unchecked, so the with-methods need not declare JSONException.
                throw new IllegalArgumentException(e);
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Gives the compact JSON text of every field set so far, nested options included.
            return json.toString();
        }
    }
}
