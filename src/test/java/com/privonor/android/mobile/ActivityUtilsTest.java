/*
 * Checks under Robolectric how ActivityUtils.adjustForOptimalActivity picks the payment activity,
 * which turns on whether the package manager reports a Custom Tabs service. One test registers
 * such a service and expects each setting to be kept as given. Another registers none and expects
 * the embedded choices to become a WebView. A third makes the package manager throw and expects a
 * WebView as well. The first test also pins the internal provider blacklists to the embedded
 * browser ones.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.browser.customtabs.CustomTabsService;

import com.privonor.android.payments.ui.utils.BrowserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {
    /**
     * The Robolectric application whose package manager the tests shadow; adjust always passes it
     * as the context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A Trusted Web Activity setting with an in-APK image, kept in one field so a test can check
     * with assertSame that the same object comes back.
     */
    private final ConfigWithoutIntegration.Payments.Activity twa =
            ConfigWithoutIntegration.Payments.Activity.forTrustedWebActivity(
                    ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity.Image.forInApk(R.drawable.square));

    /**
     * Compares by toString, which for these settings gives the kind's name, such as "WebView".
     */
    private String adjust(ConfigWithoutIntegration.Payments.Activity activity) {
        return ActivityUtils.adjustForOptimalActivity(app, activity).toString();
    }

    @Test
    public void blacklistsAndTheActivityForEachSetting() {
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        // Registers a service answering the Custom Tabs connection action, so the package manager
        // reports a Custom Tabs provider for the rest of this test.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        assertEquals(BrowserUtils.getEmbeddedBlacklistedProviders(), ProviderUtils.getInternalProviderBlacklist());
        assertEquals(BrowserUtils.getEmbeddedBlacklistedTWAProviders(), ProviderUtils.getInternalTWAProviderBlacklist());
        // A null setting yields the very instance getDefaultActivity returns, not a copy.
        assertSame(ActivityUtils.getDefaultActivity(), ActivityUtils.adjustForOptimalActivity(app, null));
        assertSame(twa, ActivityUtils.adjustForOptimalActivity(app, twa));
        assertEquals("CustomTabs", adjust(ConfigWithoutIntegration.Payments.Activity.forCustomTabs()));
        assertEquals("WebView", adjust(ConfigWithoutIntegration.Payments.Activity.forWebView()));
        assertEquals("System", adjust(ConfigWithoutIntegration.Payments.Activity.forSystem()));
    }

    @Test
    public void withoutCustomTabsEveryEmbeddedChoiceBecomesAWebView() {
        // No Custom Tabs service is registered in this test, so both the TWA and the Custom Tabs
        // settings come back as a WebView.
        assertEquals("WebView", adjust(twa));
        assertEquals("WebView", adjust(ConfigWithoutIntegration.Payments.Activity.forCustomTabs()));
    }

    @Test
    public void aFailedDeductionFallsBackToAWebView() {
        // The wrapper throws from getPackageManager, so the check inside adjustForOptimalActivity
        // fails; the call still returns a WebView instead of passing the exception on.
        ContextWrapper broken = new ContextWrapper(app) {
            @Override
            public PackageManager getPackageManager() {
                throw new IllegalStateException("no package manager");
            }
        };
        assertEquals("WebView", ActivityUtils.adjustForOptimalActivity(broken, twa).toString());
    }
}
