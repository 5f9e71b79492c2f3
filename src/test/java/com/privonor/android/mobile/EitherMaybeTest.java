/*
 * Checks that Either.merge folds a list of Eithers into one, and that the unit constructors hold
 * no value.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

public class EitherMaybeTest {
    @Test
    public void mergeKeepsOrderAndStopsAtTheFirstLeft() {
        // All rights give one right holding the values in input order; with lefts present, only
        // the first is kept and "second" is never reported.
        assertEquals(Arrays.asList(1, 2, 3), Either.merge(Arrays.asList(
                Either.<String, Integer>right(1), Either.right(2), Either.right(3))).getRight());
        assertEquals("first", Either.merge(Arrays.asList(
                Either.<String, Integer>right(1), Either.left("first"), Either.left("second"))).getLeft());
    }

    @Test
    public void aUnitValueIsAnEmptyOptional() {
        // The unit values read back as empty optionals.
        assertFalse(Either.rightUnit().asRight().isPresent());
        assertFalse(Either.leftUnit().asLeft().isPresent());
    }
}
