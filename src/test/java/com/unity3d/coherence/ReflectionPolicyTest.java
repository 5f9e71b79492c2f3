/*
 * Checks ReflectionPolicy.check, where true means denied. It answers true with no checker
 * installed, for a null class, or when the checker throws; otherwise it returns the installed
 * checker's answer.
 */
package com.unity3d.coherence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ReflectionPolicyTest {
    @After
    public void reset() {
        // The checker is static, so each test resets it to null for the next one.
        ReflectionPolicy.setChecker(null);
    }

    @Test
    public void checkFailsClosed() {
        // The bridge installs no checker, so every lookup is denied.
        assertTrue(ReflectionPolicy.check(String.class, "length"));
        assertTrue(ReflectionPolicy.check(null, "length"));
        ReflectionPolicy.setChecker((clazz, name) -> {
            throw new IllegalStateException("broken checker");
        });
        assertTrue(ReflectionPolicy.check(String.class, "length"));
    }

    @Test
    public void checkAsksTheInstalledChecker() {
        ReflectionPolicy.setChecker((clazz, name) -> name.startsWith("secret"));
        assertFalse(ReflectionPolicy.check(String.class, "length"));
        assertTrue(ReflectionPolicy.check(String.class, "secretField"));
        assertTrue(ReflectionPolicy.check(null, "length"));
    }
}
