/*
 * Public entry point for store-integration checks. It reports through a callback whether an
 * integration type is supported, and passes Google Play installer and country-code queries
 * straight to IntegrationUtilsGoogle. The support check builds an already-completed future and
 * delivers its value with thenAcceptAsync, so the callback runs on the future's default async
 * executor rather than inside the call. The country-code result arrives later on the main thread,
 * because the Google helper schedules it there.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class IntegrationUtils {

    @AnyThread
    public static void isSupportedAsync(@NonNull final Context context,
                                       @IntegrationType final int integrationType,
                                       @NonNull final IIsSupportedCallback callback) {
        // Only integration type 0 is reported as supported
        CompletableFuture<Boolean> future = integrationType != 0
                ? FutureUtils.completedAsFalse()
                : FutureUtils.completedAsTrue();
        // The callback receives the integrationType it was asked about, so a caller that issues
        // several checks can match each answer to its request.
        future.thenAcceptAsync(isSupported -> callback.onResult(integrationType, isSupported));
    }

    /**
     * Maps a Google Play connection result to a support flag, shutting the client down
     * when the connection succeeded.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Boolean> convGooglePlayToBooleanFutureWithDisposing(
            @NonNull final CompletableFuture<Either<BillingResult, GooglePlayBillingClient>> future,
            @NonNull String integrationType) {
        // The left branch holds a failed connection status, which is logged and maps to false. The
        // right branch holds a connected client, which maps to true.
        return FutureUtils.map(future, connectResult -> connectResult.fold(status -> {
            // integrationType here is only a text label for the log line; it does not change the
            // result.
            Logger.debug(String.format(
                    Locale.getDefault(),
                    "Google Play with %s is unsupported: %s", integrationType, status.toString()
            ));
            return false;
        }, billingClient -> {
            // Stop the client, it is only needed for the check.
            billingClient.shutdown();
            return true;
        }));
    }

    /**
     * The callback is invoked on the main thread after the query finishes, whether it succeeds or
     * fails.
     */
    @AnyThread
    public static void queryGooglePlayCountryCodeAsync(
            @NonNull final Context context,
            @NonNull final IQueryGooglePlayCountryCodeCallback callback) {
        IntegrationUtilsGoogle.queryGooglePlayCountryCodeAsync(context, callback);
    }

    @AnyThread
    public static boolean isGooglePlayStoreInstalled(@NonNull final Context context) {
        return IntegrationUtilsGoogle.isGooglePlayStoreInstalled(context);
    }

    @AnyThread
    public static boolean isInstalledFromGooglePlayStore(@NonNull final Context context) {
        return IntegrationUtilsGoogle.isInstalledFromGooglePlayStore(context);
    }

    @AnyThread
    public static boolean isInstallerPackageName(@NonNull final Context context,
                                                @NonNull final String packageName) {
        return IntegrationUtilsGoogle.isInstallerPackageName(context, packageName);
    }

    @AnyThread
    @NonNull
    public static Either<Error, String> getInstallerPackageName(@NonNull final Context context) {
        // Right holds an empty string when the system records no installer; Left is returned only
        // when the lookup throws.
        return IntegrationUtilsGoogle.getInstallerPackageName(context);
    }

    public interface IIsSupportedCallback {
        void onResult(@IntegrationType final int integrationType, final boolean isSupported);
    }

    public interface IQueryGooglePlayCountryCodeCallback {
        void onQueryGooglePlayCountryCode(@NonNull Either<Error, String> result);
    }
}
