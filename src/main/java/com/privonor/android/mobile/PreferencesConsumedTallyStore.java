/*
 * Persists a per-project, per-placement tally in a dedicated preference store, serialized as one
 * JSON string under the key "projectId:placementKey". The tally maps integer stat keys to sets of
 * strings. load rebuilds the map from that string, and save writes it back or removes the entry
 * when the map is empty, so an empty map and an absent entry read the same. Both methods log and
 * swallow any failure: load always returns a map and save never throws.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@AnyThread
final class PreferencesConsumedTallyStore implements ConsumedTallyStore {
    @NonNull
    private final AppContext appContext;

    @Override
    @NonNull
    public Map<Integer, Set<String>> load(@NonNull ProjectId projectId, @NonNull String placementKey) {
        // Filled in place by the parse callbacks below; if a failure occurs midway, whatever was
        // added so far is returned, possibly nothing.
        final Map<Integer, Set<String>> tally = new HashMap<>();

        try {
            getPreferenceStore().getString(makeKey(projectId, placementKey)).ifSome(storedTally -> Json.parse(storedTally).voidFold(
                    parseError -> Logger.debug(
                            "[ConsumedTally] Failed to parse the stored partial tally, ignoring: %s",
                            parseError
                    ),
                    json -> json.getKeys().forEach(statKey -> MiscUtils.parseInt(statKey).ifSome(intStatKey -> tally.put(
                            intStatKey,
                            new HashSet<>(json.getStringList(statKey))
                    )))
            ));
        } catch (Exception e) {
            Logger.debug("[ConsumedTally] Failed to load the partial tally, ignoring: %s", e);
        }

        return tally;
    }

    @Override
    public void save(@NonNull ProjectId projectId, @NonNull String placementKey, @NonNull Map<Integer, Set<String>> tally) {
        try {
            String key = makeKey(projectId, placementKey);

            PreferenceStore.Editor editor = getPreferenceStore().edit();

            // Removing the entry rather than storing "{}" still makes load return an empty map.
            if (tally.isEmpty()) {
                editor.remove(key);

            } else {
                Json outTally = Json.empty();

                for (Map.Entry<Integer, Set<String>> tallyEntry : tally.entrySet()) {
                    // Integer keys become their decimal text (7 becomes "7"), which load turns
                    // back into integers with MiscUtils.parseInt.
                    outTally.put(String.valueOf(tallyEntry.getKey()), tallyEntry.getValue());
                }

                editor.putString(key, outTally.unwrap().toString());
            }

            editor.apply();

        } catch (Exception e) {
            Logger.debug("[ConsumedTally] Failed to save the partial tally, ignoring: %s", e);
        }
    }

    PreferencesConsumedTallyStore(@NonNull AppContext appContext) {
        this.appContext = appContext;
    }

    @NonNull
    private PreferenceStore getPreferenceStore() {
        return PreferencesManager.of(appContext).open(PreferenceStoreId.EVENTS_CONSUME_TALLY);
    }

    @NonNull
    private static String makeKey(@NonNull ProjectId projectId, @NonNull String placementKey) {
        return projectId.value + ":" + placementKey;
    }
}
