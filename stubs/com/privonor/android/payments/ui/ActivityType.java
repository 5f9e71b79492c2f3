/*
 * Replacement of the maker's payments library (not served anywhere), with only the members this
 * project calls: the kinds of screen the payment page can open in.
 */
package com.privonor.android.payments.ui;

public enum ActivityType {
    WEB_VIEW,
    CUSTOM_TABS,
    TRUSTED_WEB_ACTIVITY
}
