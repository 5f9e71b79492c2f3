/*
 * Suspending contract: open a URL for an ad with launch flags, returning a Boolean.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject

public interface OpenUrlWithFlags {

    public suspend operator fun invoke(
        adObject: AdObject,
        url: String,
        flags: List<LaunchFlag>
    ): Boolean
}
