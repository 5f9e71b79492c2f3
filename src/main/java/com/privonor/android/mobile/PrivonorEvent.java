package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * An event of the store's purchase events feed.
 */
@AnyThread
public abstract class PrivonorEvent {
    private final int id;
    @NonNull
    private final JSONObject json;

    public int getId() {
        return id;
    }

    /** The event as the feed gave it. */
    @NonNull
    public Object getJson() {
        return json;
    }

    PrivonorEvent(int id, @NonNull JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
