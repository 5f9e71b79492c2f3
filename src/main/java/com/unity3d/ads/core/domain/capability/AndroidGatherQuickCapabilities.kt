package com.unity3d.ads.core.domain.capability

import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android

/**
 * Runs all the provided [CapabilitiesChecker]s once and caches the resulting [Android] object.
 * Deduplication keeps the order in which entries first appear across [checkers].
 */
public class AndroidGatherQuickCapabilities(
    private val checkers: List<CapabilitiesChecker>,
) : GatherQuickCapabilities {

    /**
     * The checkers run only on the first invoke. The default synchronized lazy makes concurrent
     * first calls run them once.
     */
    private val capabilities: Android by lazy {
        Android.newBuilder().apply {
            addAllCapabilities(
                checkers
                    .flatMap { it() }
                    .distinct()
            )
        }.build()
    }

    /**
     * Returns the same cached instance on every call.
     */
    override operator fun invoke(): Android = capabilities
}
