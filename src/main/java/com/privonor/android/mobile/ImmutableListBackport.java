/*
 * Builds an unmodifiable one-element list through the array-based builder, so a null element is
 * rejected.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class ImmutableListBackport {

    @NonNull
    @SuppressWarnings("unchecked")
    public static <E> List<E> of(E e) {
        return ImmutableListBackportArray.of((E[]) new Object[]{e});
    }
}
