/*
 * Opens a URL built from a base string plus query parameters, either inside a trusted web activity
 * hosted by a proxy activity or through the device's VIEW intent handler. The proxy route runs
 * through openUrlInternal, which works on the main thread and completes a future with an error or
 * with whatever the proxy activity reports when it closes. The two callback-style openUrl methods
 * adapt that future and post their callbacks back to the main thread, while the third openUrl
 * returns synchronously and only fires a VIEW intent. URI building and parameter formatting are
 * shared by these paths.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.ImageView;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.ui.utils.CustomTabsHelper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class WebUtils {

    /**
     * Adapter for the interface callback: results arrive as right and errors as left of one
     * Either, both routed through the consumer overload below and so delivered on the main thread.
     */
    @AnyThread
    public static void openUrl(
            @NonNull Context context,
            @NonNull String url,
            @Nullable List<QueryParam> queryParams,
            @NonNull IOpenUrlCallback callback
            ) {
        openUrl(
                context,
                url,
                queryParams,
                r -> callback.onOpenUrl(Either.right(r)),
                e -> callback.onOpenUrl(Either.left(e))
        );
    }

    @AnyThread
    public static void openUrl(
            @NonNull Context context,
            @NonNull String url,
            @Nullable List<QueryParam> queryParams,
            @NonNull Consumer<QueryResult> onResult,
            @Nullable Consumer<Error> onError
    ) {

        // If the future itself fails, the failure is wrapped in an Error that records the URL and
        // the formatted parameters, so that case also reaches onError.
        FutureUtils.voidFold(
                FutureUtils.recoverAsLeft(
                        openUrlInternal(context, url, queryParams),
                        e -> Error.of(
                                e,
                                "URL opening gave up without reporting an outcome (url='%s' query_params=[%s])",
                                url,
                                queryParamsToString(queryParams).orElse("")
                        )
                ),
                (Error e) -> {
                    // With no error consumer, errors are dropped.
                    if (onError != null) {
                        MainThreadScheduler.schedule(() -> onError.accept(e));
                    }
                },
                (Optional<QueryResult> result) -> {
                    // An empty Optional becomes null, so onResult receives null when the proxy
                    // activity closed without a result.
                    MainThreadScheduler.schedule(() -> onResult.accept(result.orElse(null)));
                },
                null
        );
    }

    /**
     * Reports success as soon as some activity can handle the VIEW intent. The activity start
     * itself is posted to the main thread afterwards, so a failure there is only logged and never
     * reaches the returned value.
     */
    @AnyThread
    @NonNull
    public static Either<Error, Unit> openUrl(
            @NonNull Context context,
            @NonNull String url,
            @Nullable List<QueryParam> queryParams
    ) {
        return buildUri(url, queryParams).flatMapRight(uri -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                Logger.debug(String.format(
                        Locale.getDefault(),
                        "[WebUtils][OpenURL] Opening URL: uri=%s",
                        uri.toString()
                ));
                // resolveActivity returns null when no installed app handles the intent, and that
                // case is turned into an error instead of calling startActivity.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    MainThreadScheduler.schedule(() -> {
                        try {
                            startActivitySafely(context, intent);
                        } catch (Exception e) {
                            Logger.error(Error.of(
                                    e,
                                    "Failed to start an activity for the `ACTION_VIEW` intent: %s",
                                    uri.toString()
                            ));
                        }
                    });
                    return Either.right(Unit.getInstance());
                } else {
                    return Either.left(Error.of(
                            "Tried to open the URL, but there's no browser available on the device (uri=%s)",
                            uri.toString()
                    ));
                }
            } catch (Exception e) {
                // Catches anything thrown while creating the intent or querying the package
                // manager.
                return Either.left(Error.of(
                        e,
                        "Failed to open the URL (uri=%s)",
                        uri.toString()
                ));
            }
        });
    }

    @AnyThread
    @NonNull
    static CompletableFuture<Either<Error, Optional<QueryResult>>> openUrlInternal(
            @NonNull Context context,
            @NonNull String url,
            @Nullable List<QueryParam> queryParams
    ) {

        // Completed as a left for a non-activity context, a bad URI or a failed proxy open, or as
        // a right when the proxy activity closes.
        CompletableFuture<Either<Error, Optional<QueryResult>>> future = new CompletableFuture<>();

        // The activity check, URI building and launch all run in a task posted to the main thread,
        // so this method returns the future before any of them happens.
        MainThreadScheduler.schedule(() -> {
            // A plain Context, such as an application context, is rejected here because
            // ProxyActivity.open takes an Activity.
            Either.<Error, Context>right(context).flatMapRight(it -> {
                return Either.ofNullable(
                        it instanceof Activity ? (Activity) it : null,
                        () -> Error.of("The supplied context is not an activity")
                );
            }).flatMapRight(activity -> {
                return buildUri(url, queryParams)
                        .mapRight(uri -> Pair.create(activity, uri));
            }).voidFold(
                    e -> {
                        FutureUtils.completeAsLeft(future, e);
                    },
                    (Pair<Activity, Uri> it) -> {
                        Activity activity = it.first;
                        Uri uri = it.second;

                        ProxyActivity.open(
                                activity,
                                new ProxyActivity.IListener() {
                                    @Override
                                    public void onProxyActivityOpened(
                                            @NonNull Either<Error, Activity> proxyActivityEither
                                    ) {
                                        // A left here means the proxy activity could not be
                                        // opened; a right hands over the proxy activity that then
                                        // hosts the web content.
                                        proxyActivityEither.voidFold(
                                                e -> {
                                                    FutureUtils.completeAsLeft(future, e);
                                                },
                                                proxyActivity -> {
                                                    Logger.debug(
                                                            "[WebUtils] Opening URL='"
                                                            + url
                                                            + "' (query_params=["
                                                            + queryParamsToString(queryParams)
                                                            .orElse("")
                                                            + "])"
                                                    );

                                                    // Launched from the proxy activity with a splash
                                                    // screen that has no image and uses the open-URL
                                                    // background color. A custom tabs session cached by
                                                    // PayStationCache is reused when one exists, and
                                                    // null is passed otherwise.
                                                    CustomTrustedWebActivity
                                                            .getInstance()
                                                            .launch(
                                                                    new CustomTrustedWebActivity.Request(
                                                                            proxyActivity,
                                                                            uri.toString(),
                                                                            7,
                                                                            new CustomTrustedWebActivity.SplashScreen(
                                                                                    CustomTrustedWebActivityImageRef.getEmpty(),
                                                                                    ImageView.ScaleType.CENTER,
                                                                                    R.color.privonor_open_url_background,
                                                                                    100
                                                                            )
                                                                    ),
                                                                    Optional.ofNullable(
                                                                            PayStationCache
                                                                                    .Companion
                                                                                    .getInstance(proxyActivity)
                                                                                    .getCachedSession()
                                                                    )
                                                                            .map(CustomTabsHelper.CustomTabsSessionHolder::getSession)
                                                                            .orElse(null)
                                                            );
                                                }
                                        );
                                    }

                                    @Override
                                    public void onProxyActivityClosed(
                                            @Nullable ProxyActivity.Result result
                                    ) {
                                        // On the success path the future completes only here, so
                                        // callers wait until the proxy activity closes; a null
                                        // result becomes an empty Optional.
                                        future.complete(Either.right(
                                                Optional.ofNullable(result).map(QueryResult::new)
                                        ));
                                    }
                                }
                        );
                    }
            );
        });

        return future;
    }

    /**
     * Parses the base URL and appends each parameter in list order with Uri.Builder, which encodes
     * it, e.g. name q and value "a b" becomes q=a%20b; query parameters already in the base URL
     * are kept. A null list leaves the URL unchanged, and any exception becomes a left that names
     * the URL and parameters.
     */
    @NonNull
    private static Either<Error, Uri> buildUri(@NonNull String url, @Nullable List<QueryParam> queryParams) {
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (queryParams != null) {
                for (QueryParam param: queryParams) {
                    builder.appendQueryParameter(param.getName(), param.getValue());
                }
            }

            return Either.right(builder.build());
        } catch (Exception e) {
            return Either.left(Error.of(
                    e,
                    "Failed to build an URL (url=%s params=%s)",
                    url,
                    queryParamsToString(queryParams).orElse("[]")
            ));
        }
    }

    /**
     * Returns empty for a null list so callers pick their own placeholder: "" in log messages and
     * "[]" in the URI error.
     */
    @NonNull
    static Optional<String> queryParamsToString(@Nullable List<QueryParam> queryParams) {
        return Optional.ofNullable(queryParams)
                .map(params -> ListUtils.reduceToString(params, QueryParam::toString));
    }

    /**
     * Writes a trace line, then does nothing for a null intent; exceptions from startActivity
     * propagate to the caller.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public static final class QueryParam {
        @NonNull
        public String getName() {
            return nameNE.toString();
        }

        @NonNull
        public String getValue() {
            return value;
        }

        /**
         * Validating factory: an empty name gives a left carrying an error instead of a parameter.
         */
        @NonNull
        public static Either<Error, QueryParam> create(@NonNull String name, @NonNull String value) {
            return Either
                    .ofOptional(
                            NonEmptyString.of(name).map(it -> create(it, value)),
                            () -> Error.of("Query parameter name is empty.")
                    );
        }

        @NonNull
        static QueryParam create(@NonNull NonEmptyString name, @NonNull String value) {
            return new QueryParam(name, value);
        }

        /**
         * Assumes a non-empty name, because charAt(0) throws StringIndexOutOfBoundsException on an
         * empty one. A null value is stored as the empty string.
         */
        @NonNull
        static QueryParam of(@NonNull String name, @Nullable String value) {
            return new QueryParam(
                    NonEmptyString.of(name.charAt(0), name.substring(1)),
                    value != null ? value : ""
            );
        }

        // Full constructor of the class.
        private QueryParam(@NonNull NonEmptyString nameNE, @NonNull String value) {
            this.nameNE = nameNE;
            this.value = value;
        }

        @NonNull
        private final NonEmptyString nameNE;
        @NonNull
        private final String value;
    }

    /**
     * Read-only view of the proxy activity's result that forwards its code and optional data
     * intent.
     */
    public static final class QueryResult {
        public int getCode() {
            return result.getCode();
        }

        @Nullable
        public Intent getData() {
            return result.getData();
        }

        QueryResult(@NonNull ProxyActivity.Result result) {
            this.result = result;
        }

        @NonNull private final ProxyActivity.Result result;
    }

    /**
     * Left carries any error. Right carries the result, which the adapter passes as null when the
     * proxy closed without one.
     */
    public interface IOpenUrlCallback {
        void onOpenUrl(@NonNull Either<Error, QueryResult> result);
    }

}
