/* Replacement of the maker's payments library (not served anywhere): the orientations a payment screen can be locked to. */
package com.privonor.android.payments.ui;

public enum ActivityOrientationLock {
    PORTRAIT,
    LANDSCAPE
}
