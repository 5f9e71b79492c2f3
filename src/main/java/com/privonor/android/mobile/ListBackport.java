/*
 * Builds a fixed seven-element list with List.of, so the result cannot be modified and a null
 * argument throws NullPointerException.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.List;

abstract class ListBackport {
    // Immutable list that rejects null elements
    public static List asList(
        @NonNull Object el0,
        @NonNull Object el1,
        @NonNull Object el2,
        @NonNull Object el3,
        @NonNull Object el4,
        @NonNull Object el5,
        @NonNull Object el6
    ) {
        return List.of(el0, el1, el2, el3, el4, el5, el6);
    }
}
