/*
 * Drives LoginPrivonorWidget end to end against the test backend: interactive sign-in, token
 * refresh, silent starts from stored login data, and the recoverability of failures. Each widget
 * call's callback completes a CompletableFuture, and result waits for it. A fresh login id is
 * registered with the backend before each test. signIn answers the login page with the redirect
 * Location the backend returns for a named user. subject reads the token's sub claim to check
 * whose sign-in came back.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.privonor.android.backend.BackendStandIn;
import com.privonor.android.login.XLogin;
import com.privonor.android.mobile.LoginPrivonorWidget.OpenMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Sign-in through the login widget and its refresh. */
public class AuthTest extends WithBackend {
    /**
     * A fully set up Robolectric activity, used as the widget's host in most tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A random id for each test instance, so that logins added to the backend never collide
     * between tests.
     */
    private final String loginId = UUID.randomUUID().toString();

    @Before
    public void addLogin() {
        backend.addLogin(loginId, PROJECT);
    }

    /**
     * Every widget call in this class uses the same login id and client id 7; only the open mode
     * varies.
     */
    private LoginPrivonorWidget.Args args(OpenMode mode) {
        return new LoginPrivonorWidget.Args(LoginUuid.parse(loginId).getRightOrThrow(),
                OAuth2ClientId.parse(7).getRightOrThrow()).withOpenMode(mode);
    }

    /**
     * The callback is got::complete, so the future holds whatever Either the widget reports,
     * whether it is an error or a LoginInfo.
     */
    private CompletableFuture<Either<Error, LoginInfo>> start(Context context, OpenMode mode) {
        CompletableFuture<Either<Error, LoginInfo>> got = new CompletableFuture<>();
        LoginPrivonorWidget.start(context, args(mode), got::complete);
        return got;
    }

    /**
     * fallback is handed straight to refreshToken; the silent test passes true so that a LoginInfo
     * without a refresh token still yields the stored sign-in.
     */
    private Either<Error, LoginInfo> refresh(LoginInfo info, boolean fallback, OpenMode mode) throws Exception {
        CompletableFuture<Either<Error, LoginInfo>> got = new CompletableFuture<>();
        LoginPrivonorWidget.refreshToken(info, activity, args(mode), fallback, got::complete);
        return result(got);
    }

    /** The user signs in at the login page; the browser follows its redirect back to the app. */
    private LoginInfo signIn(String user) throws Exception {
        CompletableFuture<Either<Error, LoginInfo>> got = start(activity, OpenMode.Interactive);
        // The user's name is appended to the page URL, and the redirect target the backend answers
        // with becomes the data of the Intent that answers the page.
        atPage(activity, page -> new Intent().setData(Uri.parse(follow(page + "&user=" + user))));
        return result(got).getRightOrThrow();
    }

    /**
     * Redirects are not followed, so the Location header (the app's redirect URI) can be read
     * instead of being fetched. The result is null if the response has no Location. IOException is
     * wrapped as an unchecked exception so the method can be called inside a lambda.
     */
    static String follow(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return location;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String subject(AuthToken token) throws Exception {
        // The token is a dot-separated JWT and its second part is the base64url payload; for
        // example, a payload that decodes to {"sub":"alice"} gives "alice". The dot is escaped
        // because split takes a regex.
        String payload = token.getValue().toString().split("\\.")[1];
        return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getString("sub");
    }

    private AuthToken expiredFor(String user) {
        // Wraps a token the backend mints for the user with -1 as the last argument; the silent
        // test stores it to show that such a stored sign-in is refused.
        return AuthToken.of(TokenValue.of(backend.mintToken(user, PROJECT, -1)).getRightOrThrow());
    }

    @Test
    public void startGivesTheSignInOfTheUserNamedAtTheLoginPage() throws Exception {
        LoginInfo info = signIn("alice");
        assertEquals("alice", subject(info.getToken()));
        assertFalse(info.getToken().getValue().isExpired(null));
        // A fresh interactive sign-in carries a refresh token together with its unexpired token.
        assertTrue(info.getRefreshToken().isPresent());
    }

    @Test
    public void refreshTokenGivesANewTokenAndIsRefusedWithoutARefreshToken() throws Exception {
        LoginInfo info = signIn("alice");
        LoginInfo fresh = refresh(info, false, OpenMode.Interactive).getRightOrThrow();
        // A refresh must produce a token string that differs from the old one while keeping the
        // same subject.
        assertNotEquals(info.getToken().getValue().toString(), fresh.getToken().getValue().toString());
        assertEquals("alice", subject(fresh.getToken()));
        // A LoginInfo built with a null refresh token is refused with this exact message when
        // fallback is false.
        assertEquals("A valid refresh token is required to be able to refresh the login token",
                refresh(LoginInfo.create(info.getToken(), null), false, OpenMode.Interactive).getLeft().message);
    }

    @Test
    public void silentStartTakesOnlyAFreshStoredSignInAndRefreshFallsBackToIt() throws Exception {
        // XLogin is initialised with the silent args' login config before token data is stored, so
        // the silent start below finds that data.
        XLogin.init(activity, args(OpenMode.Silent).toLoginConfig());
        // Only the expired token is stored, with no refresh token and 0 as the last argument.
        XLogin.setTokenData(expiredFor("alice").getValue().toString(), null, 0);
        // With only the expired token stored, a purely silent start fails instead of opening the
        // page.
        assertEquals("Were unable to login silently as no valid login information was present",
                result(start(activity, OpenMode.Silent)).getLeft().message);
        LoginInfo info = signIn("alice");
        String token = info.getToken().getValue().toString();
        // After the interactive sign-in, the silent start with interactive fallback returns the
        // same token. The null next started activity shows that no page was opened.
        assertEquals(token, result(start(activity, OpenMode.SilentWithInteractiveFallback))
                .getRightOrThrow().getToken().getValue().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // A refresh that has no refresh token but has fallback set returns the stored token
        // unchanged.
        assertEquals(token, refresh(LoginInfo.create(info.getToken(), null), true, OpenMode.Silent)
                .getRightOrThrow().getToken().getValue().toString());
    }

    @Test
    public void widgetFailuresAreErrorsWithTheirRecoverability() throws Exception {
        // The application context is not an activity, so the widget cannot open its page and
        // reports an ABSOLUTE error.
        Error notAnActivity = result(start(RuntimeEnvironment.getApplication(), OpenMode.Interactive)).getLeft();
        assertEquals(Recoverability.ABSOLUTE, notAnActivity.getRecoverability());
        CompletableFuture<Either<Error, LoginInfo>> left = start(activity, OpenMode.Interactive);
        // Answering the page with a null Intent counts as the user leaving, which gives the
        // canceled message and ABSOLUTE recoverability.
        atPage(activity, page -> null);
        assertEquals("Authentication using the widget has been canceled.", result(left).getLeft().message);
        assertEquals(Recoverability.ABSOLUTE, result(left).getLeft().getRecoverability());

        LoginInfo info = signIn("alice");
        // A second backend is started and at once closed, and the base URL property is pointed at
        // it, so the refresh cannot reach a server; such a network failure is RECOVERABLE.
        BackendStandIn gone = BackendStandIn.start();
        System.setProperty(Server.BASE_URL_PROPERTY, gone.getUrl());
        gone.close();
        assertEquals(Recoverability.RECOVERABLE,
                refresh(info, false, OpenMode.Interactive).getLeft().getRecoverability());
    }
}
