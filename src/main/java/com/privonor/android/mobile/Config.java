package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The full client settings: those of ConfigWithoutIntegration plus the integration section.
 */
@AnyThread
public final class Config extends ConfigWithoutIntegration {
    @NonNull
    private final Integration.Privonor integration;

    @NonNull
    Integration.Privonor getIntegration() {
        return integration;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    private Config(@NonNull Common common, @NonNull Payments payments, @NonNull Analytics analytics,
                   @NonNull Integration.Privonor integration) {
        super(common, payments, analytics);
        this.integration = integration;
    }

    /** The integration is required; the other parts default to their builders' defaults. */
    public static final class Builder {
        @NonNull
        private Common common = Common.newBuilder().build();
        @NonNull
        private Payments payments = Payments.newBuilder().build();
        @NonNull
        private Analytics analytics = new Analytics(null, null);
        @Nullable
        private Integration.Privonor integration;

        private Builder() {}

        @NonNull
        public Builder setCommon(@NonNull Common common) {
            this.common = common;
            return this;
        }

        @NonNull
        public Builder setPayments(@NonNull Payments payments) {
            this.payments = payments;
            return this;
        }

        @NonNull
        public Builder setAnalytics(@NonNull Analytics analytics) {
            this.analytics = analytics;
            return this;
        }

        @NonNull
        public Builder setIntegration(@NonNull Integration.Privonor integration) {
            this.integration = integration;
            return this;
        }

        @NonNull
        public Config build() throws IllegalArgumentException {
            if (integration == null) {
                throw new IllegalArgumentException("An integration is required");
            }
            return new Config(common, payments, analytics, integration);
        }
    }

    /** The store integrations a client can use. */
    public static final class Integration {
        private Integration() {}

        /** The Privonor store: how to authenticate and, optionally, the purchase events feed. */
        public static final class Privonor {
            @NonNull
            private final Authentication authentication;
            @Nullable
            private final Events events;

            /**
             * @param events null reads purchases from the inventory instead of the events feed.
             */
            public Privonor(@NonNull Authentication authentication, @Nullable Events events) {
                this.authentication = authentication;
                this.events = events;
            }

            @NonNull
            public Authentication getAuthentication() {
                return authentication;
            }

            @Nullable
            public Events getEvents() {
                return events;
            }

            /** The project and the user's sign-in. */
            public static final class Authentication implements IAuthentication {
                @NonNull
                private final ProjectId projectId;
                @NonNull
                final LoginInfo loginInfo;
                /** Null for a token the app got itself, which is not refreshed. */
                @Nullable
                final LoginPrivonorWidget.Args loginArgs;

                @NonNull
                public ProjectId getProjectId() {
                    return projectId;
                }

                /** Authenticates with a token the app got for its user; it is not refreshed. */
                @NonNull
                public static Authentication forToken(@NonNull ProjectId projectId, @NonNull AuthToken authToken) {
                    return new Authentication(projectId, LoginInfo.create(authToken, null), null);
                }

                /**
                 * Authenticates with what LoginPrivonorWidget gave; once the token expires, its
                 * refresh token is traded for a new one with the same args.
                 */
                @NonNull
                public static Authentication forLoginInfo(@NonNull ProjectId projectId, @NonNull LoginInfo loginInfo,
                                                          @NonNull LoginPrivonorWidget.Args loginArgs) {
                    return new Authentication(projectId, loginInfo, loginArgs);
                }

                private Authentication(@NonNull ProjectId projectId, @NonNull LoginInfo loginInfo,
                                       @Nullable LoginPrivonorWidget.Args loginArgs) {
                    this.projectId = projectId;
                    this.loginInfo = loginInfo;
                    this.loginArgs = loginArgs;
                }
            }

            /** How the purchase events feed is polled. */
            public static final class Events {
                /** Answers true when it handled the event, which then is consumed. */
                public interface EventListener {
                    boolean onEvent(@NonNull PrivonorEvent event);
                }

                @Nullable
                private EventQueryPeriod defaultQueryPeriod;
                @Nullable
                private EventQueryProfile queryProfileIfExpectingPurchases;
                private boolean externalFreePurchaseHandlingEnabled;
                @Nullable
                private EventListener eventListener;

                /** Null: the feed is not polled on a standing period. */
                @Nullable
                public EventQueryPeriod getDefaultQueryPeriod() {
                    return defaultQueryPeriod;
                }

                /** Null when the config has no profile for expected purchases. */
                @Nullable
                public EventQueryProfile getQueryProfileIfExpectingPurchases() {
                    return queryProfileIfExpectingPurchases;
                }

                public boolean isExternalFreePurchaseHandlingEnabled() {
                    return externalFreePurchaseHandlingEnabled;
                }

                @Nullable
                public EventListener getEventListener() {
                    return eventListener;
                }

                @NonNull
                public static Builder newBuilder() {
                    return new Builder();
                }

                private Events() {}

                /** Builds one Events; a builder is used once. */
                public static final class Builder {
                    @NonNull
                    private final Events events = new Events();

                    private Builder() {}

                    @NonNull
                    public Builder setDefaultQueryPeriod(@Nullable EventQueryPeriod period) {
                        events.defaultQueryPeriod = period;
                        return this;
                    }

                    @NonNull
                    public Builder setQueryProfileIfExpectingPurchases(@Nullable EventQueryProfile profile) {
                        events.queryProfileIfExpectingPurchases = profile;
                        return this;
                    }

                    @NonNull
                    public Builder setExternalFreePurchaseHandlingEnabled(boolean enabled) {
                        events.externalFreePurchaseHandlingEnabled = enabled;
                        return this;
                    }

                    @NonNull
                    public Builder setEventListener(@Nullable EventListener eventListener) {
                        events.eventListener = eventListener;
                        return this;
                    }

                    @NonNull
                    public Events build() {
                        return events;
                    }
                }
            }
        }
    }
}
