/*
 * Replacement of the maker's payments library (not served anywhere): what the payment page's
 * browser reports while it loads, as far as this project tells the events apart.
 */
package com.privonor.android.payments.ui.utils;

public abstract class NavigationEvent {
    NavigationEvent() {}

    public static final class LoadingFinished extends NavigationEvent {}

    public static final class LoadingFailed extends NavigationEvent {}

    public static final class LoadingAborted extends NavigationEvent {}
}
