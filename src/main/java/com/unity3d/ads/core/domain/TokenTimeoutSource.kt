/*
 * Lists the three origins a TokenTimeout can record for its value.
 */
package com.unity3d.ads.core.domain

public enum class TokenTimeoutSource { OVERRIDE, BASE, DEFAULT }
