package com.galvotec.youtube;

import com.miravio.tildaLib.Utils.Logger.Logger;

/**
 * Stand-in for the maker's notification server, which is named nowhere and can't be had:
 * it logs the broadcast link that would have been sent.
 */
public class EmzServerNotification {
    private static final String TAG = EmzServerNotification.class.getSimpleName();

    public static void SendNotifyToServer(String encodedLink) {
        Logger.i(TAG, "notify " + encodedLink);
    }
}
