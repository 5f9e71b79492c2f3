package com.privonor.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.privonor.android.mobile.Either;
import com.privonor.android.mobile.Error;
import com.privonor.android.mobile.EventQueryPeriod;
import com.privonor.android.mobile.EventQueryProfile;
import com.privonor.android.mobile.IntegrationUtils;
import com.privonor.android.mobile.PositiveInteger;
import com.privonor.android.mobile.RetryPolicies;
import com.privonor.android.mobile.RetryProfile;
import com.privonor.android.mobile.TokenValue;
import com.unity3d.ads.core.domain.LaunchFlag;
import com.unity3d.ads.core.domain.OpenUrlWithFlagsKt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/** The example app's one screen: it calls the library the way an app would and prints the answers. */
public class ExampleActivity extends Activity {

    static void print(String label, Object value) {
        System.out.println("  " + label + " -> " + value);
    }

    /** The flag masks for a URL to open, at this device's SDK level. */
    void printMasks(int sdkInt) {
        LaunchFlag newTask = new LaunchFlag(Intent.FLAG_ACTIVITY_NEW_TASK, 1);
        LaunchFlag clearTop = new LaunchFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP, 1);
        LaunchFlag readGrant = new LaunchFlag(Intent.FLAG_GRANT_READ_URI_PERMISSION, 1);
        LaunchFlag future = new LaunchFlag(Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT, 99);
        List<List<LaunchFlag>> lists = Arrays.asList(
                Arrays.asList(newTask, clearTop), Arrays.asList(newTask, readGrant),
                Arrays.asList(newTask, future));
        for (List<LaunchFlag> flags : lists) {
            Integer mask = OpenUrlWithFlagsKt.maskFor(flags, sdkInt);
            print("maskFor " + flags + " at sdk " + sdkInt,
                    mask == null ? "null" : "0x" + Integer.toHexString(mask));
        }
    }

    /** An unsigned JWT for the subject, expiring at the given second. */
    static String jwt(String subject, long expEpochSecs) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":\"" + subject + "\",\"exp\":" + expEpochSecs + "}")
                        .getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Token values: the expiry read from the JWT, and whether it has passed. */
    void printTokens(long nowEpochSecs) {
        for (long exp : new long[] {nowEpochSecs + 3600, nowEpochSecs - 60}) {
            Either<?, TokenValue> token = TokenValue.of(jwt("player-1", exp));
            token.voidFold(error -> print("TokenValue.of", error), value -> {
                print("expiry of a token with exp=" + exp, value.getExpiryTime().map(Object::toString).orElse("none"));
                print("  expired", value.getExpiryTime().map(t -> t.isExpired()).orElse(false));
            });
        }
        print("TokenValue.of(\"not a jwt\") expiry", TokenValue.of("not a jwt").getRight().getExpiryTime());
        print("TokenValue.of(\"\")", TokenValue.of("").getLeft());
    }

    /** A retry profile built and set as an override, and read back. */
    void printRetryPolicies() {
        RetryProfile uniform = RetryProfile.uniform(
                PositiveInteger.create(3).getRight(), PositiveInteger.create(500).getRight());
        RetryProfile backoff = RetryProfile.exponentialBackout(
                PositiveInteger.create(5).getRight(), PositiveInteger.create(200).getRight());
        RetryPolicies policies = RetryPolicies.getDefault()
                .withCreateOrderRetryProfileOverride(uniform)
                .withQueryProductsRetryProfileOverride(backoff);
        print("default profile", RetryProfile.getDefault());
        print("create order override", policies.getCreateOrderRetryProfileOverride());
        print("query products override", policies.getQueryProductsRetryProfileOverride());
        print("authenticate override", policies.getAuthenticateRetryProfileOverride());
        print("PositiveInteger.create(0)", PositiveInteger.create(0).getLeft());
    }

    /** Event query periods and profiles, valid and not. */
    void printEventQuery() {
        print("EventQueryPeriod.create(2000)", EventQueryPeriod.create(2000).getRight().getPeriodMillis() + " ms");
        print("EventQueryPeriod.create(0)", EventQueryPeriod.create(0).getLeft());
        EventQueryPeriod period = EventQueryPeriod.create(2000).getRight();
        EventQueryProfile timed = EventQueryProfile.createTimed(period, 30000).getRight();
        print("createTimed(2000 ms, 30000 ms) infinite", timed.isInfinite());
        print("createN(2000 ms, 0)", EventQueryProfile.createN(period, 0).getLeft());
        print("createInfinite(2000 ms) infinite", EventQueryProfile.createInfinite(period).isInfinite());
    }

    /**
     * Google Play: integration support, the installer checks before and after Robolectric's package
     * manager records the Play Store as this app's installer, and the Play country code.
     */
    void printGooglePlay() throws InterruptedException {
        for (int type : new int[] {0, 1}) {
            // The answer comes on another thread.
            CountDownLatch answered = new CountDownLatch(1);
            IntegrationUtils.isSupportedAsync(this, type, (integrationType, supported) -> {
                print("isSupportedAsync(" + integrationType + ")", supported);
                answered.countDown();
            });
            answered.await(5, TimeUnit.SECONDS);
        }

        Function<Either<Error, String>, String> shown =
                either -> either.fold(error -> "Error: " + error, value -> "\"" + value + "\"");
        String store = "com.android.vending";
        for (String installer : new String[] {null, store}) {
            if (installer != null) {
                // The device: the Play Store is installed and recorded as this app's installer.
                PackageManager pm = getPackageManager();
                PackageInfo storeInfo = new PackageInfo();
                storeInfo.packageName = store;
                shadowOf(pm).installPackage(storeInfo);
                pm.setInstallerPackageName(getPackageName(), store);
            }
            print("installer set: " + installer + ", isGooglePlayStoreInstalled", IntegrationUtils.isGooglePlayStoreInstalled(this));
            print("  isInstalledFromGooglePlayStore", IntegrationUtils.isInstalledFromGooglePlayStore(this));
            print("  isInstallerPackageName(" + store + ")", IntegrationUtils.isInstallerPackageName(this, store));
            print("  getInstallerPackageName", shown.apply(IntegrationUtils.getInstallerPackageName(this)));
        }

        // The answer is posted to the main looper, which this thread runs.
        CountDownLatch country = new CountDownLatch(1);
        IntegrationUtils.queryGooglePlayCountryCodeAsync(this, result -> {
            print("queryGooglePlayCountryCodeAsync", shown.apply(result));
            country.countDown();
        });
        for (int i = 0; i < 500 && country.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            country.await(10, TimeUnit.MILLISECONDS);
        }
    }
}
