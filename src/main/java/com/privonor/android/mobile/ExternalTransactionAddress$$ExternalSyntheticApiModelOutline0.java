/*
 * Declares an empty abstract class that has no members and no behavior.
 */
package com.privonor.android.mobile;

public abstract class ExternalTransactionAddress$$ExternalSyntheticApiModelOutline0 {}
