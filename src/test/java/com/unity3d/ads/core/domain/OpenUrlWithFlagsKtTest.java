/*
 * Checks how maskFor folds launch flags into an intent flag mask for a given API level:
 * grant-permission flags are left out, an empty list gives 0, and the result is null when a flag
 * needs a higher level than given or when only grant flags are present.
 */
package com.unity3d.ads.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class OpenUrlWithFlagsKtTest {
    private static final LaunchFlag NEW_TASK = new LaunchFlag(Intent.FLAG_ACTIVITY_NEW_TASK, 1);
    private static final LaunchFlag READ = new LaunchFlag(Intent.FLAG_GRANT_READ_URI_PERMISSION, 1);
    private static final LaunchFlag PREFIX =
            new LaunchFlag(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, 21);

    @Test
    public void maskDropsGrantBits() {
        assertEquals(Integer.valueOf(Intent.FLAG_ACTIVITY_NEW_TASK),
                OpenUrlWithFlagsKt.maskFor(Arrays.asList(NEW_TASK, READ), 30));
    }

    @Test
    public void emptyTooNewAndGrantOnlyLists() {
        assertEquals(Integer.valueOf(0), OpenUrlWithFlagsKt.maskFor(Collections.emptyList(), 30));
        // PREFIX needs level 21, so asking at level 20 gives null.
        assertNull(OpenUrlWithFlagsKt.maskFor(Arrays.asList(NEW_TASK, PREFIX), 20));
        assertNull(OpenUrlWithFlagsKt.maskFor(Arrays.asList(READ, PREFIX), 30));
    }
}
