/*
 * Pairs a timeout in milliseconds with the source it came from.
 */
package com.unity3d.ads.core.domain

public data class TokenTimeout(
    public val ms: Int,
    public val source: TokenTimeoutSource,
)
