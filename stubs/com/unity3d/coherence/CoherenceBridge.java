/*
 * Stand-in for the engine's native bridge (the engine is not rebuilt here): it keeps each event
 * the observer posts, so a run can print them. It installs no reflection checker.
 */
package com.unity3d.coherence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CoherenceBridge {
    /** Each posted event as "handle type flags data", in the order it came. */
    public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<>());

    private CoherenceBridge() {}

    static void postPlatformEvent(long handle, int type, int flags, String data) {
        POSTED.add(handle + " " + type + " " + flags + " " + data);
    }
}
