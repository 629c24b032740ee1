package com.galvotec.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.GoogleStandIn;

/** Broadcast creation against the Google stand-in, started in-process. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveStreamTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Owner callbacks by name, with their arguments. */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    private final YoutubeLiveStreamBase.IYoutubeLiveStream owner = (YoutubeLiveStreamBase.IYoutubeLiveStream) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {YoutubeLiveStreamBase.IYoutubeLiveStream.class},
            (proxy, method, args) -> {
                calls.put(method.getName(), args == null ? new Object[0] : args);
                return null;
            });

    /** Signs the account in through the app's login URL and token exchange, as the login screen does. */
    private void signIn(String email) throws Exception {
        String page = YoutubeLiveStreamBase.getLoginIntent(context, new Account[] {new Account(email, "com.google")}).getStringExtra(YoutubeWebview.URL_KEY);
        String code = Uri.parse(YoutubeWebviewTest.redirect(page)).getQueryParameter("code");
        String tokens = YoutubeWebview.GetAuthToken(code, YoutubeManualCredential.getClientKey(context), YoutubeManualCredential.getClientSecret(context));
        YoutubeLiveStreamBase.setRefreshToken(context, new JSONObject(tokens).getString("refresh_token"));
    }

    private void create() throws Exception {
        GoogleStandIn.start();
        YoutubeLiveStream stream = new YoutubeLiveStream(context, owner);
        stream.createBroadcast("Test", "720p", "public");
        YoutubeWebviewTest.await(() -> calls.containsKey("createBroadcastSuccess") || calls.containsKey("needLogin")
                || calls.containsKey("liveStreamingDisabled") || calls.containsKey("createBroadcastFailed"));
    }

    @Test
    public void createBroadcastReportsTheStandInsIngestionServers() throws Exception {
        signIn("user@example.com");
        create();
        Object[] a = calls.get("createBroadcastSuccess");
        // broadcast id, server URL, stream name, backup server URL, backup stream name
        assertTrue(((String) a[0]).length() > 0);
        assertTrue(((String) a[1]).matches("rtmp://[ab]\\.rtmp\\.youtube\\.com:1935/live2"));
        assertTrue(((String) a[3]).matches("rtmp://[ab]\\.rtmp\\.youtube\\.com:1935/live2"));
        assertNotEquals(a[1], a[3]);
        assertEquals(a[2], a[4]);
    }

    @Test
    public void createBroadcastAsksForLoginWhenTheRefreshTokenIsRefused() throws Exception {
        YoutubeLiveStreamBase.setRefreshToken(context, "revoked");
        create();
        assertTrue(calls.containsKey("needLogin"));
        assertEquals("", YoutubeLiveStreamBase.getRefreshToken(context));
    }

    @Test
    public void createBroadcastReportsAccountsWithoutLiveStreaming() throws Exception {
        signIn("nolive@example.com");
        YoutubeWebviewTest.redirect("https://www.youtube.com/standin/account?email=nolive@example.com&liveStreaming=false");
        create();
        assertTrue(calls.containsKey("liveStreamingDisabled"));
        assertEquals("", YoutubeLiveStreamBase.getRefreshToken(context));
    }
}
