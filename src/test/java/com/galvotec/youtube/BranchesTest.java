/*
 * Checks the branches of the broadcast flow by driving YoutubeLiveStream and the sign-in page over
 * the network. A Proxy owner logs every callback it receives into calls. next() waits for a
 * callback logged after it was called. poll() takes the status from the entry just before the
 * health report. Device.pump runs the main looper while background work runs on real threads, and
 * each waiting step relies on it.
 */
package com.galvotec.youtube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.google.api.services.youtube.model.IngestionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The rules the broadcast jobs rest on: sign-in refused, stream status and its polling, encoder formats, ingest server choice. */
public class BranchesTest extends OnPhone {
    /**
     * Each entry is {method name, first argument or null, third argument or null}. The list is
     * never cleared, so each lookup starts from an index taken before the action it waits on.
     */
    final List<Object[]> calls = new ArrayList<>();

    /** An owner that records what the stream object reports, and creates a broadcast when asked. */
    YoutubeLiveStreamBase.IYoutubeLiveStream owner() {
        return (YoutubeLiveStreamBase.IYoutubeLiveStream) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { YoutubeLiveStreamBase.IYoutubeLiveStream.class }, (p, m, args) -> {
                    // The third argument is kept only for callbacks with at least three arguments.
                    // From createBroadcastSuccess it is the stream name that gets written to the
                    // ingest socket.
                    calls.add(new Object[] { m.getName(), args == null ? null : args[0], args == null || args.length < 3 ? null : args[2] });
                    // Answering readyToCreateBroadcast by creating a 360p public broadcast at once
                    // lets the constructor alone carry the stream on to createBroadcastSuccess or
                    // needLogin.
                    if (m.getName().equals("readyToCreateBroadcast")) ((YoutubeLiveStreamBase) args[0]).createBroadcast(null, "360p", "public");
                    return null;
                });
    }

    /** The sign-in page, handed the auth page's redirect (for the query added to it), run until it finishes. */
    static YoutubeWebview signInPage(String query) throws Exception {
        // With null accounts getLoginIntent gives the sign-in intent. setup() takes the page to
        // resumed, and after that its WebView's last loaded URL is the auth page.
        YoutubeWebview web = Robolectric.buildActivity(YoutubeWebview.class, YoutubeLiveStreamBase.getLoginIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
        WebView view = web.findViewById(R.id.webv);
        // The query is appended to the auth URL before its redirect is fetched, so "&deny=true"
        // asks for the refused-consent case. The redirect goes straight to onPageFinished.
        shadowOf(view).getWebViewClient().onPageFinished(view, Device.redirect(shadowOf(view).getLastLoadedUrl() + query));
        assertTrue(Device.pump(web::isFinishing, 30));
        return web;
    }

    /**
     * Waits up to 30 s for a callback with this name that is logged after the call, and returns
     * the first one. Earlier entries with the same name are ignored, so a test can wait for a
     * repeat.
     */
    Object[] next(String call) {
        int from = calls.size();
        // The assertion message is the callback name, so a timeout names the callback that never
        // came.
        assertTrue(call, Device.pump(() -> calls.subList(from, calls.size()).stream().anyMatch(c -> c[0].equals(call)), 30));
        return calls.subList(from, calls.size()).stream().filter(c -> c[0].equals(call)).findFirst().get();
    }

    /** Polls once and returns the status and health reported. */
    int[] poll(YoutubeLiveStream yt, boolean started) {
        yt.getStreamStatus(started);
        int health = (Integer) next("streamHealth")[1];
        // The status comes from the entry two back from the end. This relies on the status
        // callback being logged immediately before streamHealth, with nothing logged after it.
        return new int[] { (Integer) calls.get(calls.size() - 2)[1], health };
    }

    @Test
    public void streamStatusesMapToTheOwnersCodes() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Signed in as the sign-in page does it: the code from the auth page, exchanged for tokens.
        String code = Uri.parse(Device.redirect(YoutubeLiveStreamBase.getLoginIntent(c, new Account[] { new Account(Device.email, "com.google") })
                .getStringExtra("URL_KEY"))).getQueryParameter("code");
        // The refresh token is stored the way the sign-in page stores it, so the YoutubeLiveStream
        // built next starts signed in.
        YoutubeLiveStreamBase.setRefreshToken(c, new JSONObject(YoutubeWebviewBase.GetAuthToken(code, YoutubeManualCredential.getClientKey(c),
                YoutubeManualCredential.getClientSecret(c))).getString("refresh_token"));
        YoutubeLiveStream yt = new YoutubeLiveStream(c, owner());
        String name = (String) next("createBroadcastSuccess")[2];
        // Before any data reaches the ingest server, the stream reads as ready with no data.
        assertArrayEquals(new int[] { YoutubeLiveStreamBase.STREAM_READY, YoutubeLiveStreamBase.STREAM_HEALTH_NODATA }, poll(yt, false));
        try (Socket ingest = new Socket("a.rtmp.youtube.com", 1935)) {
            OutputStream out = ingest.getOutputStream();
            out.write((name + "\n").getBytes());
            // A four-byte start code followed by NAL header 0x65, an IDR slice, is written after
            // the stream-name line.
            out.write(new byte[] { 0, 0, 0, 1, 0x65 });
            out.flush();
            // Device.sleep waits in real time without pumping the looper, giving the server 200 ms
            // before the poll.
            Device.sleep(200);
            assertArrayEquals(new int[] { YoutubeLiveStreamBase.STREAM_ACTIVE, YoutubeLiveStreamBase.STREAM_HEALTH_GOOD }, poll(yt, false));
        }
        // Once the socket is closed, the stream reads as inactive with no data.
        Device.sleep(200);
        assertArrayEquals(new int[] { YoutubeLiveStreamBase.STREAM_INACTIVE, YoutubeLiveStreamBase.STREAM_HEALTH_NODATA }, poll(yt, false));
        // Deleting the account's only stream makes the next poll map to the not-found codes.
        Device.youtube("DELETE", "liveStreams?id=" + Device.item("liveStreams?part=id&mine=true").getString("id"));
        assertArrayEquals(new int[] { YoutubeLiveStreamBase.STREAM_NOTFOUND, YoutubeLiveStreamBase.STREAM_HEALTH_NOTFOUND }, poll(yt, false));
        Device.youtube("DELETE", "liveBroadcasts?id=" + yt.getBroadcastID());
        // With the broadcast deleted as well, a poll with started true gives the unknown codes.
        assertArrayEquals(new int[] { YoutubeLiveStreamBase.STREAM_UNKNOWN_STATUS, YoutubeLiveStreamBase.STREAM_HEALTH_UNKNOWN }, poll(yt, true));
    }

    @Test
    public void deniedConsentCancelsTheSignInAndARefusedRefreshTokenAsksForLogin() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        YoutubeWebview web = signInPage("&deny=true");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        // A refused consent leaves the page's refresh token empty rather than null.
        assertEquals("", YoutubeWebview.getRefreshToken(web));
        // A refresh token the server rejects makes the stream call needLogin and reset the stored
        // token to "".
        YoutubeLiveStreamBase.setRefreshToken(c, "revoked");
        new YoutubeLiveStream(c, owner()); // the owner creates a broadcast at once
        next("needLogin");
        assertEquals("", YoutubeLiveStreamBase.getRefreshToken(c));
    }

    @Test
    public void signingInAgainAfterALogoutLetsBroadcastsStart() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        YoutubeLiveStream yt = new YoutubeLiveStream(c, owner());
        yt.logout();
        YoutubeWebview web = signInPage("");
        // Handing the page's result to handleActivityResult with the sign-in request code makes
        // broadcasts possible again after the logout.
        yt.handleActivityResult(YoutubeLiveStreamBase.GOOGLE_ENTER_ACCOUNT_ACTIVITY, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(yt.canStartBroadcast());
    }

    @Test
    public void beforeLiveAStreamThatNeverTurnsActiveIsPolledUntilSixtySecondsThenFails() throws Exception {
        Activity a = Device.setupScreen().get();
        Device.click(a, R.id.recorder_start);
        long start = System.currentTimeMillis();
        // The engine is connected; then another phone of the account deletes the stream, so each poll finds none.
        assertTrue(Device.until(() -> Device.youtube("GET", "liveStreams?part=status&mine=true").toString().contains("\"streamStatus\":\"active\"")));
        Device.youtube("DELETE", "liveStreams?id=" + Device.item("liveStreams?part=id&mine=true").getString("id"));
        // The dialog may take up to 90 s of pumping, but it must not appear until at least 60 s of
        // real time have passed since the click.
        assertTrue(Device.pump(() -> Device.dialog() != null, 90));
        assertTrue(System.currentTimeMillis() - start >= 60000);
        assertEquals("Could not connect to YouTube. Check your connection and try again.", Device.dialogText());
        // The status label still shows its going-live text, so the broadcast never went live.
        assertEquals("Going live…", Device.text(a, R.id.rec_status));
    }

    @Test
    public void cdnFormatsAndEncoderSizesMatch() {
        // The format follows both width and height. 1920x800 drops to 720p, 854x480 is 480p while
        // 853x480 is 360p, and a height of 359 gives 240p.
        assertEquals("1080p", YoutubeLiveStreamBase.getCDNFormat(30, 0, 1920, 1080));
        assertEquals("720p", YoutubeLiveStreamBase.getCDNFormat(30, 0, 1920, 800));
        assertEquals("480p", YoutubeLiveStreamBase.getCDNFormat(30, 0, 854, 480));
        assertEquals("360p", YoutubeLiveStreamBase.getCDNFormat(30, 0, 853, 480));
        assertEquals("240p", YoutubeLiveStreamBase.getCDNFormat(30, 0, 640, 359));
        // A format name with no entry gives null encoder info.
        assertNull(YoutubeLiveStreamBase.getEncoderInfoFromCDN("4k"));
    }

    @Test
    public void theReachableIngestServerBecomesThePrimary() {
        YoutubeLiveStream yt = new YoutubeLiveStream(RuntimeEnvironment.getApplication(), owner());
        String up = "rtmp://a.rtmp.youtube.com/live2", down = "rtmp://localhost:1/live2";
        // The primary is unreachable and the backup reachable, so the two swap and the reachable
        // address becomes mServerURL.
        yt.readRTMPServers(new IngestionInfo().setIngestionAddress(down).setBackupIngestionAddress(up));
        assertTrue(yt.mCanConnectToRtmp);
        assertEquals(up, yt.mServerURL);
        assertEquals(down, yt.mServerURL2);
        // The same pair again, in either order, is neither re-tested nor reordered.
        yt.mCanConnectToRtmp = false;
        yt.readRTMPServers(new IngestionInfo().setIngestionAddress(down).setBackupIngestionAddress(up));
        assertFalse(yt.mCanConnectToRtmp);
        assertEquals(up, yt.mServerURL);
        // A new pair with the reachable server listed first is tested, and that server stays
        // primary.
        yt.readRTMPServers(new IngestionInfo().setIngestionAddress(up).setBackupIngestionAddress("rtmp://localhost:2/live2"));
        assertTrue(yt.mCanConnectToRtmp);
        assertEquals(up, yt.mServerURL);
        // When neither server is reachable, the flag stays false.
        yt.readRTMPServers(new IngestionInfo().setIngestionAddress(down).setBackupIngestionAddress("rtmp://localhost:2/live2"));
        assertFalse(yt.mCanConnectToRtmp);
    }
}
