package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's crash-reporting set-up (the SDK is not served): it takes the kits and reports nothing.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
