/*
 * Models Custom Tabs callback events as a fixed set of nested subclasses, each carrying the
 * optional URL sent with the event. fromCustomTabsCallbackEvent maps the integer event code to a
 * subclass constructor, reads the URL from the extras bundle, and for an unknown code logs a
 * warning and returns none. CustomTabsLauncher reacts only to Shown.
 */
package com.privonor.android.mobile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;

import java.util.Optional;
import java.util.function.Function;

@SuppressWarnings({"SameParameterValue", "unused"})
abstract class CustomTabsNavigationEvent {
    public static final class Shown extends CustomTabsNavigationEvent {
        private Shown(@Nullable final String url) {
            super(url);
        }
    }

    public static final class LoadingStarted extends CustomTabsNavigationEvent {
        private LoadingStarted(@Nullable final String url) {
            super(url);
        }
    }

    public static final class LoadingFinished extends CustomTabsNavigationEvent {
        private LoadingFinished(@Nullable final String url) {
            super(url);
        }
    }

    public static final class LoadingFailed extends CustomTabsNavigationEvent {
        private LoadingFailed(@Nullable final String url) {
            super(url);
        }
    }

    public static final class LoadingAborted extends CustomTabsNavigationEvent {
        private LoadingAborted(@Nullable final String url) {
            super(url);
        }
    }

    public static final class Hidden extends CustomTabsNavigationEvent {
        private Hidden(@Nullable final String url) {
            super(url);
        }
    }

    @NonNull
    public Optional<String> getUrl() {
        // Both null and an empty string give an empty Optional, so callers need only one check.
        return (this.url == null || this.url.isEmpty()) ? Optional.empty() : Optional.of(this.url);
    }

    @NonNull
    static Maybe<CustomTabsNavigationEvent> fromCustomTabsCallbackEvent(final int event, @Nullable final Bundle extras) {
        // Missing extras or a missing key give a null URL, which getUrl later reports as empty.
        final String url = extras == null ? null : extras.getString(EXTRA_NAVIGATION_URL);

        // Each case only picks a constructor reference; the event itself is built after the null
        // check below.
        final Function<String, CustomTabsNavigationEvent> factory = switch (event) {
            case CustomTabsCallback.NAVIGATION_STARTED -> LoadingStarted::new;
            case CustomTabsCallback.NAVIGATION_FINISHED -> LoadingFinished::new;
            case CustomTabsCallback.NAVIGATION_FAILED -> LoadingFailed::new;
            case CustomTabsCallback.NAVIGATION_ABORTED -> LoadingAborted::new;
            case CustomTabsCallback.TAB_SHOWN -> Shown::new;
            case CustomTabsCallback.TAB_HIDDEN -> Hidden::new;
            // An unknown code yields null instead of throwing, so unrecognized callback codes are
            // logged and ignored.
            default -> null;
        };

        if (factory == null) {
            Logger.warnD("[CustomTabsNavigationEvent] Unrecognized custom tabs callback event: %d", event);
            return Maybe.none();
        }

        return Maybe.of(factory.apply(url));
    }

    // With this constructor and every subclass constructor private, events are created only
    // through fromCustomTabsCallbackEvent.
    private CustomTabsNavigationEvent(@Nullable final String url) {
        this.url = url;
    }

    @Nullable private final String url;
    @SuppressWarnings("SpellCheckingInspection")
    private static final String EXTRA_NAVIGATION_URL = "android.support.customtabs.extra.URL";
}
