/*
 * Checks WebShop.launchBillingFlow under Robolectric. A valid set of parameters opens the shop
 * URL, with its query, in a browser activity. Each empty required field is refused with its own
 * message and nothing is started, and with no browser installed the launch is refused. Every
 * launch records its outcome through a callback, and the main looper is idled so that posted work
 * has run before the test reads the results or the started activity.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebShopTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity and an
     * empty results list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();

    private static WebShopParams.Builder params() {
        return WebShopParams.newBuilder().setWebshopUrl("https://shop.example.com/buy").setSku("gems_100")
                .setUserId("player-1").setRedirectUrl("https://game.example.com/back");
    }

    private void launch(WebShopParams params) {
        // fold turns an error into its message and a success into "launched", so one list records
        // the outcomes in launch order.
        WebShop.launchBillingFlow(activity, params, r -> results.add(r.fold(e -> e.message, v -> "launched")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheShopWithItsQuery() {
        // Registers a browser activity with a VIEW, DEFAULT, https filter so the shop's https URL
        // resolves; the package and class names exist only for this test.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        launch(params().setPurchaseCountry(PurchaseCountry.forCustom(LocaleInfo.of(Locale.GERMANY))).build());
        assertEquals(List.of("launched"), results);
        // The query holds user-id, purchase-sku and the redirect URL percent-encoded (":" as %3A,
        // "/" as %2F), then utm_content=buy_button and purchase-country=DE from Locale.GERMANY.
        assertEquals("https://shop.example.com/buy?user-id=player-1&purchase-sku=gems_100"
                        + "&redirect-url=https%3A%2F%2Fgame.example.com%2Fback&utm_content=buy_button&purchase-country=DE",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachEmptyFieldIsRefusedWithItsMessage() {
        launch(params().setWebshopUrl("").build());
        launch(params().setSku("").build());
        launch(params().setUserId("").build());
        launch(params().setRedirectUrl("").build());
        // One message per launch, in the order of the four launches.
        assertEquals(List.of("Webshop URL is invalid", "Webshop SKU is invalid", "Webshop user ID is invalid",
                "Webshop redirect URL is invalid"), results);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutABrowserTheLaunchIsRefused() {
        // No browser is registered in this test, so the https intent resolves to nothing.
        launch(params().build());
        assertTrue(results.get(0), results.get(0).startsWith("Tried to open the URL, but there's no browser available"));
    }
}
