/*
 * Chooses and converts the kind of activity used to show payment web content.
 * adjustForOptimalActivity replaces a null choice with the Trusted Web Activity default, maps a
 * non-system choice to the SDK's ActivityType, asks BrowserUtils which type the device supports,
 * and rebuilds the activity from that answer, using a web view if deduction throws. Default values
 * live in holder classes that are created on first use. convertTWAActivityToImage turns a Trusted
 * Web Activity's image setting into a splash image reference.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;

import java.util.Optional;

/** Utilities operate on types related around activities. */
public final class ActivityUtils {
    /**
     * Nested holder class: class initialization creates INSTANCE once, on the first call to
     * getDefaultActivity, not when ActivityUtils loads.
     */
    @SuppressWarnings("InnerClassMayBeStatic")
    private static final class DefaultActivityHolder {
        public static final ConfigWithoutIntegration.Payments.Activity INSTANCE =
            ConfigWithoutIntegration.Payments.Activity.forTrustedWebActivity();
    }

    /**
     * Same lazy holder pattern, so the splash drawable reference is built only when first
     * requested.
     */
    @SuppressWarnings("InnerClassMayBeStatic")
    private static final class DefaultTrustedWebActivityRefHolder {
        public static final TrustedWebActivityImageRef INSTANCE =
            TrustedWebActivityImageRef.forDrawableId(R.drawable.privonor_mobile_twa_splash);
    }

    /**
     * Returns the default activity, a Trusted Web Activity.
     */
    @SuppressWarnings("unused")
    @NonNull
    public static ConfigWithoutIntegration.Payments.Activity getDefaultActivity() {
        return DefaultActivityHolder.INSTANCE;
    }

    /**
     * Returns default trusted web activity splash screen image.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @NonNull
    public static TrustedWebActivityImageRef getDefaultTrustedWebActivityImage() {
        return DefaultTrustedWebActivityRefHolder.INSTANCE;
    }

    /**
     * Returns an activity type that best suits the device configuration, falling back to
     * a web view when the type can't be deduced.
     */
    @NonNull
    public static ConfigWithoutIntegration.Payments.Activity adjustForOptimalActivity(
        @NonNull Context context,
        @Nullable ConfigWithoutIntegration.Payments.Activity activity
    ) {
        if (null == activity) {
            activity = getDefaultActivity();
        }

        // System activities skip deduction and are returned exactly as passed in.
        if (!activity.isSystem()) {
            final ActivityType type = convActivityToActivityType(activity);
            final @NonNull ActivityType deducedType;
            try {
                deducedType = BrowserUtils.deduceActivityType(context, type);
            } catch (final Exception e) {
                Logger.errorD("Failed to deduce an activity type on the preferred configuration, falling back to `%s` (type=%s activity=%s)",
                    ActivityType.WEB_VIEW,
                    type,
                    activity);
                return ConfigWithoutIntegration.Payments.Activity.forWebView();
            }
            switch (deducedType) {
                case WEB_VIEW:
                    activity = ConfigWithoutIntegration.Payments.Activity.forWebView();
                    break;

                case CUSTOM_TABS:
                    activity = ConfigWithoutIntegration.Payments.Activity.forCustomTabs();
                    break;

                case TRUSTED_WEB_ACTIVITY:
                    // When the device supports a Trusted Web Activity, a caller's own one is kept
                    // with its settings, such as a custom image. Any other input is replaced by
                    // the default one.
                    if (!activity.isTrustedWebActivity()) {
                        activity = getDefaultActivity();
                    }
                    break;

                // Any other deduced value leaves the activity as it was after the null check.
                default: // There is nothing to fix
            }
        }
        return activity;
    }

    /**
     * Converts public-facing activity type to an underlying type used by the SDK internals.
     */
    @SuppressWarnings("unused")
    @Nullable
    public static ActivityType convActivityToActivityType(
        @NonNull ConfigWithoutIntegration.Payments.Activity activity
    ) {
        // The four lambdas match the four activity variants in fold order. The first variant maps
        // to null, so the result must be checked before use.
        return activity.fold(
            () -> null,
            () -> ActivityType.WEB_VIEW,
            () -> ActivityType.CUSTOM_TABS,
            (twa) -> ActivityType.TRUSTED_WEB_ACTIVITY);
    }

    /**
     * Converts the Trusted Web Activity's image to an image reference.
     */
    @SuppressWarnings("unused")
    @NonNull
    public static TrustedWebActivityImageRef convertTWAActivityToImage(
        @NonNull ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity twa
    ) {
        // A null image gives the square drawable, not the default splash. An in-APK image maps to
        // its drawable id and an on-disk image to its file path. The third image variant falls
        // back to the default splash.
        return Optional.ofNullable(twa.getImage())
            .map(anyImage -> anyImage.fold(
                (inApk) -> TrustedWebActivityImageRef.forDrawableId(inApk.getId()),
                (onDisk) -> TrustedWebActivityImageRef.forFilepath(onDisk.getPath()),
                ActivityUtils::getDefaultTrustedWebActivityImage))
            .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square));
    }
}
