/*
 * Holds the client settings that do not depend on the store integration, in three parts kept in
 * final fields: Common, Payments and Analytics. Common and Payments are filled through builders
 * whose setters write straight into the one instance that build returns, while Analytics and the
 * payment listeners take their values in constructors. Several getters return fixed values rather
 * than stored fields, so only the fields with setters can differ between two configs. The payment
 * activity and the splash image are families of subclasses read through fold, which picks a branch
 * by instanceof checks in a fixed order.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The client settings apart from the integration section. Each part is built with its Builder;
 * a value that is not set keeps the default its getter documents.
 */
@AnyThread
public class ConfigWithoutIntegration {
    /**
     * The three parts are set once by the constructor and never reassigned, and the getters return
     * these same objects rather than copies.
     */
    @NonNull
    private final Common common;
    @NonNull
    private final Payments payments;
    @NonNull
    private final Analytics analytics;

    @NonNull
    public Common getCommon() {
        return common;
    }

    @NonNull
    public Payments getPayments() {
        return payments;
    }

    @NonNull
    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * Package-private, so Config reaches it through super. Config.Builder starts each part with a
     * default, so a null arrives here only if one of its setters was given null.
     */
    ConfigWithoutIntegration(@NonNull Common common, @NonNull Payments payments, @NonNull Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }

    /** Settings shared by every operation. */
    public static final class Common {
        /**
         * Both flags start at Java's default of false, and only the builder's setters change them.
         */
        private boolean debugEnabled;
        private boolean sandboxEnabled;
        /**
         * Starts as RetryPolicies.getDefault() and is replaced only by Builder.setRetryPolicies.
         */
        @NonNull
        private RetryPolicies retryPolicies = RetryPolicies.getDefault();
        private boolean skipNonExistentProductsOnQuery;
        /**
         * Null means no override, and getLocaleOverride turns that into an empty Optional.
         */
        @Nullable
        private LocaleInfo localeOverride;

        /** False by default; true adds timings to the log. */
        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        /** False by default; true makes payments in the sandbox. */
        public boolean isSandboxEnabled() {
            return sandboxEnabled;
        }

        @NonNull
        public RetryPolicies getRetryPolicies() {
            return retryPolicies;
        }

        /** False by default: a missing product fails the whole query. */
        public boolean isSkipNonExistentProductsOnQuery() {
            return skipNonExistentProductsOnQuery;
        }

        /**
         * Constant false for every Common, whatever the builder was given, as are the other
         * getters below that have no backing field.
         */
        public boolean isAllowBundlesAsInApp() {
            return false;
        }

        public boolean isAllowVirtualCurrencyAsInApp() {
            return false;
        }

        public boolean isDeferredAuthenticationEnabled() {
            return false;
        }

        /**
         * Always empty, since no field or setter supplies a cache lifetime.
         */
        @NonNull
        public Optional<Long> getProductCacheTtlMillis() {
            return Optional.empty();
        }

        @NonNull
        public Optional<LocaleInfo> getLocaleOverride() {
            // ofNullable turns an unset or cleared override into Optional.empty() instead of
            // throwing.
            return Optional.ofNullable(localeOverride);
        }

        /** True: without a locale override the device locale is used. */
        public boolean isFallbackToDeviceLocale() {
            return true;
        }

        /**
         * Both request limits are always empty Optionals, and no setter reaches them.
         */
        @NonNull
        public Optional<Integer> getMaxItemsPerProductRequest() {
            return Optional.empty();
        }

        @NonNull
        public Optional<Integer> getMaxParallelProductRequests() {
            return Optional.empty();
        }

        public boolean isFetchPersonalizedProductsOnly() {
            return false;
        }

        public boolean isUseGeoLocaleOnProductQuery() {
            return false;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Private, so a Common comes only from Builder and starts with the field defaults above.
         */
        private Common() {}

        /** Builds one Common; a builder is used once. */
        public static final class Builder {
            /**
             * The one Common this builder fills. build returns this same object, so a second build
             * gives the identical instance, and a setter called after build still changes the
             * Common already handed out.
             */
            @NonNull
            private final Common common = new Common();

            private Builder() {}

            @NonNull
            public Builder setDebugEnabled(boolean debugEnabled) {
                common.debugEnabled = debugEnabled;
                return this;
            }

            @NonNull
            public Builder setSandboxEnabled(boolean sandboxEnabled) {
                common.sandboxEnabled = sandboxEnabled;
                return this;
            }

            @NonNull
            public Builder setRetryPolicies(@NonNull RetryPolicies retryPolicies) {
                // Stored without a null check, replacing the default policies.
                common.retryPolicies = retryPolicies;
                return this;
            }

            @NonNull
            public Builder setSkipNonExistentProductsOnQuery(boolean skip) {
                common.skipNonExistentProductsOnQuery = skip;
                return this;
            }

            @NonNull
            public Builder setLocaleOverride(@Nullable LocaleInfo localeOverride) {
                // Null is stored as given and clears any override set earlier on this builder.
                common.localeOverride = localeOverride;
                return this;
            }

            @NonNull
            public Common build() {
                return common;
            }
        }
    }

    /** Settings of the payment screen. */
    public static final class Payments {
        /**
         * Each of the three stored fields stays null until its setter is given a value.
         */
        @Nullable
        private EventListeners eventListeners;
        @Nullable
        private Activity activity;
        @Nullable
        private Uri redirectUri;

        @Nullable
        public EventListeners getEventListeners() {
            return eventListeners;
        }

        /** Null by default, which means the default activity, a Trusted Web Activity. */
        @Nullable
        public Activity getActivity() {
            return activity;
        }

        /**
         * Null for every Payments, because there is no field or setter for domain overrides.
         */
        @Nullable
        public DomainOverrideConfig getDomainOverrideConfig() {
            return null;
        }

        /** Null by default, which means app://xpayment.(package name). */
        @Nullable
        public Uri getRedirectUri() {
            return redirectUri;
        }

        /**
         * Always the shared Theme.DEFAULT, whose size and style are both null.
         */
        @NonNull
        public Theme getTheme() {
            return Theme.DEFAULT;
        }

        /**
         * Fixed null, like the other field-less getters that follow. Only the listeners, activity
         * and redirect URI vary through the builder.
         */
        @Nullable
        public CloseButton getCloseButton() {
            return null;
        }

        @Nullable
        public Boolean isShowLogoEnabled() {
            return null;
        }

        /** Null by default, which means 3, redirect after any status. */
        @Nullable
        public Integer getRedirectCondition() {
            return null;
        }

        /** 0 never, 1 after a successful payment, 2 after success or cancel, 3 after any status. */
        @NonNull
        public static String redirectConditionToString(int redirectCondition) {
            // Codes 0 to 2 map to their own names. Every other value, such as 3, -1 or 7, falls to
            // default and gives "any".
            switch (redirectCondition) {
                case 0:
                    return "none";
                case 1:
                    return "successful";
                case 2:
                    return "successful_or_canceled";
                default:
                    return "any";
            }
        }

        @Nullable
        public Integer getRedirectTimeoutSecs() {
            return null;
        }

        @Nullable
        public String getRedirectButtonText() {
            return null;
        }

        public boolean isBuyButtonSolutionEnabled() {
            return false;
        }

        public boolean isEmailCollectionConsentOptInEnabled() {
            return false;
        }

        @Nullable
        public String getCustomUserId() {
            return null;
        }

        @Nullable
        public String getAttributionUserId() {
            return null;
        }

        /** Null by default: 0 locks to portrait, 1 to landscape. */
        @Nullable
        public Integer getActivityOrientationLock() {
            return null;
        }

        public boolean isQueryCancellationReasonEnabled() {
            return false;
        }

        public boolean isInvokePurchasesUpdatedIfOrderIdMissing() {
            return false;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Private, so a new Payments always starts with all three stored fields null.
         */
        private Payments() {}

        /** Builds one Payments; a builder is used once. */
        public static final class Builder {
            /**
             * Same pattern as Common.Builder: setters write into this instance and build returns
             * it, so setter calls after build change a Payments already built.
             */
            @NonNull
            private final Payments payments = new Payments();

            private Builder() {}

            @NonNull
            public Builder setEventListeners(@Nullable EventListeners eventListeners) {
                payments.eventListeners = eventListeners;
                return this;
            }

            @NonNull
            public Builder setActivity(@Nullable Activity activity) {
                // Null is stored as given, which again selects the default activity.
                payments.activity = activity;
                return this;
            }

            @NonNull
            public Builder setRedirectUri(@Nullable Uri redirectUri) {
                payments.redirectUri = redirectUri;
                return this;
            }

            @NonNull
            public Payments build() {
                return payments;
            }
        }

        /** Custom payment page domains; null keeps the default domain. */
        public static final class DomainOverrideConfig {
            @Nullable
            private final String productionDomain;
            @Nullable
            private final String sandboxDomain;

            @Nullable
            public String getProductionDomain() {
                return productionDomain;
            }

            @Nullable
            public String getSandboxDomain() {
                return sandboxDomain;
            }

            /**
             * Package-private, so only code in this package can create domain overrides. Either
             * domain may be null.
             */
            DomainOverrideConfig(@Nullable String productionDomain, @Nullable String sandboxDomain) {
                this.productionDomain = productionDomain;
                this.sandboxDomain = sandboxDomain;
            }
        }

        /** Where the payment page opens: the system browser, a web view, custom tabs or a TWA. */
        public abstract static class Activity {
            /**
             * Each factory call builds a new object, so activities are told apart by kind through
             * the is methods or fold, not by identity.
             */
            @NonNull
            public static Activity forSystem() {
                return new SystemBrowser();
            }

            @NonNull
            public static Activity forWebView() {
                return new WebView();
            }

            @NonNull
            public static Activity forCustomTabs() {
                return new CustomTabs();
            }

            /**
             * Equivalent to forTrustedWebActivity(null).
             */
            @NonNull
            public static Activity forTrustedWebActivity() {
                return new TrustedWebActivity(null);
            }

            @NonNull
            public static Activity forTrustedWebActivity(@Nullable TrustedWebActivity.Image image) {
                return new TrustedWebActivity(image);
            }

            /**
             * There is no isWebView, so a web view is the case where all three checks answer
             * false.
             */
            public boolean isSystem() {
                return this instanceof SystemBrowser;
            }

            public boolean isCustomTabs() {
                return this instanceof CustomTabs;
            }

            public boolean isTrustedWebActivity() {
                return this instanceof TrustedWebActivity;
            }

            /** Runs the branch of this case: system, web view, custom tabs or TWA. */
            public <R> R fold(@NonNull Supplier<R> system,
                              @NonNull Supplier<R> webView,
                              @NonNull Supplier<R> customTabs,
                              @NonNull Function<TrustedWebActivity, R> trustedWebActivity) {
                // A TWA is the only case handed to its branch, as the argument that carries the
                // image. The kinds are unrelated final classes, so at most one check can pass.
                if (this instanceof TrustedWebActivity) return trustedWebActivity.apply((TrustedWebActivity) this);
                if (this instanceof CustomTabs) return customTabs.get();
                // Anything that is not a SystemBrowser lands on webView here, including any
                // Activity subclass outside the four shown. For example, forWebView() fails all
                // three tests and returns webView.get().
                return this instanceof SystemBrowser ? system.get() : webView.get();
            }

            /** The function's answer for a TWA; null for any other activity. */
            @Nullable
            public <R> R mapIfTrustedWebActivity(@NonNull Function<TrustedWebActivity, R> mapper) {
                // A null result is ambiguous: it comes from any non-TWA activity, and also from a
                // mapper that returns null for a TWA.
                return this instanceof TrustedWebActivity ? mapper.apply((TrustedWebActivity) this) : null;
            }

            /**
             * Package-private, so only classes in this package can add Activity kinds.
             */
            Activity() {}

            private static final class SystemBrowser extends Activity {
                @NonNull
                @Override
                public String toString() {
                    // fold and the is methods test the class and never read these strings.
                    return "System";
                }
            }

            private static final class WebView extends Activity {
                @NonNull
                @Override
                public String toString() {
                    return "WebView";
                }
            }

            /** A browser inside the app, with the browser provider settings. */
            public abstract static class EmbeddedBrowser extends Activity {
                /**
                 * Defaults for every embedded browser: no extra blacklisted providers or weights,
                 * both internal blacklists on, and no fallback to the first TWA provider. Neither
                 * CustomTabs nor TrustedWebActivity overrides them.
                 */
                @NonNull
                public Set<String> getBlacklistedProviders() {
                    // Collections.emptySet and emptyMap are immutable, so a caller that adds to
                    // the returned set or map gets UnsupportedOperationException.
                    return Collections.emptySet();
                }

                public boolean isInternalProviderBlacklistEnabled() {
                    return true;
                }

                @NonNull
                public Set<String> getBlacklistedTWAProviders() {
                    return Collections.emptySet();
                }

                public boolean isInternalTWAProviderBlacklistEnabled() {
                    return true;
                }

                @NonNull
                public Map<String, Integer> getProviderWeights() {
                    return Collections.emptyMap();
                }

                public boolean isFallbackToFirstAvailableTWAProvider() {
                    return false;
                }

                /**
                 * Package-private, which keeps the embedded kinds, CustomTabs and
                 * TrustedWebActivity, within this package.
                 */
                EmbeddedBrowser() {}
            }

            private static final class CustomTabs extends EmbeddedBrowser {
                @NonNull
                @Override
                public String toString() {
                    return "CustomTabs";
                }
            }

            public static final class TrustedWebActivity extends EmbeddedBrowser {
                @Nullable
                private final Image image;

                /** The splash image; null means the plain square. */
                @Nullable
                public Image getImage() {
                    return image;
                }

                @NonNull
                @Override
                public String toString() {
                    return "TrustedWebActivity";
                }

                /**
                 * Package-private, so apps get instances only through
                 * Activity.forTrustedWebActivity.
                 */
                TrustedWebActivity(@Nullable Image image) {
                    this.image = image;
                }

                /** A splash image: a drawable of the app, a file, or the default splash. */
                public abstract static class Image {
                    @NonNull
                    public static Image forInApk(int drawableId) {
                        // The id is stored without checking that such a drawable exists.
                        return new InApk(drawableId);
                    }

                    @NonNull
                    public static Image forOnDisk(@NonNull String path) {
                        return new OnDisk(path);
                    }

                    @NonNull
                    public static Image forDefault() {
                        // An anonymous subclass that is neither InApk nor OnDisk, so fold sends it
                        // to other. Each call yields a new object, so two defaults are never == to
                        // each other.
                        return new Image() {};
                    }

                    public <R> R fold(@NonNull Function<InApk, R> inApk,
                                      @NonNull Function<OnDisk, R> onDisk,
                                      @NonNull Supplier<R> other) {
                        // InApk and OnDisk are unrelated final classes, so at most one check
                        // passes, and every other Image, such as forDefault's, reaches other.
                        if (this instanceof InApk) return inApk.apply((InApk) this);
                        if (this instanceof OnDisk) return onDisk.apply((OnDisk) this);
                        return other.get();
                    }

                    /**
                     * Package-private, keeping Image kinds within this package.
                     */
                    Image() {}

                    public static final class InApk extends Image {
                        private final int id;

                        public int getId() {
                            return id;
                        }

                        InApk(int id) {
                            this.id = id;
                        }
                    }

                    public static final class OnDisk extends Image {
                        @NonNull
                        private final String path;

                        @NonNull
                        public String getPath() {
                            return path;
                        }

                        OnDisk(@NonNull String path) {
                            this.path = path;
                        }
                    }
                }
            }
        }

        /** Listeners of the payment screen; each may be null. */
        public static final class EventListeners {
            /**
             * Each listener is a single-method interface, so a lambda or method reference can
             * supply it.
             */
            public interface LoadedListener {
                void onLoaded();
            }

            public interface CancelledListener {
                void onCancelled();
            }

            public interface CompletedListener {
                void onCompleted();
            }

            public interface OpenedListener {
                void onOpened();
            }

            @Nullable
            private final LoadedListener loadedListener;
            @Nullable
            private final CancelledListener cancelledListener;
            @Nullable
            private final CompletedListener completedListener;
            @Nullable
            private final OpenedListener openedListener;

            /**
             * The references are stored as given, and any of the four may be null for events the
             * app does not need.
             */
            public EventListeners(@Nullable LoadedListener loadedListener,
                                  @Nullable CancelledListener cancelledListener,
                                  @Nullable CompletedListener completedListener,
                                  @Nullable OpenedListener openedListener) {
                this.loadedListener = loadedListener;
                this.cancelledListener = cancelledListener;
                this.completedListener = completedListener;
                this.openedListener = openedListener;
            }

            @Nullable
            public LoadedListener getLoadedListener() {
                return loadedListener;
            }

            @Nullable
            public CancelledListener getCancelledListener() {
                return cancelledListener;
            }

            @Nullable
            public CompletedListener getCompletedListener() {
                return completedListener;
            }

            @Nullable
            public OpenedListener getOpenedListener() {
                return openedListener;
            }
        }

        public static final class CloseButton {
            private final boolean visible;

            public boolean isVisible() {
                return visible;
            }

            CloseButton(boolean visible) {
                this.visible = visible;
            }
        }

        /** Look of the payment page; no size or style keeps the page's own. */
        public static final class Theme {
            /**
             * Shared instance with null size and null style, returned by getTheme for every
             * Payments.
             */
            @NonNull
            static final Theme DEFAULT = new Theme(null, null);

            public enum Style {
                LIGHT, DARK;

                @NonNull
                @Override
                public String toString() {
                    return name().toLowerCase(Locale.ROOT);
                }
            }

            /** 0 small, 1 medium, 2 large. */
            @Nullable
            private final Integer size;
            @Nullable
            private final Style style;

            @Nullable
            public Integer getSize() {
                return size;
            }

            @Nullable
            public Style getStyle() {
                return style;
            }

            @NonNull
            public static String sizeToString(int size) {
                // Out-of-range sizes are clamped: 0 or any negative gives "small", 1 gives
                // "medium", and 2 or more, such as 5, gives "large".
                return size <= 0 ? "small" : size == 1 ? "medium" : "large";
            }

            /**
             * Package-private, and within this file DEFAULT is the only Theme created.
             */
            Theme(@Nullable Integer size, @Nullable Style style) {
                this.size = size;
                this.style = style;
            }
        }
    }

    /** What the app reports about the engine it runs on. */
    public static final class Analytics {
        @Nullable
        private final String gameEngine;
        @Nullable
        private final String gameEngineVersion;

        /**
         * Both values may be null, and Config.Builder's default Analytics passes null for both.
         */
        public Analytics(@Nullable String gameEngine, @Nullable String gameEngineVersion) {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }

        @Nullable
        public String getGameEngine() {
            return gameEngine;
        }

        @Nullable
        public String getGameEngineVersion() {
            return gameEngineVersion;
        }
    }
}
