package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the start and end time, in milliseconds since the epoch, during which a subscription is valid.
 */
final class ValidTimeWindow {

  /** Start of the valid time window, in milliseconds since the epoch. */
  private final long startTimeMillis;

  /** @return Start of the valid time window, in milliseconds since the epoch. */
  public long getStartTimeMillis() {
    return startTimeMillis;
  }

  /** End of the valid time window, in milliseconds since the epoch. */
  private final long endTimeMillis;

  /** @return End of the valid time window, in milliseconds since the epoch. */
  public long getEndTimeMillis() {
    return endTimeMillis;
  }

  ValidTimeWindow(@NonNull JSONObject jsonObject) throws JSONException {
    // getLong throws JSONException if a key is missing or not numeric, and org.json also accepts
    // numeric strings. No ordering of start and end is checked.
    startTimeMillis = jsonObject.getLong("startTimeMillis");
    endTimeMillis = jsonObject.getLong("endTimeMillis");
  }
}
