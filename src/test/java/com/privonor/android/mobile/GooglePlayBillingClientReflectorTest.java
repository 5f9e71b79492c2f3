/*
 * Checks how GooglePlayBillingClientReflector resolves Play Billing classes by name, and how
 * create reports a missing library or one too old for feature level 6.1. hideClasses replaces the
 * class loader held in the reflector's private static classLoader slot with one that refuses
 * chosen names. restoreLoader clears that slot after every test so a hidden class cannot leak into
 * the next one. Robolectric runs the tests so the linked billing library is on the class path.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingClientReflectorTest {
    /**
     * Feature level 6.1, whose classes the tests below hide or expect.
     */
    private static final GooglePlayBillingClientReflector.FeatureLevel LEVEL =
            GooglePlayBillingClientReflector.FeatureLevel.FEATURE_LEVEL_61;

    @SuppressWarnings("unchecked")
    private static AtomicReference<ClassLoader> loaderSlot() throws ReflectiveOperationException {
        // The slot is private, so reflection opens it; get takes null because the field is static.
        Field field = GooglePlayBillingClientReflector.class.getDeclaredField("classLoader");
        field.setAccessible(true);
        return (AtomicReference<ClassLoader>) field.get(null);
    }

    /** Makes the reflector look classes up in a loader that hides the names containing the part. */
    private static void hideClasses(String part) throws ReflectiveOperationException {
        // The loader in use is read before the replacement is stored, so the new loader delegates
        // every other name to it.
        ClassLoader real = GooglePlayBillingClientReflector.getClassLoader();
        loaderSlot().set(new ClassLoader(real) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // A substring match also hides nested classes and any other name containing the
                // part.
                if (name.contains(part)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        });
    }

    @After
    public void restoreLoader() throws ReflectiveOperationException {
        loaderSlot().set(null);
    }

    @Test
    public void shortNamesAreLookedUpInTheBillingPackage() {
        // Short names, nested ones written with $ included, resolve inside
        // com.android.billingclient.api, and a full name starting with "com." is used as given.
        assertEquals(com.android.billingclient.api.BillingClient.class,
                GooglePlayBillingClientReflector.findClass("BillingClient").get());
        assertEquals(com.android.billingclient.api.BillingClient.BillingResponseCode.class,
                GooglePlayBillingClientReflector.findClass("BillingClient$BillingResponseCode").get());
        assertEquals(com.android.billingclient.api.BillingResult.class,
                GooglePlayBillingClientReflector.findClass("com.android.billingclient.api.BillingResult").get());
        // Only names starting with "com." are taken as full names.
        assertFalse(GooglePlayBillingClientReflector.findClass("java.lang.String").isPresent());
        // An unknown or empty name gives an empty Optional rather than an exception.
        assertFalse(GooglePlayBillingClientReflector.findClass("com.example.Missing").isPresent());
        assertFalse(GooglePlayBillingClientReflector.findClass("").isPresent());
    }

    @Test
    public void createFindsTheLinkedLibrary() {
        // getRight fails the test if create reports the library as missing; extra classes are
        // keyed by their short name.
        GooglePlayBillingClientReflector reflector = GooglePlayBillingClientReflector.create(LEVEL).getRight();
        assertEquals(com.android.billingclient.api.BillingConfig.class,
                reflector.getAdditionalClasses().get("BillingConfig"));
    }

    @Test
    public void missingCoreClassMeansNotLinked() throws ReflectiveOperationException {
        // Losing a core listener class makes the whole library count as not linked.
        hideClasses("PurchasesUpdatedListener");
        assertTrue(GooglePlayBillingClientReflector.create(LEVEL).getLeft().message
                .startsWith("Google Play Billing is not linked"));
    }

    @Test
    public void missingFeatureClassNamesTheVersion() throws ReflectiveOperationException {
        // Losing only a class needed for 6.1 gives a message naming the feature level and the
        // minimum billing version.
        hideClasses("BillingConfigResponseListener");
        assertTrue(GooglePlayBillingClientReflector.create(LEVEL).getLeft().message
                .contains("doesn't support feature level 6.1 (make sure at least 'com.android.billingclient:billing:6.1.0'"));
    }
}
