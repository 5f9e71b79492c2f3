package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.browser.trusted.splashscreens.SplashScreenParamKey;
import androidx.browser.trusted.splashscreens.SplashScreenVersion;
import androidx.core.content.ContextCompat;

/**
 * Opens a URL for result from the request's activity: as a Trusted Web Activity with the splash
 * screen when a Custom Tabs session is given, otherwise as a custom tab.
 */
final class CustomTrustedWebActivity {
    @NonNull
    private static final CustomTrustedWebActivity INSTANCE = new CustomTrustedWebActivity();

    @NonNull
    static CustomTrustedWebActivity getInstance() {
        return INSTANCE;
    }

    private CustomTrustedWebActivity() {}

    /** The result comes back to the request's activity under the request code. */
    @UiThread
    void launch(@NonNull Request request, @Nullable CustomTabsSession session) {
        final Uri uri = Uri.parse(request.url);
        final Intent intent;
        if (session != null) {
            intent = new TrustedWebActivityIntentBuilder(uri)
                    .setSplashScreenParams(request.splashScreen.toParams(request.activity))
                    .build(session)
                    .getIntent();
        } else {
            intent = new CustomTabsIntent.Builder().build().intent;
            intent.setData(uri);
        }
        request.activity.startActivityForResult(intent, request.requestCode);
    }

    /** A URL to open from an activity, and the request code its result comes back with. */
    static final class Request {
        @NonNull
        final Activity activity;
        @NonNull
        final String url;
        final int requestCode;
        @NonNull
        final SplashScreen splashScreen;

        Request(@NonNull Activity activity, @NonNull String url, int requestCode,
                @NonNull SplashScreen splashScreen) {
            this.activity = activity;
            this.url = url;
            this.requestCode = requestCode;
            this.splashScreen = splashScreen;
        }
    }

    /** The splash screen a Trusted Web Activity shows while the page loads, then fades out. */
    static final class SplashScreen {
        @NonNull
        final CustomTrustedWebActivityImageRef image;
        @NonNull
        final ImageView.ScaleType scaleType;
        @ColorRes
        final int backgroundColorId;
        final int fadeOutDurationMillis;

        SplashScreen(@NonNull CustomTrustedWebActivityImageRef image, @NonNull ImageView.ScaleType scaleType,
                     @ColorRes int backgroundColorId, int fadeOutDurationMillis) {
            this.image = image;
            this.scaleType = scaleType;
            this.backgroundColorId = backgroundColorId;
            this.fadeOutDurationMillis = fadeOutDurationMillis;
        }

        @NonNull
        Bundle toParams(@NonNull Context context) {
            final Bundle params = new Bundle();
            params.putString(SplashScreenParamKey.KEY_VERSION, SplashScreenVersion.V1);
            params.putInt(SplashScreenParamKey.KEY_BACKGROUND_COLOR, ContextCompat.getColor(context, backgroundColorId));
            params.putInt(SplashScreenParamKey.KEY_SCALE_TYPE, scaleType.ordinal());
            params.putInt(SplashScreenParamKey.KEY_FADE_OUT_DURATION_MS, fadeOutDurationMillis);
            return params;
        }
    }
}
