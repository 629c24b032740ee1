package com.galvotec.youtube;

/**
 * Build settings: the OAuth client ids and their secrets, index-paired.
 */
public final class BuildConfig {
    public static final String[] GOOGLE_API_CLIENT_KEY = {"youtube-live-android-client"};
    public static final String[] GOOGLE_API_CLIENT_SECRET = {"youtube-live-android-secret"};
}
