package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * An interface to the Login SDK that allows logging in a user via the Privonor Login Widget.
 *
 * <h1>Overview</h1>
 *
 * <p>This class provides two similar yet subtly different static methods: <ul>
 *     <li>{@link #start} obtains login info, either silently from the currently stored token or
 *     interactively via the widget, depending on the {@link OpenMode}.
 *     <li>{@link #refreshToken} attempts to exchange the refresh token of the given login info
 *     for a new access token, optionally falling back to a widget login if the refresh fails.</ul>
 */
public final class LoginPrivonorWidget {
    /**
     * Starts the login widget for the given context.
     * @param context - The context invoking the method. Must be a valid activity (can be
     * a non-fragment activity).
     * @param args - Arguments necessary to perform the login widget process.
     * @param callback - A callback invoked post process execution. Will be invoked on the main
     * thread.
     */
    @AnyThread
    public static void start(
        @NonNull Context context,
        @NonNull Args args,
        @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        // An exceptional completion of the widget future is mapped to a left error here, so the
        // callback gets an Either instead of never being called.
        final var future = FutureUtils
            .recoverAsLeft(
                LoginPrivonorWidget.startInternal(context, args),
                t -> Error.of(t, "Widget login gave up without reporting an outcome")
            );
        // The callback is posted to the main thread even when the future completes on another
        // thread, as the contract above promises.
        FutureUtils.ifCompleted(
            future,
            v -> MainThreadScheduler.schedule(() -> callback.accept(v))
        );
    }

    /**
     * Attempts to refresh the login token using the details in the passed login info.
     *
     * @param loginInfo - A valid login info with refresh data.
     * @param context - The context invoking the method. Must be a valid activity (can be
     * a non-fragment activity).
     * @param args - Arguments necessary to perform the login refresh process.
     * @param allowInteractiveLoginFallback - Determines whether a widget login (as specified by
     * the arguments) should be attempted in case the refresh fails.
     * @param callback - A callback invoked post process execution. Will be invoked on the main
     * thread.
     */
    @AnyThread
    public static void refreshToken(
        @NonNull LoginInfo loginInfo,
        @NonNull Context context,
        @NonNull Args args,
        boolean allowInteractiveLoginFallback,
        @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        // Completed from the main-thread block below or later from XLogin callbacks. Each path
        // completes it once.
        final var future = new CompletableFuture<Either<Error, LoginInfo>>();
        // All XLogin calls run on the main thread, so this method can be called from any thread.
        // With no refresh token, the future fails before XLogin is touched.
        MainThreadScheduler.schedule(() -> OptionalUtils.voidFold(
            loginInfo.getRefreshToken(),
            refreshToken -> {
                final var timing = new StartStopWatch();
                try {
                    // XLogin is initialized again on every refresh from the passed args. This must
                    // happen before setTokenData, which writes into that configuration.
                    XLogin.init(context, args.toLoginConfig());
                    timing.stop(false, "[RefreshToken] Initialized XLogin", Logger::debug);

                    final var tokenValue = loginInfo.getToken().getValue();
                    // The remaining lifetime is measured against one "now". A token with no expiry
                    // time is reported as 0 remaining seconds.
                    final long nowEpochSecs = ExpiryTime.now().toEpochSecs();
                    final long remainingLifetimeSecs = tokenValue.getExpiryTime(null)
                        .map(it -> it.toRemainingSecsFrom(nowEpochSecs))
                        .orElse(0L);
                    // The token values are secrets and are therefore kept out of the log.
                    Logger.debug(
                        "[RefreshToken] Updating token data (remaining_lifetime_secs=%d)",
                        remainingLifetimeSecs
                    );
                    // Seeds XLogin with this login info's tokens, so canRefreshToken and
                    // refreshToken act on this pair rather than on whatever XLogin stored before.
                    XLogin.setTokenData(
                        tokenValue.toString(),
                        refreshToken.getValue().toString(),
                        remainingLifetimeSecs
                    );

                    // If XLogin rejects the seeded refresh data, the future fails at once and
                    // refreshToken is not called.
                    if (XLogin.canRefreshToken())
                        XLogin.refreshToken(new RefreshTokenCallback() {
                            @Override
                            public void onSuccess() {
                                Logger.debug("[RefreshToken] Received a success callback from Privonor");
                                // The result is read back from the token XLogin now holds, not
                                // from the passed loginInfo. It can still be a left value if no
                                // token is stored.
                                future.complete(makeResultForCurrentToken());
                            }

                            @Override
                            public void onError(@Nullable Throwable throwable, @Nullable String errorMessage) {
                                // The throwable may be null. Its classification decides how
                                // recoverable the returned error is.
                                final var error = Error.of(
                                    Recoverability.classifyThrowable(throwable),
                                    "Received a failure callback from Privonor:\n%s",
                                    errorMessage
                                );
                                Logger.error(error.withPrefix("[RefreshToken]"));
                                FutureUtils.completeAsLeft(future, error);
                            }
                        });
                    else FutureUtils.completeAsError(
                        future,
                        "The login token cannot be refreshed due to the invalid refresh data"
                    );
                } catch (Exception exception) {
                    // Only synchronous failures from init, setTokenData or the refresh call are
                    // caught here. Later failures arrive through onError.
                    Logger.errorD("Failed to refresh the login token", exception);
                    FutureUtils.completeAsError(
                        future,
                        "Failed to refresh the login token",
                        exception
                    );
                }
            },
            () -> FutureUtils
                .completeAsError(future, "A valid refresh token is required to be able to refresh the login token")
        ));

        // Only a left outcome reaches this mapper. With the fallback enabled, the refresh error is
        // dropped and the widget flow's outcome replaces it. That flow follows args.getOpenMode(),
        // so with Silent it never shows the widget.
        final var completion = FutureUtils.recoverAsLeft(
            FutureUtils.flatMapLeft(future, error -> {
                if (allowInteractiveLoginFallback)
                    return LoginPrivonorWidget.startInternal(context, args);
                else return FutureUtils.completedAsLeft(error);
            }),
            t -> Error.of(t, "Login token refresh gave up without reporting an outcome")
        );
        // Delivered on the main thread, matching start.
        FutureUtils.ifCompleted(
            completion,
            v -> MainThreadScheduler.schedule(() -> callback.accept(v))
        );
    }

    /**
     * An internal function that runs the UI part of the PrivonorLogin authentication.
     * @param context - The context used to create the Privonor Login Widget.
     * @param args - Arguments necessary to perform the authentication widget process.
     * @return A completable future with an authentication outcome.
     */
    @AnyThread
    @NonNull
    /* package-private */ static CompletableFuture<Either<Error, LoginInfo>> startInternal(
        @NonNull Context context,
        @NonNull Args args
    ) {
        // Returned before any of the scheduled work runs. Every branch below completes it exactly
        // once, either directly or through a callback.
        final var future = new CompletableFuture<Either<Error, LoginInfo>>();
        // The proxy activity and the XLogin widget calls need the main thread, so everything runs
        // from there.
        MainThreadScheduler.schedule(() -> {
            final var stopwatch = new StartStopWatch();
            // The widget needs an Activity. Any other Context fails here, before XLogin is
            // initialized.
            if (!(context instanceof Activity activity)) {
                Logger.errorD("Failed to open the authentication widget due to the passed context not being a valid activity.");
                FutureUtils.completeAsError(future, "Failed to open the authentication widget due to the passed context not being a valid activity.");
                return;
            }

            try {
                XLogin.init(context, args.toLoginConfig());
                stopwatch.stop(false, "Initialized XLogin", Logger::debug);

                // Interactive always launches. Silent never launches and fails if no token is
                // stored. SilentWithInteractiveFallback launches only when no token is stored.
                boolean launchAuth = true;
                if (
                    args.getOpenMode() == OpenMode.Silent ||
                    args.getOpenMode() == OpenMode.SilentWithInteractiveFallback
                ) {
                    // Reads the token XLogin holds after the init above. An invalid or absent
                    // token gives an empty Optional.
                    final var loginInfo = LoginPrivonorWidget.makeResultForCurrentToken().asRight();
                    if (loginInfo.isPresent()) {
                        FutureUtils.completeAsRight(future, loginInfo.get());
                        launchAuth = false;
                    } else if (args.getOpenMode() != OpenMode.SilentWithInteractiveFallback) {
                        FutureUtils.completeAsError(
                            future,
                            "Were unable to login silently as no valid login information was present"
                        );
                        launchAuth = false;
                    } else launchAuth = true;
                }

                if (!launchAuth) return;

                // The widget is started from a separate proxy activity. Its outcome comes back
                // through onProxyActivityClosed, not through the start callback.
                ProxyActivity.open(
                    activity,
                    new ProxyActivity.IListener() {
                        @Override
                        public void onProxyActivityOpened(@NonNull Either<Error, Activity> proxyActivityEither) {
                            proxyActivityEither.voidFold(
                                error -> {
                                    stopwatch.stop(false, "Failed to open a proxy activity for authentication widget", Logger::debug);
                                    FutureUtils.completeAsLeft(future, error);
                                },
                                proxyActivity -> {
                                    stopwatch.stop(false, "Opened a proxy activity for authentication widget", Logger::debug);
                                    XLogin.startAuthWithPrivonorWidget(
                                        proxyActivity,
                                        new StartPrivonorWidgetAuthCallback() {
                                            @Override
                                            public void onAuthStarted() {
                                                Logger.verbose("Authentication widget has been successfully opened.");
                                                // A successful start does not complete the future.
                                                // That waits for the proxy activity to close.
                                                stopwatch.stop(false, "Opened an authentication widget", Logger::debug);
                                            }
                                            @Override
                                            public void onError(@Nullable Throwable throwable, @Nullable String msg) {
                                                // msg may be null and is then formatted as the text
                                                // "null".
                                                FutureUtils.completeAsError(
                                                    future,
                                                    String.format(Locale.getDefault(), "Failed to open authentication widget (%s)", msg),
                                                    throwable
                                                );
                                            }
                                        },
                                        Optional.ofNullable(args.getLocale()).map(LocaleInfo::toString).orElse(null)
                                    );
                                }
                            );
                        }

                        @Override
                        public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                            stopwatch.stop(false, "Closed the authentication widget's proxy activity", Logger::debug);
                            // A null result, for example when the proxy closes without any result,
                            // is reported as an error. finishAuthWithPrivonorWidget is not called.
                            if (result == null) {
                                stopwatch.stop(false, "Authentication widget's proxy activity closed without a result", Logger::debug);
                                FutureUtils.completeAsError(
                                    future,
                                    "Authentication using the widget was closed without producing a result."
                                );
                                return;
                            }
                            // Finishing is handed the caller's activity, not the proxy activity
                            // that started the widget.
                            XLogin.finishAuthWithPrivonorWidget(
                                activity,
                                result.getRequestCode(),
                                result.getCode(),
                                result.getData(),
                                new FinishPrivonorWidgetAuthCallback() {
                                    @Override
                                    public void onAuthSuccess() {
                                        Logger.verbose("Authentication using the widget has been successful.");
                                        stopwatch.stop(false, "Authentication widget succeeded", Logger::debug);
                                        // On success the login info is rebuilt from the token
                                        // XLogin now stores.
                                        future.complete(makeResultForCurrentToken());
                                    }

                                    @Override
                                    public void onAuthCancelled() {
                                        Logger.verbose("Authentication via the widget has been canceled.");
                                        stopwatch.stop(false, "Authentication widget cancelled", Logger::debug);
                                        FutureUtils.completeAsError(
                                            future,
                                            "Authentication using the widget has been canceled."
                                        );
                                    }

                                    @Override
                                    public void onAuthError(@Nullable Throwable throwable, @Nullable String msg) {
                                        stopwatch.stop(false, "Authentication widget failed", Logger::debug);
                                        FutureUtils.completeAsError(
                                            future,
                                            String.format(Locale.getDefault(), "Authentication using the widget has failed (%s).", msg),
                                            throwable
                                        );
                                    }
                                }
                            );
                        }
                    }
                );
            } catch (Exception e) {
                // Covers failures from XLogin.init and from opening the proxy activity, so the
                // future never stays pending after a synchronous throw.
                Logger.errorD("Failed to start a proxy activity for the authentication widget.", e);
                FutureUtils.completeAsError(
                    future,
                    "Failed to start a proxy activity for the authentication widget.",
                    e
                );
            }
        });
        return future;
    }

    /**
     * Maps the currently stored login information to a desired result.
     * @return A right value with the login info if there is an access token stored, or
     * a left value containing the error otherwise.
     */
    @NonNull
    static Either<Error, LoginInfo> makeResultForCurrentToken() {
        // Left only when there is no current access token. A missing refresh token is passed as
        // null to LoginInfo.create rather than failing.
        return Either
            .ofMaybe(
                AuthUtilsPrivonor.getCurrentToken(),
                () -> Error.of("Authentication token is invalid")
            )
            .mapRight(
                token -> LoginInfo.create(
                    token,
                    AuthUtilsPrivonor
                        .getCurrentRefreshToken()
                        .orElse(null)
                )
            );
    }

    /**
     * An enumeration determining how a login widget process behaves.
     */
    public enum OpenMode {
        /**
         * Specifies that a login widget should never be explicitly opened - i.e. the user should
         * not be asked to perform an interactive action. If this mode is provided and there is no
         * valid active login information present, the widget process will simply fail.
         */
        Silent,
        /**
         * Same as silent, but causes an interactive (with user prompt and/or input) process to
         * take place if there is not valid login information present (i.e. user not logged in).
         */
        SilentWithInteractiveFallback,
        /**
         * A direct call to open the login widget. If this mode is specified, the user is always
         * prompted and/or asked for input, regardless of whether there is active login info.
         */
        Interactive,
        ;
    }

    /**
     * A value type used for specifying details necessary to start or resume a login process.
     */
    public static final class Args {
        /**
         * The login identifier used to configure XLogin.
         */
        @NonNull
        private final LoginUuid loginUuid;
        /**
         * The OAuth 2.0 client ID used to configure XLogin.
         */
        @NonNull
        private final OAuth2ClientId oauth2ClientId;
        /**
         * An optional locale to use for the login screen.
         */
        @Nullable
        private final LocaleInfo locale;
        /**
         * Specifies whether to display an interactive login prompt or to attempt a silent login.
         */
        @NonNull
        private final OpenMode openMode;

        public Args(
            @NonNull LoginUuid loginUuid,
            @NonNull OAuth2ClientId oauth2ClientId,
            @Nullable LocaleInfo locale,
            @NonNull OpenMode openMode
        ) {
            this.loginUuid = loginUuid;
            this.oauth2ClientId = oauth2ClientId;
            this.locale = locale;
            this.openMode = openMode;
        }

        public Args(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId clientId) {
            // Defaults: no locale, and a silent login that falls back to the widget.
            this(loginUuid, clientId, null, OpenMode.SilentWithInteractiveFallback);
        }

        @NonNull
        public LoginUuid getLoginUuid() {
            return loginUuid;
        }

        @NonNull
        public OAuth2ClientId getOAuth2ClientId() {
            return oauth2ClientId;
        }

        @Nullable
        public LocaleInfo getLocale() {
            return locale;
        }

        @NonNull
        public OpenMode getOpenMode() {
            return openMode;
        }

        /**
         * Args is immutable. Each with-method returns a new instance and leaves this one
         * unchanged.
         */
        @NonNull
        public Args withLoginUuid(@NonNull LoginUuid loginUuid) {
            return new Args(loginUuid, getOAuth2ClientId(), getLocale(), getOpenMode());
        }

        @NonNull
        public Args withOAuth2ClientId(@NonNull OAuth2ClientId oauth2ClientId) {
            return new Args(getLoginUuid(), oauth2ClientId, getLocale(), getOpenMode());
        }

        @NonNull
        public Args withLocale(@Nullable LocaleInfo locale) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), locale, getOpenMode());
        }

        @NonNull
        public Args withOpenMode(@NonNull OpenMode openMode) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), openMode);
        }

        /**
         * Only the login id and client id go into the XLogin config. The locale is passed
         * separately when the widget starts, and the open mode is read by startInternal.
         */
        @NonNull
        /* package-private */ LoginConfig toLoginConfig() {
            return AuthUtilsPrivonor.buildLoginConfig(loginUuid, oauth2ClientId);
        }
    }
}
