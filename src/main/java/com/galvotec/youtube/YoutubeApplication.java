/*
 * Application entry point that runs one-time setup before any activity starts. It starts crash
 * reporting, creates the analytics singleton, and configures the file logger (directory, names,
 * on/off switch from a stored debug preference, and rotation of an oversized engine log).
 * getAnalytics then exposes the analytics singleton to the rest of the app.
 */
package com.galvotec.youtube;

import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.miravio.tildaLib.Utils.Logger.ELogger;
import com.miravio.tildaLib.Utils.Logger.Logger;

import io.fabric.sdk.android.Fabric;

public class YoutubeApplication extends MultiDexApplication {
    private final static String TAG = YoutubeApplication.class.getSimpleName();

    private static YoutubeAnalytics gAnalytics = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Catching Throwable means a failure to start crash reporting is only logged, and the rest
        // of startup still runs.
        try {
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        } catch (Throwable th) {
            Logger.e(TAG, "Crashlytics EXCEPTION " + th.toString());
        }

        // The application context outlives every activity, so the singleton never holds a finished
        // screen.
        gAnalytics = YoutubeAnalytics.getInstance(getApplicationContext());
        ELogger.SetWorkPath(CameraRTMPJni.SDCARD_LOCATION + "/" + CameraRTMPJni.TEMP_ROOT_DIRRECTORY);
        ELogger.SetLoggerName("YouTubeLog");
        ELogger.SetWorkFileName("YouTube.log");
        // File logging is on only when the debug preference is true, and it is off if the
        // preference was never stored.
        ELogger.SetEnable(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(YoutubeRecorderSetupFrame.DEBUG_SETTING_KEY, false));
        ELogger.RenameEngineLogFileIfTooBig("youtube_jni.log");

        Logger.i(TAG, "Started");
    }

    /**
     * Returns null until onCreate has run.
     */
    public static YoutubeAnalytics getAnalytics() {
        return gAnalytics;
    }

}
