/*
 * Checks that EventQueryPeriod.create and the EventQueryProfile factories return an Error on the
 * left for out-of-range limits, and when a built profile counts as infinite.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventQueryTest {
    @Test
    public void periodMustBePositive() {
        // Zero and negative periods are both refused.
        assertEquals("Period must be greater than 0", EventQueryPeriod.create(0).getLeft().message);
        assertTrue(EventQueryPeriod.create(-5).isLeft());
    }

    @Test
    public void profileLimits() {
        EventQueryPeriod period = EventQueryPeriod.one();
        // A zero limit is refused by the timed and the count factory alike.
        assertTrue(EventQueryProfile.createTimed(period, 0).isLeft());
        assertTrue(EventQueryProfile.createN(period, 0).isLeft());
        assertFalse(EventQueryProfile.createTimed(period, 10).getRight().isInfinite());
        assertFalse(EventQueryProfile.once().isInfinite());
        assertTrue(EventQueryProfile.createInfinite(period).isInfinite());
        // Either limit alone makes a profile finite.
        assertFalse(EventQueryProfile.createInfinite(period).withMaxTickCount(3).isInfinite());
        // Unlike createTimed and createN, the general factory accepts a zero and a negative limit
        // here and treats the profile as unbounded.
        assertTrue(EventQueryProfile.create(period, 0, -4).getRight().isInfinite());
    }
}
