package com.galvotec.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.GoogleStandIn;

/** Broadcast creation against the Google stand-in, started in-process, with a refused refresh token. */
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

    @Test
    public void createBroadcastAsksForLoginWhenTheRefreshTokenIsRefused() throws Exception {
        GoogleStandIn.start();
        YoutubeLiveStreamBase.setRefreshToken(context, "revoked");
        new YoutubeLiveStream(context, owner).createBroadcast("Test", "720p", "public");
        YoutubeWebviewTest.await(() -> calls.containsKey("createBroadcastSuccess") || calls.containsKey("needLogin")
                || calls.containsKey("liveStreamingDisabled") || calls.containsKey("createBroadcastFailed"));
        assertTrue(calls.containsKey("needLogin"));
        assertEquals("", YoutubeLiveStreamBase.getRefreshToken(context));
    }
}
