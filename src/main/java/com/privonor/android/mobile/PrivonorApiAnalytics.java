/*
 * Holds the SDK name, SDK version, game engine and engine version as four immutable strings, and
 * stamps them onto outgoing OkHttp requests as headers or as URL query parameters. An instance
 * starts from of with only the SDK name set. Each with-method returns a new instance instead of
 * mutating. The Android release and the platform engine name are added alongside, and the two
 * game-engine entries are written only when non-blank.
 */
package com.privonor.android.mobile;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.function.BiConsumer;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class PrivonorApiAnalytics {

    @NonNull String getSdk() {
        return this.sdk;
    }

    @NonNull String getSdkVersion() {
        return this.sdkVersion;
    }

    @NonNull String getGameEngine() {
        return this.gameEngine;
    }

    @NonNull String getGameEngineVersion() {
        return this.gameEngineVersion;
    }

    /**
     * The parameter shadows the field, so the new instance takes the argument and copies the other
     * three fields; the same holds for the two methods below.
     */
    @NonNull
    PrivonorApiAnalytics withSdkVersion(@NonNull String sdkVersion) {
        return new PrivonorApiAnalytics(sdk, sdkVersion, gameEngine, gameEngineVersion);
    }

    @NonNull
    PrivonorApiAnalytics withGameEngine(@NonNull String gameEngine) {
        return new PrivonorApiAnalytics(sdk, sdkVersion, gameEngine, gameEngineVersion);
    }

    @NonNull
    PrivonorApiAnalytics withGameEngineVersion(@NonNull String gameEngineVersion) {
        return new PrivonorApiAnalytics(sdk, sdkVersion, gameEngine, gameEngineVersion);
    }

    /**
     * Headers are added, not set, so calling this twice on one builder repeats every header.
     * Header values are upper-cased with the root locale so the result does not depend on the
     * device language, e.g. sdk "abc" is sent as X-SDK: ABC.
     */
    void decorateRequest(@NonNull Request.Builder requestBuilder, @Nullable AuthToken token) {
        Request.Builder builder = requestBuilder;
        // Without a token the request carries no Authorization header at all.
        if (token != null) {
            builder = builder.addHeader("Authorization", "Bearer " + token.getValue());
        }
        builder = builder
                .addHeader("X-ENGINE", "ANDROID")
                .addHeader("X-ENGINE-V", Build.VERSION.RELEASE);

        Locale locale = Locale.ROOT;
        builder
                .addHeader("X-SDK", sdk.toUpperCase(locale))
                .addHeader("X-SDK-V", sdkVersion.toUpperCase(locale));

        addIfNotBlank(builder::addHeader, "X-GAME-ENGINE", gameEngine.toUpperCase(locale));
        addIfNotBlank(builder::addHeader, "X-GAME-ENGINE-V", gameEngineVersion.toUpperCase(locale));
    }

    /**
     * Unlike the headers, query values keep their original case, and the SDK version is appended
     * even while it is still empty.
     */
    void appendAnalyticsQuery(@NonNull HttpUrl.Builder builder) {
        builder.addQueryParameter("engine", "android")
                .addQueryParameter("engine_v", Build.VERSION.RELEASE)
                .addQueryParameter("sdk", sdk)
                .addQueryParameter("sdk_v", sdkVersion);

        addIfNotBlank(builder::addQueryParameter, "game_engine", gameEngine);
        addIfNotBlank(builder::addQueryParameter, "game_engine_v", gameEngineVersion);
    }

    @NonNull
    static PrivonorApiAnalytics of(@NonNull String sdk) {
        // Version and engine fields start empty, so the game-engine entries are skipped until they
        // are set through the with-methods.
        return new PrivonorApiAnalytics(sdk, "", "", "");
    }

    private static void addIfNotBlank(
            @NonNull BiConsumer<String, String> add,
            @NonNull String name,
            @NonNull String value
    ) {
        // Blank means empty after trimming, so "  " is skipped, while a non-blank value is passed
        // on with its surrounding spaces intact.
        if (!value.trim().isEmpty()) {
            add.accept(name, value);
        }
    }

    // Full constructor of the class.
    private PrivonorApiAnalytics(
            @NonNull String sdk,
            @NonNull String sdkVersion,
            @NonNull String gameEngine,
            @NonNull String gameEngineVersion
    ) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
        this.gameEngine = gameEngine;
        this.gameEngineVersion = gameEngineVersion;
    }

    @NonNull private final String sdk;
    @NonNull private final String sdkVersion;
    @NonNull private final String gameEngine;
    @NonNull private final String gameEngineVersion;
}
