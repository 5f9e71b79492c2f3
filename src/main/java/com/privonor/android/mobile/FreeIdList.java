package com.privonor.android.mobile;

import androidx.annotation.UiThread;

/**
 * Hands out the ids 1 to capacity, each to one holder until it is freed. Used from one thread
 * only, so it does not lock.
 */
@UiThread
final class FreeIdList {
    private final boolean[] taken;

    FreeIdList(int capacity) {
        taken = new boolean[capacity];
    }

    /** Takes the lowest free id; 0 when every id is taken. */
    int alloc() {
        for (int i = 0; i < taken.length; i++) {
            if (!taken[i]) {
                taken[i] = true;
                return i + 1;
            }
        }
        return 0;
    }

    /** Gives back an id that alloc returned. */
    void free(int id) {
        taken[id - 1] = false;
    }
}
