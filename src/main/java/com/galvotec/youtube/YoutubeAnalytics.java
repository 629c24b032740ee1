/*
 * Sends app usage events to Flurry Analytics through one shared instance. getInstance builds the
 * instance once, and the constructor configures Flurry at that point. StartSession and EndSession
 * bracket a session. Each event method builds a fresh string map of parameters and logs it under a
 * fixed event name, with boolean flags becoming the value "YES" under one of two keys.
 * eventBroadcastStarted opens a timed event that eventBroadcastFinished closes, so those two calls
 * belong in that order.
 */
package com.galvotec.youtube;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class YoutubeAnalytics {

    private static final String MY_FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";

    private static final String EVT_SHARE = "EVT_SHARE";
    private static final String PRM_SHARE_ON_PRE = "PRM_SHARE_ON_PRE";
    private static final String PRM_SHARE_ON_REC = "PRM_SHARE_ON_REC";
    private static final String PRM_SHARE_USING_APP = "PRM_SHARE_USING_APP";

    private static final String EVT_BCAST = "EVT_BCAST_STARTED";
    private static final String PRM_BCAST_START_TIME = "PRM_BCAST_START_TIME";
    private static final String PRM_BCAST_DURATION = "PRM_BCAST_DURATION";

    private static final String EVT_BCAST_CREATED = "EVT_BCAST_CREATED";
    private static final String PRM_CREATE_TIME = "PRM_CREATE_TIME";

    private static final String EVT_APP_CLOSED = "EVT_APP_CLOSED";
    private static final String PRM_BCAST_CREATED = "PRM_BCASTWAS_CREATED";
    private static final String PRM_APP_RUNTIME = "PRM_APP_RUNTIME";

    private static final String EVT_BCAST_RENAMED = "EVT_BCAST_RENAMED";
    private static final String PRM_BCAST_RENAMED_PRE = "PRM_BCAST_RENAMED_PRE";
    private static final String PRM_BCAST_RENAMED_REC = "PRM_BCAST_RENAMED_REC";

    private static final String EVT_BCAST_PRIVACY_CHNG = "EVT_BCAST_PRIVACY_CHNG";
    private static final String PRM_BCAST_PRIVACY = "PRM_BCAST_PRIVACY";

    private static final String EVT_BCAST_QUAL_CHNG = "EVT_BCAST_QUAL_CHNG";
    private static final String PRM_BCAST_QUAL_VAL = "PRM_BCAST_QUAL_VAL";

    private static final String EVT_BCAST_MUTED = "EVT_BCAST_MUTED";
    private static final String PRM_BCAST_MUTE_PRE = "PRM_BCAST_MUTE_PRE";
    private static final String PRM_BCAST_MUTE_REC = "PRM_BCAST_MUTE_REC";

    private static final String EVT_BCAST_EFFECT_USED = "EVT_BCAST_EFFECT_USED";
    private static final String PRM_EFFECT_NAME = "PRM_EFFECT_NAME";

    Context m_context = null;

    private static YoutubeAnalytics sInstance = null;
    private static final Object gSync = new Object();

    /**
     * Private, so the only way in is getInstance. Flurry is configured once here: its console
     * logging is off, and the session continuation is 15 minutes (900000 ms), so a session resumed
     * within that window after ending counts as the same session.
     */
    private YoutubeAnalytics(Context context) {
        m_context = context;

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(context, MY_FLURRY_APIKEY);
        FlurryAgent.setContinueSessionMillis(1000 * 15 * 60);// 15 min
    }

    /**
     * The lock makes concurrent first calls create a single instance. Only the context from the
     * first call is stored, and every later call's context is ignored. YoutubeApplication passes
     * the application context, so the singleton does not hold an activity.
     */
    public static YoutubeAnalytics getInstance(final Context context) {
        synchronized (gSync) {
            if (sInstance == null) {
                sInstance = new YoutubeAnalytics(context);
            }
        }
        return sInstance;
    }

    /**
     * Both session calls use the context stored at construction, not any context of the current
     * caller.
     */
    public void StartSession() {
        FlurryAgent.onStartSession(m_context);
    }

    public void EndSession() {
        FlurryAgent.onEndSession(m_context);
    }

    /**
     * Exactly one of the two flag keys is set to "YES", which separates a share made before
     * broadcasting from the other case. shareTxt is sent unchanged as the value of the app key.
     */
    public void eventShare(final String shareTxt, boolean preBcast) {
        Map<String, String> eventParams = new HashMap<String, String>();
        if (preBcast) {
            eventParams.put(PRM_SHARE_ON_PRE, "YES");
        } else {
            eventParams.put(PRM_SHARE_ON_REC, "YES");
        }
        eventParams.put(PRM_SHARE_USING_APP, shareTxt);

        FlurryAgent.logEvent(EVT_SHARE, eventParams);
    }

    public void eventBroadcastCreated(final long createTime) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(PRM_CREATE_TIME, Long.toString(createTime));
        FlurryAgent.logEvent(EVT_BCAST_CREATED, eventParams);
    }

    /**
     * Logged as a timed event whose name string is "EVT_BCAST_STARTED" (the constant is named
     * EVT_BCAST). Flurry measures its duration until eventBroadcastFinished ends the same name.
     */
    public void eventBroadcastStarted(final long startTime) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(PRM_BCAST_START_TIME, Long.toString(startTime));
        FlurryAgent.logEvent(EVT_BCAST, eventParams, true);
    }

    /**
     * Ends the timed event opened by eventBroadcastStarted and attaches the caller's own duration
     * as decimal text; for example, 125000 is sent as "125000".
     */
    public void eventBroadcastFinished(final long broadcastDuration) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(PRM_BCAST_DURATION, Long.toString(broadcastDuration));
        FlurryAgent.endTimedEvent(EVT_BCAST, eventParams);
    }

    /**
     * The count is stored under the key string "PRM_BCASTWAS_CREATED", which differs from the
     * constant name PRM_BCAST_CREATED. Reports show the string value.
     */
    public void eventAppClosed(final int broadcastCount, final long appRunTime) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(PRM_BCAST_CREATED, Integer.toString(broadcastCount));
        eventParams.put(PRM_APP_RUNTIME, Long.toString(appRunTime));
        FlurryAgent.logEvent(EVT_APP_CLOSED, eventParams);
    }

    /**
     * Uses the same one-of-two flag pattern as eventShare and has no other parameters.
     */
    public void eventBroadcastRename(boolean preBcast) {
        Map<String, String> eventParams = new HashMap<String, String>();
        if (preBcast) {
            eventParams.put(PRM_BCAST_RENAMED_PRE, "YES");
        } else {
            eventParams.put(PRM_BCAST_RENAMED_REC, "YES");
        }
        FlurryAgent.logEvent(EVT_BCAST_RENAMED, eventParams);
    }

    public void eventBroadcastCategory(String catIndx, boolean preBcast) {
    }

    public void eventChangePrivacy(final String privacy, boolean preBcast) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(PRM_BCAST_PRIVACY, privacy);
        FlurryAgent.logEvent(EVT_BCAST_PRIVACY_CHNG, eventParams);
    }

    /**
     * The quality text is sent as given, with no parsing or validation.
     */
    public void eventChangeQuality(final String quality) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(PRM_BCAST_QUAL_VAL, quality);
        FlurryAgent.logEvent(EVT_BCAST_QUAL_CHNG, eventParams);
    }

    public void eventCameraSwitched(boolean preBcast) {
    }

    public void eventFlashSwitched(boolean preBcast) {
    }

    /**
     * Records only that mute was toggled and in which phase. The resulting mute state is not part
     * of the event.
     */
    public void eventMuteSwitched(boolean preBcast) {
        Map<String, String> eventParams = new HashMap<String, String>();
        if (preBcast) {
            eventParams.put(PRM_BCAST_MUTE_PRE, "YES");
        } else {
            eventParams.put(PRM_BCAST_MUTE_REC, "YES");
        }
        FlurryAgent.logEvent(EVT_BCAST_MUTED, eventParams);
    }

    public void eventSharePanelOpened() {
    }

    public void eventEffectsPanelOpened() {
    }

    /**
     * effectName is the only parameter and is sent unchanged.
     */
    public void eventEffectSelected(final String effectName) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(PRM_EFFECT_NAME, effectName);
        FlurryAgent.logEvent(EVT_BCAST_EFFECT_USED, eventParams);
    }

    public void eventBroadcastEditPressed() {
    }
}
