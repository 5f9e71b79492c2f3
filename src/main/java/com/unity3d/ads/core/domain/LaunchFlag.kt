package com.unity3d.ads.core.domain

/**
 * One Intent flag to open a URL with: its bit [value] and the first SDK level, [minSdk], that has it.
 */
public data class LaunchFlag(
    public val value: Int,
    public val minSdk: Int,
)
