/*
 * Checks IntegrationUtils against Robolectric's package manager: when the Play Store package
 * counts as present, how the installer package name is read, which types the async support check
 * accepts, and how the async country code query reports failures as Errors. installStore registers
 * the store package through the shadow and sets its enabled state. Tests that do not call it run
 * with no store installed.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntegrationUtilsTest {
    /**
     * The Play Store's package name, used both as the installed package and as the installer.
     */
    private static final String STORE = "com.android.vending";
    private final Application app = RuntimeEnvironment.getApplication();

    private void installStore(boolean enabled) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        shadowOf(app.getPackageManager()).installPackage(store);
        // The store is installed first, so this setting applies to a known package.
        app.getPackageManager().setApplicationEnabledSetting(STORE, enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @Test
    public void onlyTypeZeroIsSupported() throws InterruptedException {
        // Answers are recorded as "type=supported" strings in arrival order.
        List<String> answers = new ArrayList<>();
        for (int type : new int[] {0, 3}) {
            // Each type waits on its own latch, so type 0's answer is recorded before type 3 is
            // asked.
            CountDownLatch answered = new CountDownLatch(1);
            IntegrationUtils.isSupportedAsync(app, type, (t, supported) -> {
                answers.add(t + "=" + supported);
                answered.countDown();
            });
            // await returns false after five seconds without an answer, failing the test.
            assertTrue(answered.await(5, TimeUnit.SECONDS));
        }
        assertEquals(List.of("0=true", "3=false"), answers);
    }

    @Test
    public void countryCodeQueryReportsTheMissingPlayService() {
        installStore(true);
        List<Either<Error, String>> results = new ArrayList<>();
        IntegrationUtils.queryGooglePlayCountryCodeAsync(app, results::add);
        // The answer may need several passes of the main looper; this stops once it arrives or
        // after 500 passes.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The library answers BILLING_UNAVAILABLE, as no Play service can be bound here.
        assertEquals("Failed to connect to Google Play services", results.get(0).getLeft().message);
    }

    @Test
    public void countryCodeQueryNeedsTheStore() {
        List<Either<Error, String>> results = new ArrayList<>();
        IntegrationUtils.queryGooglePlayCountryCodeAsync(app, results::add);
        // With no store, one idle pass is enough: the query fails before any connection is tried.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google Play Store is not installed on the device", results.get(0).getLeft().message);
    }

    @Test
    public void storeCountsOnlyWhenInstalledAndEnabled() {
        // Absent, and then installed but disabled, both count as not installed; only an enabled
        // package counts.
        assertFalse(IntegrationUtils.isGooglePlayStoreInstalled(app));
        installStore(false);
        assertFalse(IntegrationUtils.isGooglePlayStoreInstalled(app));
        installStore(true);
        assertTrue(IntegrationUtils.isGooglePlayStoreInstalled(app));
    }

    @Test
    public void installerIsReadFromThePackageManager() {
        // With no installer recorded the lookup succeeds with an empty string, and neither match
        // succeeds.
        assertEquals("", IntegrationUtils.getInstallerPackageName(app).getRight());
        assertFalse(IntegrationUtils.isInstalledFromGooglePlayStore(app));
        assertFalse(IntegrationUtils.isInstallerPackageName(app, STORE));
        // Records the Play Store as this app's own installer.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), STORE);
        assertEquals(STORE, IntegrationUtils.getInstallerPackageName(app).getRight());
        assertTrue(IntegrationUtils.isInstalledFromGooglePlayStore(app));
        assertTrue(IntegrationUtils.isInstallerPackageName(app, STORE));
    }

    @Test
    public void failedInstallerLookupMatchesNothing() {
        // A context whose package manager throws, so the lookup fails instead of answering.
        ContextWrapper noPackageManager = new ContextWrapper(app) {
            @Override
            public PackageManager getPackageManager() {
                throw new IllegalStateException("no package manager");
            }
        };
        // The exception comes back as a left Error instead of propagating.
        assertEquals("Failed to query the installer package name",
                IntegrationUtils.getInstallerPackageName(noPackageManager).getLeft().message);
        // A failed lookup matches no name, not even the empty one a successful lookup returns when
        // there is no installer.
        assertFalse(IntegrationUtils.isInstallerPackageName(noPackageManager, ""));
    }
}
