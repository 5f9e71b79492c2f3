package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * A token value.
 * <p>
 * A wrapper around a simple {@link String} value providing expiry time helpers.
 */
@AnyThread
public final class TokenValue {

  @NonNull
  private final String token;

  @Nullable
  private final ExpiryTime customExpiryTime;

  /**
   * Returns a preconfigured custom expiry time.
   *
   * @return A preconfigured custom expiry time.
   * @see #getExpiryTime()
   */
  @NonNull
  public Optional<ExpiryTime> getCustomExpiryTime() {
    // Null override maps to an empty Optional.
    return Optional.ofNullable(customExpiryTime);
  }

  /**
   * Resolves the token's expiry time when available.
   * <p>
   * This property returns the following value:
   * <ol>
   *   <li>Custom token expiry time when configured using
   *   {@link #withCustomExpiryTime(ExpiryTime)};</li>
   *   <li>Parsed UNIX timestamp from a {@code JOSE} token when available;</li>
   *   <li>An empty value otherwise.</li>
   * </ol>
   * See {@link DecodedJWT} for details of how JWT decoding is performed.
   *
   * @return A decoded token expiry time, or an empty value when
   *         the token is not a valid standard JWT or does not contain the timestamp information.
   * @see #getCustomExpiryTime()
   */
  @NonNull
  public Optional<ExpiryTime> getExpiryTime() {
    // No cache is passed, so the token is parsed again on every call.
    return getExpiryTime(null).toOptional();
  }

  /**
   * Returns a new token value instance with the provided expiry time override.
   *
   * @param expiryTime Custom expiry time override.
   * @return A new token value instance.
   * @see #getExpiryTime()
   */
  @NonNull
  public TokenValue withCustomExpiryTime(@Nullable ExpiryTime expiryTime) {
    // The token is kept as is. Passing null removes the override.
    return new TokenValue(token, expiryTime);
  }

  @Override
  @NonNull
  public String toString() {
    // Returns the raw token, so any log or string concatenation of this object contains it.
    return token;
  }

  /**
   * Constructs a new instance from the specified value.
   *
   * @param token Token value.
   * @return A new instance.
   */
  @NonNull
  public static Either<Error, TokenValue> of(@Nullable String token) {
    return of(token, null);
  }

  /**
   * Constructs a new instance from the specified value.
   *
   * @param token Token value.
   * @param expiryTime Custom expiry time override.
   * @return A new instance.
   */
  @NonNull
  public static Either<Error, TokenValue> of(@Nullable String token, @Nullable ExpiryTime expiryTime) {
    // Null or empty input, or anything NonEmptyString.of rejects, yields Left with an error and
    // never throws.
    return Either.ofOptional(
            NonEmptyString.of(token),
            () -> Error.of("The provided string is either empty or invalid.")
    ).mapRight(nonEmptyToken -> of(nonEmptyToken, expiryTime));
  }

  /**
   * Constructs a new instance from the specified value.
   *
   * @param nonEmptyToken Non-empty token value.
   * @return A new instance.
   */
  @NonNull
  static TokenValue of(@NonNull NonEmptyString nonEmptyToken) {
    return of(nonEmptyToken, null);
  }

  /**
   * Constructs a new instance from the specified value.
   *
   * @param nonEmptyToken Non-empty token value.
   * @return A new instance.
   */
  @NonNull
  static TokenValue of(@NonNull NonEmptyString nonEmptyToken, @Nullable ExpiryTime expiryTime) {
    return new TokenValue(nonEmptyToken.toString(), expiryTime);
  }

  /**
   * Resolves the token's expiry time when available.
   * <p>
   * This method returns the following value:
   * <ol>
   *   <li>Custom token expiry time when configured using
   *   {@link TokenValue#of(String, ExpiryTime)};</li>
   *   <li>Parsed UNIX timestamp from a {@code JOSE} token when available;</li>
   *   <li>{@link Maybe#none()} otherwise.</li>
   * </ol>
   * <p>
   * Will log a warning if {@code DEBUG} logging is enabled when a token cannot be
   * parsed. See {@link DecodedJWT} for details of how JWT decoding is performed.
   *
   * @param cache Optional JWT cache.
   * @return A decoded token expiry time, or {@link Maybe#none()} when
   *         the token is not a valid standard JWT or does not contain the timestamp information.
   * @see #getExpiryTime()
   */
  @NonNull
  Maybe<ExpiryTime> getExpiryTime(@Nullable JWTCache cache) {
    // A custom expiry always wins. The JWT is decoded only when no override is set.
    return Maybe.fromOptional(getCustomExpiryTime()).or(
        () -> {
          // Decoding goes through the cache when one is given, otherwise the token is parsed
          // directly.
          final Either<Error, DecodedJWT> jwt = Maybe.ofNullable(cache).fold(
              it -> it.decode(token),
              () -> DecodedJWT.parse(token)
          );
          return jwt.fold(
              error -> {
                // A decode failure is not an error to the caller: it yields none, and the warning
                // is logged only when DEBUG is allowed.
                if (Logger.isAllowed(LogLevel.DEBUG)) {
                  Logger.warnD("Failed to decode a JWT: %s", error);
                }
                return Maybe.none();
              },
              DecodedJWT::getExpiryTime
          );
        }
    );
  }

  boolean isExpired(@Nullable JWTCache cache) {
    // A token whose expiry cannot be resolved counts as not expired.
    return getExpiryTime(cache).contains(ExpiryTime::isExpired);
  }

  @NonNull
  Either<Error, DecodedJWT> decode(@NonNull JWTCache cache) {
    // Decodes the raw token and ignores any custom expiry override.
    return cache.decode(token);
  }

  private TokenValue(@NonNull String token, @Nullable ExpiryTime customExpiryTime) {
    this.token = token;
    this.customExpiryTime = customExpiryTime;
  }
}
