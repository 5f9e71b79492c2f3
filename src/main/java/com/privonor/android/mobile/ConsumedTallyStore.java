package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

/**
 * Keeps, per project and placement, a map from an integer stat key to a set of strings.
 */
@AnyThread
interface ConsumedTallyStore {
    @NonNull
    Map<Integer, Set<String>> load(@NonNull ProjectId projectId, @NonNull String placementKey);

    void save(@NonNull ProjectId projectId, @NonNull String placementKey, @NonNull Map<Integer, Set<String>> tally);
}
