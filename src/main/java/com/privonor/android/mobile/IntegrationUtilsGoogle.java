/*
 * Google Play helpers for checking whether the Play Store package is installed and enabled,
 * comparing this app's installer with a given package, and querying the store country code through
 * a billing client reached by reflection. The country-code query runs a chain: installed check,
 * reflector creation, connect, building GetBillingConfigParams, a proxied response listener, then
 * getBillingConfigAsync. Every branch completes one shared future with a pair of an optional
 * connected client and the result. A single completion handler then disconnects any client and
 * posts the result to the main thread.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

class IntegrationUtilsGoogle {

    @AnyThread
    public static boolean isGooglePlayStoreInstalled(@NonNull final Context context) {
        try {
            // A missing package makes getApplicationInfo throw, and the catch below turns that
            // into false.
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(GooglePlayBillingDetails.STORE_PACKAGE_NAME, PackageManager.GET_META_DATA);
            // A package that is present but disabled counts as not installed.
            return info != null && info.enabled;
        } catch (Exception ignored) {
        }
        return false;
    }

    @AnyThread
    public static boolean isInstalledFromGooglePlayStore(@NonNull final Context context) {
        return isInstallerPackageName(context, GooglePlayBillingDetails.STORE_PACKAGE_NAME);
    }

    @AnyThread
    public static void queryGooglePlayCountryCodeAsync(
            @NonNull final Context context,
            @NonNull final IntegrationUtils.IQueryGooglePlayCountryCodeCallback callback) {
        // The pair's first element is the client to disconnect, or empty when no connection was
        // made. Only the first complete() call on the future takes effect, so each branch below
        // finishes the query on its own.
        final CompletableFuture<Pair<Optional<GooglePlayBillingClientReflector.Client>, Either<Error, String>>> future =
                new CompletableFuture<>();
        // Returning before any reflection means no billing client exists, so there is nothing to
        // disconnect.
        if (!isGooglePlayStoreInstalled(context)) {
            future.complete(Pair.create(
                    Optional.empty(),
                    Either.left(Error.of("Google Play Store is not installed on the device"))
            ));
        } else {
            // Creating the reflector can fail when the billing library lacks the level-61 feature
            // set; that error completes the future with no client, as does a failed connect.
            GooglePlayBillingClientReflector.create(GooglePlayBillingClientReflector.FeatureLevel.FEATURE_LEVEL_61).voidFold(
                error -> future.complete(Pair.create(Optional.empty(), Either.left(error))),
                reflector -> FutureUtils.ifCompleted(
                reflector.connect(context),
                connectResult -> connectResult.voidFold(
                    error -> future.complete(Pair.create(Optional.empty(), Either.left(error))),
                    client -> {
                        try {
                            // The billing classes are looked up by simple name. If one is missing,
                            // requireNonNull throws, and the outer catch reports the failure while
                            // still handing over the client so it gets disconnected.
                            final Map<String, Class<?>> additionalClasses = reflector.getAdditionalClasses();
                            // ObjectType params
                            final Class<?> getBillingConfigParamsClass = Objects.requireNonNull(additionalClasses.get("GetBillingConfigParams"));
                            // ResponseParams listener and params
                            final Class<?> billingConfigResponseListenerClass = Objects.requireNonNull(additionalClasses.get("BillingConfigResponseListener"));
                            final Class<?> billingConfigClass = Objects.requireNonNull(additionalClasses.get("BillingConfig"));
                            // newBuilder is static, so it is invoked with a null receiver; build
                            // then yields default parameters.
                            final Object getBillingConfigParamsBuilder = Objects.requireNonNull(getBillingConfigParamsClass.getMethod("newBuilder").invoke(null));
                            final Object getBillingConfigParams = Objects.requireNonNull(getBillingConfigParamsBuilder.getClass().getMethod("build").invoke(getBillingConfigParamsBuilder));
                            // Listener configuration
                            final Object listener =
                                    ReflectionProxyUtils.newVoidListenerProxy(
                                            GooglePlayBillingClientReflector.getClassLoader(), billingConfigResponseListenerClass,
                                            "onBillingConfigResponse",
                                            (proxy, method, args) -> {
                                                // The listener expects the raw BillingResult in
                                                // args[0] and the BillingConfig in args[1]. Any
                                                // shorter argument array is treated as a malformed
                                                // response.
                                                if (args == null || args.length < 2) {
                                                    future.complete(Pair.create(
                                                            Optional.of(client),
                                                            Either.left(Error.of("Received an unexpected response for the country code query from Google Play services"))
                                                    ));
                                                    return;
                                                }
                                                // A BillingResult that cannot be parsed completes
                                                // the future with the parse error.
                                                GooglePlayBillingClientReflector.BillingResult.parse(args[0]).voidFold(
                                                    error -> future.complete(Pair.create(Optional.of(client), Either.left(error))),
                                                    result -> {
                                                        // A non-success result skips this block and reaches
                                                        // the generic failure below.
                                                        if (result.isSuccess()) {
                                                            try {
                                                                final Object billingConfig = args[1];
                                                                // A successful result with a null config means the
                                                                // store cannot supply it, so a distinct error is
                                                                // reported.
                                                                if (billingConfig != null) {
                                                                    final Object countryCode = billingConfigClass.getMethod("getCountryCode").invoke(billingConfig);
                                                                    // The instanceof check also rejects a null return,
                                                                    // so only a real String reaches the success branch.
                                                                    if (!(countryCode instanceof String)) {
                                                                        future.complete(Pair.create(
                                                                                Optional.of(client),
                                                                                Either.left(Error.of("Unexpected 'BillingConfig.getCountryCode' method return type"))
                                                                        ));
                                                                    } else {
                                                                        future.complete(Pair.create(Optional.of(client), Either.right((String)countryCode)));
                                                                    }
                                                                } else {
                                                                    future.complete(Pair.create(
                                                                            Optional.of(client),
                                                                            Either.left(Error.of("'BillingConfig' is unavailable (not supported or Google Play Store is too old)"))
                                                                    ));
                                                                }
                                                                // Returning here keeps a handled success-path
                                                                // outcome from being overwritten by the generic
                                                                // failure below; that later complete() would be
                                                                // ignored anyway.
                                                                return;
                                                            } catch (Exception e) {
                                                                future.complete(Pair.create(
                                                                        Optional.of(client),
                                                                        Either.left(Error.of(e, "Failed retrieving information from 'BillingConfig'"))
                                                                ));
                                                                return;
                                                            }
                                                        }
                                                        // Reached only when the billing response code is not
                                                        // a success.
                                                        future.complete(Pair.create(
                                                                Optional.of(client),
                                                                Either.left(Error.of("Failed to retrieve the Google Play store country code"))
                                                        ));
                                                    }
                                                );
                                            }
                                    );
                            // Method
                            final Method getBillingConfigAsyncMethod = reflector.getBillingClientClasses().getBillingClientClass().getMethod(
                                    "getBillingConfigAsync", getBillingConfigParamsClass, billingConfigResponseListenerClass);
                            // Query the country code information from Google Play client
                            getBillingConfigAsyncMethod.invoke(client.getBillingClient(), getBillingConfigParams, listener);
                        } catch (Exception e) {
                            // Covers exceptions thrown during reflective lookup, params building,
                            // or the getBillingConfigAsync invocation itself. The client is
                            // included so the completion handler still disconnects it.
                            future.complete(Pair.create(
                                    Optional.of(client),
                                    Either.left(Error.of(e, "Failed to query Google Play's country code"))
                            ));
                        }
                    }
            )));
        }
        // Runs once, whichever branch completed the future. The client is disconnected before the
        // callback is scheduled.
        FutureUtils.ifCompleted(future, pair -> {
            // Disconnect the client explicitly once the query has completed.
            pair.first.ifPresent(GooglePlayBillingClientReflector.Client::disconnect);
            // Delivery goes through MainThreadScheduler, so the callback never runs on the billing
            // or listener thread.
            MainThreadScheduler.schedule(() -> callback.onQueryGooglePlayCountryCode(pair.second));
        });
    }

    @AnyThread
    public static boolean isInstallerPackageName(@NonNull final Context context,
                                                @NonNull final String packageName) {
        final Either<Error, String> eitherInstallerPackageName = getInstallerPackageName(context);
        // A failed lookup is logged only when debug logging is allowed, and always counts as "not
        // this installer".
        if (eitherInstallerPackageName.isLeft()) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.errorD(eitherInstallerPackageName.getLeft());
            }
            return false;
        }
        // An app with no recorded installer yields an empty string here. That empty string never
        // matches a real package name such as the Play Store's.
        return TextUtils.equals(eitherInstallerPackageName.getRight(), packageName);
    }

    @AnyThread
    @NonNull
    public static Either<Error, String> getInstallerPackageName(@NonNull final Context context) {
        try {
            final String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // Mapping null to an empty string keeps the Right value non-null for callers.
            return Either.right(installerPackageName != null ? installerPackageName : "");
        } catch (Exception e) {
            // Any failure, such as the current package not being found, becomes a Left carrying
            // the cause.
            return Either.left(Error.of(e, "Failed to query the installer package name"));
        }
    }

    public static final class GooglePlayBillingDetails {

        /**
         * The same package name serves both the installed check and the installer comparison.
         */
        @NonNull
        public static final String STORE_PACKAGE_NAME = "com.android.vending";

        /**
         * {@link PurchasesUpdatedListener} holds a no-op singleton implementation for clients
         * that have to install a listener but do not need its callbacks.
         */
        public static final class PurchasesUpdatedListener {

            /**
             * The lambda holds no state, so one shared instance can be given to any number of
             * clients.
             */
            @NonNull
            private static final com.android.billingclient.api.PurchasesUpdatedListener INSTANCE = (billingResult, purchases) -> {
                // nop
            };

            @NonNull
            public static com.android.billingclient.api.PurchasesUpdatedListener getInstance() {
                return INSTANCE;
            }
        }
    }
}
