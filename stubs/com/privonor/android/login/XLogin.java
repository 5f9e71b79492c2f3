/*
 * Replacement of the maker's login library (not served anywhere), with only the calls this project
 * makes. It signs a user in through the backend's login page and code exchange, keeps the session
 * (access token and refresh token) in memory, and refreshes it. Callbacks run on the main
 * thread. The backend's address is the system property "privonor.backend.url".
 */
package com.privonor.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class XLogin {
    /** The request code the login page is started with. */
    private static final int RC_LOGIN = 0x10c1;

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Executor IO = Executors.newSingleThreadExecutor();

    @Nullable
    private static LoginConfig config;
    @Nullable
    private static String packageName;
    @Nullable
    private static volatile String accessToken;
    @Nullable
    private static volatile String refreshToken;

    private XLogin() {}

    /** A config of another login id ends the session kept so far. */
    public static synchronized void init(@NonNull Context context, @NonNull LoginConfig loginConfig) {
        if (config != null && !config.loginId.equals(loginConfig.loginId)) {
            accessToken = null;
            refreshToken = null;
        }
        config = loginConfig;
        packageName = context.getPackageName();
    }

    /** Replaces the session; a null or empty refresh token leaves none to refresh with. */
    public static void setTokenData(@NonNull String token, @Nullable String refresh, long remainingLifetimeSecs) {
        accessToken = token;
        refreshToken = refresh == null || refresh.isEmpty() ? null : refresh;
    }

    @Nullable
    public static String getToken() {
        return accessToken;
    }

    @Nullable
    public static String getRefreshToken() {
        return refreshToken;
    }

    public static boolean canRefreshToken() {
        return refreshToken != null && config != null;
    }

    /** Trades the refresh token for a new session at the backend. */
    public static void refreshToken(@NonNull RefreshTokenCallback callback) {
        final String refresh = refreshToken;
        final LoginConfig loginConfig = config;
        if (refresh == null || loginConfig == null) {
            post(() -> callback.onError(null, "No session to refresh"));
            return;
        }
        IO.execute(() -> {
            try {
                exchange(new FormBody.Builder().add("grant_type", "refresh_token")
                        .add("refresh_token", refresh).add("client_id", loginConfig.clientId).build());
                post(callback::onSuccess);
            } catch (Exception e) {
                post(() -> callback.onError(e, e.getMessage()));
            }
        });
    }

    /** Opens the backend's login page from the activity, for a result with RC_LOGIN. */
    public static void startAuthWithPrivonorWidget(@NonNull Activity activity,
                                                   @NonNull StartPrivonorWidgetAuthCallback callback,
                                                   @Nullable String locale) {
        final LoginConfig loginConfig = config;
        if (loginConfig == null) {
            callback.onError(null, "XLogin is not initialised");
            return;
        }
        final Uri.Builder page = Uri.parse(baseUrl() + "/login").buildUpon()
                .appendQueryParameter("login_id", loginConfig.loginId)
                .appendQueryParameter("client_id", loginConfig.clientId)
                .appendQueryParameter("redirect_uri", "app://xlogin." + packageName);
        if (locale != null) page.appendQueryParameter("locale", locale);
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page.build()), RC_LOGIN);
        callback.onAuthStarted();
    }

    /**
     * Takes the login page's answer: the redirect URI with the code, as the result's data. A
     * cancelled result cancels; a code is traded for a session.
     */
    public static void finishAuthWithPrivonorWidget(@NonNull Activity activity, int requestCode, int resultCode,
                                                    @Nullable Intent data,
                                                    @NonNull FinishPrivonorWidgetAuthCallback callback) {
        if (requestCode != RC_LOGIN) {
            callback.onAuthError(null, "Not a login result (request code " + requestCode + ")");
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onAuthCancelled();
            return;
        }
        final String code = data != null && data.getData() != null ? data.getData().getQueryParameter("code") : null;
        final LoginConfig loginConfig = config;
        if (code == null || loginConfig == null) {
            callback.onAuthError(null, "The login page answered without a code");
            return;
        }
        IO.execute(() -> {
            try {
                exchange(new FormBody.Builder().add("grant_type", "authorization_code")
                        .add("code", code).add("client_id", loginConfig.clientId).build());
                post(callback::onAuthSuccess);
            } catch (Exception e) {
                post(() -> callback.onAuthError(e, e.getMessage()));
            }
        });
    }

    private static void exchange(@NonNull FormBody form) throws Exception {
        final Request request = new Request.Builder().url(baseUrl() + "/oauth2/token").post(form).build();
        try (Response response = HTTP.newCall(request).execute()) {
            final String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("Token request refused (" + response.code() + "): " + body);
            }
            final JSONObject json = new JSONObject(body);
            setTokenData(json.getString("access_token"), json.optString("refresh_token"), json.optLong("expires_in"));
        }
    }

    @NonNull
    private static String baseUrl() {
        final String url = System.getProperty("privonor.backend.url");
        if (url == null) throw new IllegalStateException("The backend address is not set (privonor.backend.url)");
        return url;
    }

    private static void post(@NonNull Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
