package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.Optional;

public class EitherMaybeTest {
    @Test
    public void mergeKeepsOrderAndStopsAtTheFirstLeft() {
        assertEquals(Arrays.asList(1, 2, 3), Either.merge(Arrays.asList(
                Either.<String, Integer>right(1), Either.right(2), Either.right(3))).getRight());
        assertEquals("first", Either.merge(Arrays.asList(
                Either.<String, Integer>right(1), Either.left("first"), Either.left("second"))).getLeft());
    }

    @Test
    public void foldsRunOnlyTheMatchingBranch() {
        assertEquals("L:x", Either.<String, Integer>left("x").fold(l -> "L:" + l, r -> { fail(); return ""; }));
        assertEquals(Integer.valueOf(4), Either.ofOptional(Optional.of(4), () -> { fail(); return "unused"; }).getRight());
        assertEquals("none", Maybe.<Integer>none().fold(v -> "some", () -> "none"));
        assertTrue(Maybe.when(false, () -> { fail(); return 1; }).isNone());
        assertEquals(Maybe.of(5), Maybe.of(2).zip(Maybe.of(3), Integer::sum));
        assertTrue(Maybe.of(2).zip(Maybe.<Integer>none(), Integer::sum).isNone());
        assertEquals("missing", Either.ofMaybe(Maybe.none(), () -> "missing").getLeft());
        assertEquals(Maybe.of(1), Maybe.fromOptional(Optional.of(1)));
        assertEquals(Integer.valueOf(9), Either.<String, Integer>left("x").getRightOr(l -> 9));
    }
}
