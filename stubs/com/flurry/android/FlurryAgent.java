package com.flurry.android;

import android.content.Context;

import com.miravio.tildaLib.Utils.Logger.Logger;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (the served Flurry lacks init, setLogEnabled and
 * setContinueSessionMillis): it logs each session and event instead of sending it.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
        Logger.i(TAG, "init");
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void onStartSession(Context context) {
        Logger.i(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Logger.i(TAG, "session ended");
    }

    public static void logEvent(String event, Map<String, String> params) {
        Logger.i(TAG, "event " + event + " " + params);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        Logger.i(TAG, "timed event " + event + " " + params);
    }

    public static void endTimedEvent(String event, Map<String, String> params) {
        Logger.i(TAG, "end of event " + event + " " + params);
    }
}
