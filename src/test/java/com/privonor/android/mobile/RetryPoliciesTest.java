/*
 * Checks that a create-order retry override set on the default RetryPolicies is read back as the
 * same profile, while the authenticate override stays null, the default itself keeps no override,
 * and passing null clears the override again.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RetryPoliciesTest {
    private static PositiveInteger positive(int value) {
        return PositiveInteger.create(value).getRightOrThrow();
    }

    @Test
    public void overrideIsReadBackAndTheDefaultStaysUntouched() {
        // The profile is only compared by identity, so 3 and 500 matter here only in being
        // accepted by PositiveInteger.create.
        RetryProfile profile = RetryProfile.uniform(positive(3), positive(500));
        RetryPolicies policies = RetryPolicies.getDefault().withCreateOrderRetryProfileOverride(profile);
        assertSame(profile, policies.getCreateOrderRetryProfileOverride());
        assertNull(policies.getAuthenticateRetryProfileOverride());
        assertNull(RetryPolicies.getDefault().getCreateOrderRetryProfileOverride());
        assertNull(policies.withCreateOrderRetryProfileOverride(null).getCreateOrderRetryProfileOverride());
        // toString guards the null overrides.
        assertEquals(true, RetryPolicies.getDefault().toString().contains("CreateOrderRetryProfileOverride: n/a"));
    }
}
