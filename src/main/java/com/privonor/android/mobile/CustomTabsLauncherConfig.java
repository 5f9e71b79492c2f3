/*
 * Holds immutable Custom Tab launch options: optional toolbar and navigation bar colors, a share
 * toggle, and bind params. Each with method returns a new instance that copies the other fields,
 * starting from getDefault, which has no colors, sharing off and bind params from an empty
 * builder. Colors are stored as nullable Integers and exposed as Optionals, so CustomTabsLauncher
 * applies only the ones that were set.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

@AnyThread
final class CustomTabsLauncherConfig {

    /**
     * Empty until withToolbarColor is called; a color value of 0 is still present, since only null
     * maps to empty.
     */
    @NonNull public Optional<Integer> getToolbarColor() {
        return Optional.ofNullable(this.toolbarColor);
    }

    @NonNull public Optional<Integer> getNavigationBarColor() {
        return Optional.ofNullable(this.navigationBarColor);
    }

    public boolean isShareEnabled() {
        return this.shareEnabled;
    }

    @NonNull public CustomTabsBinding.BindParams getBindParams() {
        return this.bindParams;
    }

    /**
     * Leaves this instance unchanged; callers must keep the returned object, for example
     * getDefault().withToolbarColor(c).withShareEnabled(true).
     */
    @NonNull public CustomTabsLauncherConfig withToolbarColor(@ColorInt final int color) {
        return new CustomTabsLauncherConfig(color, this.navigationBarColor, this.shareEnabled, this.bindParams);
    }

    @NonNull public CustomTabsLauncherConfig withNavigationBarColor(@ColorInt final int color) {
        return new CustomTabsLauncherConfig(this.toolbarColor, color, this.shareEnabled, this.bindParams);
    }

    @NonNull public CustomTabsLauncherConfig withShareEnabled(final boolean enabled) {
        return new CustomTabsLauncherConfig(this.toolbarColor, this.navigationBarColor, enabled, this.bindParams);
    }

    @NonNull public CustomTabsLauncherConfig withBindParams(@NonNull final CustomTabsBinding.BindParams params) {
        return new CustomTabsLauncherConfig(this.toolbarColor, this.navigationBarColor, this.shareEnabled, params);
    }

    @NonNull
    public static CustomTabsLauncherConfig getDefault() {
        // Returns one shared instance; because every field is final and each with method builds a
        // new object, callers cannot alter it.
        return DEFAULT;
    }

    @Nullable private final Integer toolbarColor;
    @Nullable private final Integer navigationBarColor;
    private final boolean shareEnabled;
    @NonNull private final CustomTabsBinding.BindParams bindParams;

    private CustomTabsLauncherConfig(
        @Nullable final Integer toolbarColor,
        @Nullable final Integer navigationBarColor,
        final boolean shareEnabled,
        @NonNull final CustomTabsBinding.BindParams bindParams
    ) {
        this.toolbarColor = toolbarColor;
        this.navigationBarColor = navigationBarColor;
        this.shareEnabled = shareEnabled;
        this.bindParams = bindParams;
    }

    @NonNull
    private static final CustomTabsLauncherConfig DEFAULT = new CustomTabsLauncherConfig(
        null,
        null,
        false,
        CustomTabsBinding.BindParams.newBuilder().build()
    );
}
