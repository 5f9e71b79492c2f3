/*
 * Decides whether reflective access to a named member of a class is denied, by asking a Checker
 * stored in a volatile static field. check fails closed and returns true when the class is null,
 * when no checker exists even after CoherenceBridge is initialized, or when the checker throws.
 */
package com.unity3d.coherence;

abstract class ReflectionPolicy {

    interface Checker {
        boolean denied(Class<?> clazz, String name);
    }

    private static volatile Checker sChecker;

    static void setChecker(Checker checker) {
        sChecker = checker;
    }

    static boolean check(Class<?> clazz, String name) {
        if (clazz == null) return true;
        Checker checker = sChecker;
        if (checker == null) checker = loadNativeChecker();
        if (checker == null) return true;
        try {
            return checker.denied(clazz, name);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static Checker loadNativeChecker() {
        try {
            // Forces CoherenceBridge to initialize, then reads sChecker again in case that set
            // one.
            Class.forName(CoherenceBridge.class.getName(), true, ReflectionPolicy.class.getClassLoader());
        } catch (Throwable ignored) {
            return null;
        }
        return sChecker;
    }
}
