package com.unity3d.ads.core.domain.capability

import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android.Capability

/**
 * A single probe producing a partial contribution to the final
 * [InitializationRequest.QuickCapabilities] list. A checker may return any subset
 * of [Capability] values, including zero.
 */
public interface CapabilitiesChecker {

    /**
     * Runs the probe and returns the capabilities it found.
     */
    public operator fun invoke(): List<Capability>
}
