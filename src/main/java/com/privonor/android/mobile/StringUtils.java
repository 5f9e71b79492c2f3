package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/** Helpers for formatting and safe string handling. */
final class StringUtils {

  /**
   * Formats a pattern with argument substitution in the default-locale context.
   *
   * @param format Format pattern.
   * @param args   Optional arguments.
   * @return A formatted string.
   */
  @AnyThread
  @NonNull
  public static String format(@NonNull String format, Object... args) {
    // With no arguments the pattern comes back untouched, so a literal "%" in it is neither
    // expanded nor able to throw. With arguments, the default locale affects digits and
    // separators.
    return args != null && args.length > 0
        ? String.format(Locale.getDefault(), format, args)
        : format;
  }

  /**
   * Checks if a string is empty.
   *
   * @param str A possibly {@code null} string.
   * @return {@code true} if a string is empty, otherwise {@code false}.
   */
  public static boolean isEmpty(@Nullable String str) {
    // Treats null and "" alike, both count as empty.
    return TextUtils.isEmpty(str);
  }

  /**
   * Checks if a string is not empty.
   *
   * @param str A possibly {@code null} string.
   * @return {@code true} if a string is not empty, otherwise {@code false}.
   */
  public static boolean isNonEmpty(@Nullable String str) {
    return !isEmpty(str);
  }
}
