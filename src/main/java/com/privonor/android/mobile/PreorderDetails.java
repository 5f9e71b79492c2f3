/*
 * Holds a preorder's release time and presale end time read from JSON; the constructor throws
 * JSONException if either field is missing or can't be read as a long.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

final class PreorderDetails {
    public long getPreorderReleaseTimeMillis() {
        return preorderReleaseTimeMillis;
    }

    public long getPreorderPresaleEndTimeMillis() {
        return preorderPresaleEndTimeMillis;
    }

    private final long preorderReleaseTimeMillis;
    private final long preorderPresaleEndTimeMillis;

    PreorderDetails(@NonNull JSONObject json) throws JSONException {
        preorderReleaseTimeMillis = json.getLong("preorderReleaseTimeMillis");
        preorderPresaleEndTimeMillis = json.getLong("preorderPresaleEndTimeMillis");
    }
}
