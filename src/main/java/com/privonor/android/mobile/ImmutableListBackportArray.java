/*
 * Copies an array's elements into a new list and returns an unmodifiable view of that copy, so
 * later writes to the array don't show through.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableListBackportArray {

    @NonNull
    public static <E> List<E> of(E[] elements) {
        final List<E> list = new ArrayList<>(elements.length);
        for (final E e : elements) {
            // A null element throws NullPointerException, so no list is returned.
            list.add(Objects.requireNonNull(e));
        }
        return Collections.unmodifiableList(list);
    }
}
