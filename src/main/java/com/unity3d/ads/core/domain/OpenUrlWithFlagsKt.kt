@file:JvmName("OpenUrlWithFlagsKt")

package com.unity3d.ads.core.domain

import android.content.Intent

/**
 * URI permission grant bits, which are always stripped from the maskFor result.
 */
private const val GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or
    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

/**
 * Compute the grantable bitmask for this list of [LaunchFlag] at [sdkInt].
 *
 * - Returns `0` for an empty list.
 * - Returns `null` if any flag's `minSdk` exceeds [sdkInt].
 * - Returns a non-zero bitmask with the [GRANT_FLAGS] bits cleared otherwise. If every
 *   requested bit lands in [GRANT_FLAGS], the result is also `null`.
 */
public fun List<LaunchFlag>.maskFor(sdkInt: Int): Int? {
    if (isEmpty()) return 0
    // One flag that needs a newer SDK rejects the whole list rather than just being dropped.
    if (any { it.minSdk > sdkInt }) return null
    // E.g. values 0x10000000 and 0x1 fold to 0x10000001, which masks to 0x10000000.
    val value = fold(0) { acc, flag -> acc or flag.value }

    // return null if nothing is left after dropping the grant flags
    return (value and GRANT_FLAGS.inv()).takeIf { it != 0 }
}
