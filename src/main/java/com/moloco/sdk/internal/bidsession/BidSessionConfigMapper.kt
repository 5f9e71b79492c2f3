package com.moloco.sdk.internal.bidsession

import com.moloco.sdk.Init

internal object BidSessionConfigMapper {
    // Maps the raw response into a (enabled, timeoutMillis) pair.
    // 30 minutes is used as the default timeout when the server config is missing or invalid.
    fun map(response: Init.SDKInitResponse): Pair<Boolean, Long> {
        val config = if (response.hasBidSessionConfig()) response.bidSessionConfig else null
        // Zero or negative timeouts count as invalid and fall back to the default.
        val timeoutMinutes = config?.bidSessionInactivityTimeoutMinutes?.takeIf { it > 0 }
        // For example, 5 minutes gives 300000 ms.
        val timeoutMillis = timeoutMinutes?.let { it * 60_000L } ?: (30L * 60_000L)
        // Missing config means disabled.
        return Pair(config?.enabled ?: false, timeoutMillis)
    }
}
