/*
 * Supplies Google API requests with an OAuth access token that is either set directly or obtained
 * from a refresh token by YoutubeWebview.RefreshAuthToken. The client key and secret used for
 * refreshing are read from default shared preferences. When either is missing, one index into the
 * BuildConfig key and secret arrays is picked, and both values at that index are stored together
 * so the pair matches. Refreshes are serialized on one lock and throttled:
 * refreshGoogleTokenIfNeeded acts only after 30 minutes and refreshGoogleToken only after 5. The
 * timestamp moves only when a non-empty token comes back, so a failed refresh is retried on the
 * next call.
 */
package com.galvotec.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.miravio.tildaLib.Utils.Logger.Logger;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Lists;

import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class YoutubeManualCredential extends GoogleAccountCredential {
    public static final String KEY_CLIENT_KEY       = "CLIENT_KEY";
    public static final String KEY_CLIENT_SECRET    = "KEY_CLIENT_SECRET";
    private static final String TAG = YoutubeWebview.class.getSimpleName();

    private String mAccessToken = null;
    private final Object refreshAuthTokenCS = new Object();
    private long lastTokenRefresh = 0;

    public YoutubeManualCredential(Context context, String scope) {
        super(context, scope);
    }

    public static List<String> getScopesList() {
        List<String> scopes = Lists.newArrayList();
        // split(" ") drops the trailing empty strings left by the two final spaces, so the list
        // holds six scopes.
        String [] scopesArray = ("https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/youtubepartner https://www.googleapis.com/auth/youtubepartner-channel-audit https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile  ").split(" ");
        for(String scope : scopesArray)
            scopes.add(scope);
        return scopes;
    }

    public static String getScopesString(List<String> scopes) {
        // Prefixes "oauth2: " to the space-joined scopes to form a single scope string.
        return "oauth2: " + Joiner.on(' ').join(scopes);
    }

    @Override
    public String getToken() {
        // Returns the token last set or refreshed, or null before either happens.
        return mAccessToken;
    }

    @Override
    public void initialize(HttpRequest request) {
        super.initialize(request);
    }

    public void setToken(String newVal) {
        mAccessToken = newVal;
    }

    private static int getClientIndex() {
        int i;
        // A single configured pair always gets index 0; with several, each lookup that finds
        // nothing stored picks one at random.
        if (BuildConfig.GOOGLE_API_CLIENT_KEY.length == 1)
            i = 0;
        else {
            Random r = new Random();
            i = r.nextInt(BuildConfig.GOOGLE_API_CLIENT_KEY.length);
        }
        return i;
    }

    public static String getClientKey(Context c) {
        String retVal = PreferenceManager.getDefaultSharedPreferences(c).getString(KEY_CLIENT_KEY, "");
        if (TextUtils.isEmpty(retVal)) {
            int i = getClientIndex();
            retVal = BuildConfig.GOOGLE_API_CLIENT_KEY[i];
            // The secret at the same index is stored too, so a later getClientSecret returns the
            // matching value instead of picking again.
            setClientKey(c, retVal);
            setClientSecret(c, BuildConfig.GOOGLE_API_CLIENT_SECRET[i]);
        }
        return retVal;
    }
    private static void setClientKey(Context c, String newVal) {
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = prf.edit();
        ed.putString(KEY_CLIENT_KEY, newVal);
        ed.apply();
        ed.commit();
    }

    public static String getClientSecret(Context c) {
        String retVal = PreferenceManager.getDefaultSharedPreferences(c).getString(KEY_CLIENT_SECRET, "");
        if (TextUtils.isEmpty(retVal)) {
            int i = getClientIndex();
            retVal = BuildConfig.GOOGLE_API_CLIENT_SECRET[i];
            setClientSecret(c, retVal);
            setClientKey(c, BuildConfig.GOOGLE_API_CLIENT_KEY[i]);
        }
        return retVal;
    }
    private static void setClientSecret(Context c, String newVal) {
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = prf.edit();
        ed.putString(KEY_CLIENT_SECRET, newVal);
        ed.apply();
        ed.commit();
    }

    /**
     * Stores empty strings, which the getters treat as missing, so the next lookup picks and
     * stores a new pair, possibly at another index.
     */
    public static void resetKeys(Context c) {
        setClientSecret(c, "");
        setClientKey(c, "");
    }

    public void refreshGoogleTokenIfNeeded(final String refreshToken) {
        synchronized (refreshAuthTokenCS) {
            long now = System.currentTimeMillis();
            // A lastTokenRefresh of 0 means the token was never refreshed, so the first call
            // always reaches refreshGoogleToken.
            if (lastTokenRefresh <= 0 || (now - lastTokenRefresh >= TimeUnit.MINUTES.toMillis(30)))
                refreshGoogleToken(refreshToken);
        }
    }

    public void refreshGoogleToken(final String refreshToken) {
        synchronized (refreshAuthTokenCS) {
            long now = System.currentTimeMillis();
            if (lastTokenRefresh <= 0 || (now - lastTokenRefresh >= TimeUnit.MINUTES.toMillis(5))) {
                mAccessToken = YoutubeWebview.RefreshAuthToken(//TODO: catch and analyze all errors from this call!!!!!!
                        refreshToken, getClientKey(getContext()), getClientSecret(getContext()));

                // An empty result leaves lastTokenRefresh unchanged, although mAccessToken has
                // already been replaced by it.
                if (TextUtils.isEmpty(mAccessToken)) {
                    Logger.d(TAG, "Need relogin??");
                }
                else {
                    Logger.i(TAG, "Access token refreshed");
                    lastTokenRefresh = now;
                }
            }
        }
    }
}
