/*
 * Adapts Android SharedPreferences to the PreferenceStore interface. Reads check that the key
 * exists before fetching, so a missing key becomes an empty Maybe instead of a type default.
 * Writes go through an editor wrapper: put, remove and clear calls are staged on one
 * SharedPreferences.Editor and take effect only when apply is called.
 */
package com.privonor.android.mobile;

import android.content.SharedPreferences;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

/**
 * {@link PreferenceStore} implementation based on {@link SharedPreferences}.
 *
 */
@AnyThread
final class SharedPreferencesStore implements PreferenceStore {

  @NonNull
  private final SharedPreferences prefs;

  @Override
  @NonNull
  public Maybe<String> getString(@NonNull String key) {
    // Checking contains first means an absent key yields none; the null default passed to
    // getString is only returned when the key is absent.
    return prefs.contains(key)
        ? Maybe.ofNullable(prefs.getString(key, null))
        : Maybe.none();
  }

  @Override
  @NonNull
  public Maybe<Long> getLong(@NonNull String key) {
    return Maybe.when(prefs.contains(key), () -> prefs.getLong(key, 0L));
  }

  @Override
  @NonNull
  public Maybe<Boolean> getBoolean(@NonNull String key) {
    return Maybe.when(prefs.contains(key), () -> prefs.getBoolean(key, false));
  }

  @Override
  public boolean contains(@NonNull String key) {
    return prefs.contains(key);
  }

  @Override
  @NonNull
  public Editor edit() {
    // Each call wraps a fresh SharedPreferences.Editor, so changes staged on one returned editor
    // are not seen by another until applied.
    return new SharedPreferencesEditor(prefs.edit());
  }

  @AnyThread
  private static final class SharedPreferencesEditor implements Editor {

    @NonNull
    private final SharedPreferences.Editor editor;

    @Override
    @NonNull
    public Editor putString(@NonNull String key, @NonNull String value) {
      editor.putString(key, value);
      return this;
    }

    @Override
    @NonNull
    public Editor putLong(@NonNull String key, long value) {
      editor.putLong(key, value);
      return this;
    }

    @Override
    @NonNull
    public Editor putBoolean(@NonNull String key, boolean value) {
      editor.putBoolean(key, value);
      return this;
    }

    @Override
    @NonNull
    public Editor remove(@NonNull String key) {
      editor.remove(key);
      return this;
    }

    @Override
    @NonNull
    public Editor clear() {
      editor.clear();
      return this;
    }

    @Override
    public void apply() {
      // SharedPreferences.apply updates the in-memory preferences at once and writes to disk in
      // the background, without reporting write failures.
      editor.apply();
    }

    SharedPreferencesEditor(@NonNull SharedPreferences.Editor editor) {
      this.editor = editor;
    }
  }

  /**
   * Constructs a store backed by the provided prefs namespace.
   *
   * @param prefs Namespace to back the store.
   */
  SharedPreferencesStore(@NonNull SharedPreferences prefs) {
    this.prefs = prefs;
  }
}
