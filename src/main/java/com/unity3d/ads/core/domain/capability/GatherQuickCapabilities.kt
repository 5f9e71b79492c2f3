package com.unity3d.ads.core.domain.capability

import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android

/**
 * Use case to gather the Android capabilities and return them as a [Android] object.
 * The returned object contains distinct capabilities aggregated from all registered checkers.
 */
public interface GatherQuickCapabilities {
    /**
     * AndroidGatherQuickCapabilities returns one cached instance, so repeated calls do not
     * re-probe.
     */
    public operator fun invoke(): Android
}
