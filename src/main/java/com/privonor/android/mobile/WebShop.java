package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A static facade for the webshop.
 */
public final class WebShop {

    /**
     * Listener object for getting result of
     * {@link #launchBillingFlow(Context, String, String, String, String, ILaunchBillingFlowCallback)}.
     */
    public interface ILaunchBillingFlowCallback {

        /**
         * The method to receive the launch result.
         *
         * @param result Either launch error or launch result.
         */
        void onLaunchBillingFlow(@NonNull Either<Error, Void> result);
    }

    /**
     * Launches browser with a webshop specified by the url.
     * Receives a result on a callback.
     *
     * @param context Context.
     * @param webshopUrl Webshop url.
     * @param sku Product sku.
     * @param userId User id.
     * @param redirectUrl Redirect url after pay.
     * @param callback Launch billing flow callback.
     */
    @AnyThread
    public static void launchBillingFlow(@NonNull Context context, @NonNull String webshopUrl,
                                         @NonNull String sku, @NonNull String userId, @NonNull String redirectUrl,
                                         @NonNull ILaunchBillingFlowCallback callback) {
        launchBillingFlow(context, WebShopParams.newBuilder()
                .setWebshopUrl(webshopUrl)
                .setSku(sku)
                .setUserId(userId)
                .setRedirectUrl(redirectUrl)
                .build(), callback);
    }

    /**
     * Launches browser with a webshop specified by the url.
     * Receives a result on a callback.
     *
     * @param context Context.
     * @param params Webshop params.
     * @param callback Launch callback.
     */
    @AnyThread
    public static void launchBillingFlow(@NonNull Context context, @NonNull WebShopParams params,
                                         @NonNull ILaunchBillingFlowCallback callback) {
        // Checks run in order and only the first empty field is reported. TextUtils.isEmpty treats
        // null and "" alike.
        final CompletableFuture<Either<Error, Unit>> launch = new CompletableFuture<>();
        if (TextUtils.isEmpty(params.getWebshopUrl())) {
            FutureUtils.completeAsError(launch, "Webshop URL is invalid");
        } else if (TextUtils.isEmpty(params.getSku())) {
            FutureUtils.completeAsError(launch, "Webshop SKU is invalid");
        } else if (TextUtils.isEmpty(params.getUserId())) {
            FutureUtils.completeAsError(launch, "Webshop user ID is invalid");
        } else if (TextUtils.isEmpty(params.getRedirectUrl())) {
            FutureUtils.completeAsError(launch, "Webshop redirect URL is invalid");
        } else {
            try {
                // Parameters are appended in this fixed order. The purchase-country entry may be
                // null and is removed by the filter.
                final List<WebUtils.QueryParam> queryParams = Stream.of(
                    WebUtils.QueryParam.of("user-id", params.getUserId()),
                    WebUtils.QueryParam.of("purchase-sku", params.getSku()),
                    WebUtils.QueryParam.of("redirect-url", params.getRedirectUrl()),
                    WebUtils.QueryParam.of("utm_content", "buy_button"),
                    // Omitted when no purchase country resolves.
                    resolvePurchaseCountryQueryParam(params.getPurchaseCountry()).orElse(null)
                ).filter(Objects::nonNull)
                    .collect(Collectors.toList());
                launch.complete(WebUtils.openUrl(context, params.getWebshopUrl(), queryParams));
            } catch (Exception e) {
                FutureUtils.completeAsLeft(launch, Error.of(e,
                    "Failed to launch a webshop billing flow (url=%s sku=%s userId=%s redirectUrl=%s)",
                    params.getWebshopUrl(), params.getSku(), params.getUserId(), params.getRedirectUrl()));
            }
        }
        // Validation errors and launch results alike are delivered through MainThreadScheduler,
        // never directly from this method.
        FutureUtils.ifCompleted(launch, result -> MainThreadScheduler.schedule(() -> {
            // The callback is typed Void, so Unit is mapped to null.
            callback.onLaunchBillingFlow(result.mapRight(unit -> null));
        }));
    }

    @NonNull
    private static Optional<WebUtils.QueryParam> resolvePurchaseCountryQueryParam(@NonNull PurchaseCountry country) {
        // The first case adds no country, the second uses the default locale and the third the
        // custom one. A locale without a region, e.g. "en" rather than "en_US", has an empty
        // country and the parameter is omitted.
        return country.<Optional<LocaleInfo>>fold(
            Optional::empty,
            () -> Optional.of(LocaleInfo.getDefault()),
            customCountry -> Optional.of(customCountry.getLocaleInfo())
        ).flatMap(localeInfo -> NonEmptyString.of(localeInfo.getLocale().getCountry()))
            .map(validCountryCode -> WebUtils.QueryParam.of(
                "purchase-country",
                validCountryCode.getString()
            ));
    }
}
