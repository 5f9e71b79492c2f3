package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final AppContext app = AppContext.of(RuntimeEnvironment.getApplication());
    private final ProjectId project = ProjectId.parse(42).getRightOrThrow();
    private final PreferencesConsumedTallyStore tallies = new PreferencesConsumedTallyStore(app);

    private PreferenceStore preferences() {
        return PreferencesManager.of(app).open(PreferenceStoreId.EVENTS_CONSUME_TALLY);
    }

    @Test
    public void aTallyIsKeptPerProjectAndPlacementAndAnEmptyOneRemoved() {
        Map<Integer, Set<String>> tally = Map.of(7, Set.of("a", "b"), 12, Set.of());
        tallies.save(project, "shop", tally);
        assertEquals(tally, new PreferencesConsumedTallyStore(app).load(project, "shop"));
        assertTrue(tallies.load(project, "daily").isEmpty());
        assertTrue(tallies.load(ProjectId.parse(43).getRightOrThrow(), "shop").isEmpty());
        tallies.save(project, "shop", Map.of());
        assertFalse(preferences().contains("42:shop"));
        assertTrue(tallies.load(project, "shop").isEmpty());
    }

    @Test
    public void aDamagedTallyLoadsEmptyAndUnreadableStatKeysAreSkipped() {
        preferences().edit().putString("42:shop", "not json").apply();
        assertTrue(tallies.load(project, "shop").isEmpty());
        preferences().edit().putString("42:shop", "{\"x\":[\"a\"],\"3\":[\"b\"]}").apply();
        Map<Integer, Set<String>> loaded = tallies.load(project, "shop");
        assertEquals(Map.of(3, Set.of("b")), loaded);
        loaded.get(3).add("c");
    }

    @Test
    public void aStoredZeroOrFalseIsSomeAndAnAbsentKeyNone() {
        PreferenceStore store = preferences();
        assertTrue(store.getLong("n").isNone());
        assertTrue(store.getBoolean("b").isNone());
        assertTrue(store.getString("s").isNone());
        store.edit().putLong("n", 0).putBoolean("b", false).putString("s", "x").apply();
        assertEquals(Maybe.of(0L), store.getLong("n"));
        assertEquals(Maybe.of(false), store.getBoolean("b"));
        assertEquals(Maybe.of("x"), preferences().getString("s"));
        store.edit().remove("n").apply();
        assertTrue(store.getLong("n").isNone());
        store.edit().clear().apply();
        assertFalse(store.contains("s"));
    }
}
