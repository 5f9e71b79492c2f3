/*
 * Declares a suspending recovery step for an ad's player whose outcome is one of four Result
 * cases. Only Failed carries a reason, as a free-form string, and the companion supplies shared
 * reason values.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject

public interface RecoverAdPlayer {

    /**
     * Sealed, so a when over Result can be exhaustive without an else branch.
     */
    public sealed class Result {
        public object Recovered : Result()

        public object NotNeeded : Result()

        public data class Failed(public val reason: String) : Result()

        public object NotRecoverable : Result()
    }

    public companion object {
        public const val REASON_EXCEPTION: String = "exception"
        public const val REASON_TIMEOUT: String = "timeout"
        public const val REASON_NO_LOAD_DATA: String = "no_load_data"
        public const val REASON_AD_VIEWER_ERROR: String = "ad_viewer_error"
    }

    public suspend operator fun invoke(adObject: AdObject): Result
}
