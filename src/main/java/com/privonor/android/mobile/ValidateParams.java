package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Inputs to a purchase validation. */
@AnyThread
public final class ValidateParams {

  @NonNull
  private final String purchaseToken;

  /** @return The token identifying the purchase to validate. */
  @NonNull
  public String getPurchaseToken() {
    return purchaseToken;
  }

  /** @return A new {@link Builder}. */
  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  ValidateParams(@NonNull String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  /** Builds a {@link ValidateParams}. */
  public static final class Builder {

    @Nullable
    private String purchaseToken;

    /**
     * Sets the purchase token.
     *
     * @param token Purchase token.
     * @return This builder.
     */
    @NonNull
    public Builder setPurchaseToken(@NonNull String token) {
      purchaseToken = token;
      return this;
    }

    /**
     * Builds the params.
     *
     * @return A new instance of {@link ValidateParams}.
     */
    @NonNull
    public ValidateParams build() {
      final String token = purchaseToken;
      // Only null is rejected, so an empty token passes. Calling setPurchaseToken again overwrites
      // the earlier value.
      if (token == null) {
        throw new IllegalArgumentException("Purchase token is required to build ValidateParams");
      }
      return new ValidateParams(token);
    }

    private Builder() {
    }
  }
}
