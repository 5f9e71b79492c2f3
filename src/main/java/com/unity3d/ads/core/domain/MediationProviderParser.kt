package com.unity3d.ads.core.domain

import quasavel.v1.ClientInfoOuterClass.MediationProvider

/**
 * Map the raw name from [MediationMetaData] to its MediationProvider name.
 * Other names are returned lowercased.
 */
public fun MediationProviderParser.providerName(name: String): String {
    // Only these three provider values get a fixed name; any other result, including unknown ones,
    // falls back to the lowercased input.
    return when (invoke(name)) {
        MediationProvider.MEDIATION_PROVIDER_LEVELPLAY -> "levelplay"
        MediationProvider.MEDIATION_PROVIDER_MAX -> "max"
        MediationProvider.MEDIATION_PROVIDER_ADMOB -> "admob"
        else -> name.lowercase()
    }
}
