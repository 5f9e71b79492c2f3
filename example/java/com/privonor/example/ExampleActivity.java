package com.privonor.example;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.ads.core.domain.LaunchFlag;
import com.unity3d.ads.core.domain.OpenUrlWithFlagsKt;

import java.util.Arrays;
import java.util.List;

/** The example app's one screen: it calls the library the way an app would and prints the answers. */
public class ExampleActivity extends Activity {

    static void print(String label, Object value) {
        System.out.println("  " + label + " -> " + value);
    }

    /** The flag masks for a URL to open, at this device's SDK level. */
    void printMasks(int sdkInt) {
        LaunchFlag newTask = new LaunchFlag(Intent.FLAG_ACTIVITY_NEW_TASK, 1);
        LaunchFlag clearTop = new LaunchFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP, 1);
        LaunchFlag readGrant = new LaunchFlag(Intent.FLAG_GRANT_READ_URI_PERMISSION, 1);
        LaunchFlag future = new LaunchFlag(Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT, 99);
        List<List<LaunchFlag>> lists = Arrays.asList(
                Arrays.asList(newTask, clearTop), Arrays.asList(newTask, readGrant),
                Arrays.asList(newTask, future));
        for (List<LaunchFlag> flags : lists) {
            Integer mask = OpenUrlWithFlagsKt.maskFor(flags, sdkInt);
            print("maskFor " + flags + " at sdk " + sdkInt,
                    mask == null ? "null" : "0x" + Integer.toHexString(mask));
        }
    }
}
