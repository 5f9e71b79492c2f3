/*
 * Each probe pairs a capability with a fully qualified class name, and invoke keeps the
 * capabilities whose class name the predicate accepts, in the order PROBES lists them. The
 * predicate is a constructor parameter, so the default classpath lookup can be swapped for any
 * other check. Nothing is cached, so every call runs all ten lookups again.
 */
package com.unity3d.ads.core.domain.capability

import android.os.Looper
import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android.Capability

/**
 * Reports which of the canonical [Capability] values are present on the current runtime
 * classpath by attempting `Class.forName(fqn, false, classLoader)` for each probe. The
 * `initialize = false` flag avoids running the target class's static initializer.
 */
public class ClassPresenceCapabilitiesChecker(
    private val isClassPresent: (String) -> Boolean = { className ->
        try {
            // Uses the main thread's context loader rather than the caller's, so the answer does
            // not depend on the thread that calls invoke.
            val classLoader = Looper.getMainLooper().thread.contextClassLoader
            Class.forName(className, false, classLoader)
            true
        } catch (ex: Throwable) {
            // Catches Throwable, not only ClassNotFoundException, so linkage or security errors
            // also count as absent.
            false
        }
    },
) : CapabilitiesChecker {

    // An empty result means no probed class was found.
    override public operator fun invoke(): List<Capability> =
        PROBES.filter { (_, fqn) -> isClassPresent(fqn) }.map { (capability, _) -> capability }

    public companion object {
        public val PROBES: List<Pair<Capability, String>> = listOf(
            Capability.CAPABILITY_CRONET to "org.chromium.net.CronetEngine",
            Capability.CAPABILITY_CRONET_FALLBACK_PROVIDER to "org.chromium.net.impl.JavaCronetProvider",
            Capability.CAPABILITY_OKHTTP3 to "okhttp3.OkHttpClient",
            Capability.CAPABILITY_PLAY_SERVICES_BASE to "com.google.android.gms.common.GoogleApiAvailability",
            Capability.CAPABILITY_OMID to "com.iab.omid.library.unity3d.Omid",
            Capability.CAPABILITY_INSTALL_REFERRER to "com.android.installreferrer.api.InstallReferrerClient",
            Capability.CAPABILITY_APP_SET_ID to "com.google.android.gms.appset.AppSet",
            Capability.CAPABILITY_FIREBASE_INSTALLATIONS to
                "com.google.firebase.installations.FirebaseInstallations",
            Capability.CAPABILITY_BILLING_CLIENT to "com.android.billingclient.api.BillingClient",
            Capability.CAPABILITY_AD_QUALITY to "com.ironsource.adqualitysdk.sdk.IronSourceAdQuality",
        )
    }
}
