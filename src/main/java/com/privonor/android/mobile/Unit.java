package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Objects;

import org.jetbrains.annotations.Contract;

/** A type holding no domain-specific information. */
@AnyThread
public final class Unit {

  @NonNull
  private static final Unit INSTANCE = new Unit();

  @Override
  @NonNull
  @Contract(pure = true)
  public String toString() {
    return "Unit";
  }

  @Override
  public int hashCode() {
    // Objects.hash() with no arguments is the constant 1. This fits identity equality, since the
    // private constructor allows only INSTANCE to exist.
    return Objects.hash();
  }

  /** @return An instance of {@code Unit}. */
  @NonNull
  public static Unit getInstance() {
    return INSTANCE;
  }

  private Unit() {
  }
}
