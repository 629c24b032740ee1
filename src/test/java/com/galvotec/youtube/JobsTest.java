package com.galvotec.youtube;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

/** Jobs 1-5 and 17 of the plan, each through the launcher activity on the simulated phone. */
public class JobsTest extends OnPhone {
    /** The user's first broadcast on the stand-in, with its parts. */
    static JSONObject broadcast() throws Exception {
        // `broadcastStatus=all` keeps completed broadcasts in the list. The last test relies on
        // the first item still being the one that went live, after the next broadcast has been
        // created.
        return Device.item("liveBroadcasts?part=snippet,status,contentDetails&broadcastStatus=all");
    }

    static String stream(String part) throws Exception {
        // Returns only the named part, as JSON text, so that callers can either look for a
        // substring such as `"format":"360p"` or parse it again, as `ingested` does.
        return Device.item("liveStreams?part=" + part + "&mine=true").getJSONObject(part).toString();
    }

    /** The bytes the stand-in's ingest has received for the user's stream. */
    static long ingested() throws Exception {
        // The ingest counter is keyed by the stream name taken from `cdn.ingestionInfo`, so the
        // `cdn` part must be present. A body that is not a plain number makes `parseLong` throw.
        String name = new JSONObject(stream("cdn")).getJSONObject("ingestionInfo").getString("streamName");
        return Long.parseLong(Device.http("GET", "https://www.youtube.com/standin/ingest?name=" + name, null, null));
    }

    /** From the setup screen: a typed title, Start, until the live screen shows. */
    static void goLive(Activity a, String title) {
        ((EditText) a.findViewById(R.id.stream_title_editor)).setText(title);
        Device.click(a, R.id.recorder_start);
        // This is checked right after the click, before any pumping, so the click itself must set
        // the status text.
        assertEquals("Going live…", Device.text(a, R.id.rec_status));
        // `Device.screen(a)` is the failure message, so a timeout prints what the screen showed
        // instead of the live timer.
        assertTrue(Device.screen(a), Device.pump(() -> Device.shown(a, R.id.rec_timer) != null, 60));
    }

    @Test
    public void startAsksPermissionsShowsSplashThenConnectingAndOpensSignIn() throws Exception {
        // The permission request happens at launch. The splash, the version text and the start of
        // sign-in only follow after `grantPermissions`.
        ActivityController<? extends Activity> c = Device.launch();
        Activity a = c.get();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        Device.grantPermissions(c);
        assertTrue(Device.pump(() -> Device.screen(a).contains("Version 1.2.11448"), 10));
        // Sign-in opens as an activity started for a result. The test peeks at it without
        // consuming it, so the same intent can be read again for its `URL_KEY`.
        assertTrue(Device.pump(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 20));
        assertEquals("Connecting…", Device.text(a, R.id.rec_status));
        assertTrue(shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra("URL_KEY").startsWith("https://accounts.google.com/o/oauth2/auth?"));
    }

    @Test
    public void signInExchangesTheCodeAndShowsTheUserOnTheSetupScreen() throws Exception {
        ActivityController<? extends Activity> c = Device.start();
        Activity page = Device.signIn(c);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // After the code exchange, the sign-in page returns the refresh token and the email in its
        // result intent. The token is expected to start with `1//`.
        assertTrue(shadowOf(page).getResultIntent().getStringExtra(YoutubeWebviewBase.RET_REFRESH_TOKEN).startsWith("1//"));
        assertEquals(Device.email, shadowOf(page).getResultIntent().getStringExtra(YoutubeWebviewBase.RET_EMAIL));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, page.getPackageManager().getComponentEnabledSetting(new ComponentName(page, YoutubeUpload.class)));
        assertTrue(Device.pump(() -> Device.email.startsWith(Device.text(c.get(), R.id.pre_rec_user_name) + "@"), 60));
    }

    @Test
    public void createsABoundBroadcastWithThumbnailAndLoadsCategories() throws Exception {
        Activity a = Device.setupScreen().get();
        JSONObject b = broadcast();
        // Opening the setup screen alone must leave a broadcast in `ready`, with a 360p stream
        // bound to it.
        assertEquals("ready", b.getJSONObject("status").getString("lifeCycleStatus"));
        assertTrue(stream("cdn").contains("\"format\":\"360p\""));
        assertEquals(Device.item("liveStreams?part=id&mine=true").getString("id"),
                b.getJSONObject("contentDetails").getString("boundStreamId"));
        String id = b.getString("id");
        // The stand-in serves an uploaded thumbnail as it came (JPEG), else a PNG placeholder.
        assertTrue(Device.until(() -> new URL("https://www.youtube.com/img/" + id).openConnection().getContentType().equals("image/jpeg")));
        // An empty string is the fallback, so a non-empty value proves that categories were
        // fetched and stored under this preference key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getString("cat_def_en_US_id", "").isEmpty());
    }

    @Test
    public void goesLiveWithTheTypedTitleAndStreamsEncodedVideo() throws Exception {
        Activity a = Device.setupScreen().get();
        goLive(a, "Morning run");
        JSONObject b = broadcast();
        assertEquals("Morning run", b.getJSONObject("snippet").getString("title"));
        assertEquals("live", b.getJSONObject("status").getString("lifeCycleStatus"));
        assertTrue(stream("status").contains("\"streamStatus\":\"active\""));
        String timer = Device.text(a, R.id.rec_timer);
        // Three simulated seconds must change the timer text, which shows that the live clock is
        // running.
        Device.run(3);
        assertNotEquals(timer, Device.text(a, R.id.rec_timer));
        assertTrue(ingested() > 0);
    }

    @Test
    public void stoppingALiveBroadcastCompletesItAndSetsUpTheNext() throws Exception {
        Activity a = Device.setupScreen().get();
        goLive(a, "Evening");
        Device.back(a);
        // Back on the live screen asks for confirmation instead of closing.
        assertEquals("Stop the live broadcast?", Device.dialogText());
        Device.answer(BUTTON_POSITIVE);
        assertEquals("Ending the broadcast…", Device.text(a, R.id.rec_status));
        assertTrue(Device.pump(() -> Device.shown(a, R.id.recorder_start) != null, 60));
        JSONObject list = Device.youtube("GET", "liveBroadcasts?part=snippet,status&broadcastStatus=all");
        // Ending keeps the completed broadcast and creates one new `ready` broadcast, so exactly
        // two items are listed: the completed one first, the new one second.
        assertEquals(2, list.getJSONArray("items").length());
        assertEquals("complete", list.getJSONArray("items").getJSONObject(0).getJSONObject("status").getString("lifeCycleStatus"));
        assertEquals("ready", list.getJSONArray("items").getJSONObject(1).getJSONObject("status").getString("lifeCycleStatus"));
    }

    @Test
    public void cancellingBeforeLiveDeletesTheBroadcastAndCloses() throws Exception {
        Activity a = Device.setupScreen().get();
        Device.click(a, R.id.cancel_record);
        // Cancelling from the setup screen, before going live, uses a different confirmation than
        // stopping a live broadcast.
        assertEquals("Cancel the broadcast and close?", Device.dialogText());
        closesAndDeletes(a);
    }

    /** OK on the dialog: the app closes and its broadcast, never live, is gone from the stand-in. */
    static void closesAndDeletes(Activity a) throws Exception {
        Device.answer(BUTTON_POSITIVE);
        assertTrue(Device.pump(a::isFinishing, 30));
        // The query includes every status, so zero items means the broadcast was deleted, not just
        // completed.
        assertEquals(0, Device.youtube("GET", "liveBroadcasts?part=id&broadcastStatus=all").getJSONArray("items").length());
    }

    @Test
    public void withoutACameraTheErrorDialogEndsTheApp() throws Exception {
        // The camera has to be removed before launch, because the stream starts right after
        // permissions are granted.
        Device.noCamera();
        ActivityController<? extends Activity> c = Device.launch();
        Device.grantPermissions(c);
        assertTrue(Device.pump(() -> Device.dialog() != null, 10));
        assertEquals("Could not start the stream.", Device.dialogText());
        Device.answer(BUTTON_POSITIVE);
        assertTrue(Device.pump(c.get()::isFinishing, 10));
    }

    @Test
    public void anEngineThatCannotStartGivesTheConnectionErrorAndOkDeletesTheBroadcast() throws Exception {
        Activity a = Device.setupScreen().get();
        // Another app holds the engine's local port.
        try (ServerSocket taken = new ServerSocket(1236, 50, InetAddress.getLoopbackAddress())) {
            Device.click(a, R.id.recorder_start);
            assertTrue(Device.pump(() -> Device.dialog() != null, 30));
        }
        // A port clash is reported with the connection message, not the camera one.
        assertEquals("Could not connect to YouTube. Check your connection and try again.", Device.dialogText());
        closesAndDeletes(a);
    }

    /** A phone whose microphone takes no format. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int getMinBufferSize(int rate, int channels, int format) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void withoutAMicrophoneStartGivesTheAudioErrorAndOkDeletesTheBroadcast() throws Exception {
        Activity a = Device.setupScreen().get();
        Device.click(a, R.id.recorder_start);
        assertTrue(Device.pump(() -> Device.dialog() != null, 30));
        assertEquals("Audio recording is not supported on this phone.", Device.dialogText());
        closesAndDeletes(a);
    }

    /** An engine whose ready call comes before InitRTMPMuxing returns, before the video runnable is built. */
    @Implements(CameraRTMPJni.class)
    public static class QuickEngine {
        @Implementation
        protected static void ToCpp_InitRTMPMuxing(byte[] params) {
            // Reaches the real implementation through the reflector's `@Direct` call. Calling
            // `CameraRTMPJni.ToCpp_InitRTMPMuxing` here would re-enter this shadow.
            reflector(Real.class).ToCpp_InitRTMPMuxing(params);
            // Polls with an empty sample for at most 500 × 10 ms, about 5 s, while the engine
            // answers -1. The extra 200 ms then holds the return back, so the ready call comes
            // before the caller builds its video runnable.
            for (int i = 0; i < 500 && CameraRTMPJni.ToCpp_RTMPRecordSamples(new byte[0], 0) == -1; i++) Device.sleep(10);
            Device.sleep(200);
        }

        @ForType(CameraRTMPJni.class)
        interface Real {
            @Static
            @Direct
            void ToCpp_InitRTMPMuxing(byte[] params);
        }
    }

    @Test
    @Config(shadows = QuickEngine.class)
    public void anEngineReadyBeforeTheVideoRunnableStillGetsTheVideo() throws Exception {
        Activity a = Device.setupScreen().get();
        goLive(a, "Quick");
        // Only a positive ingest count matters here: it shows video reached the stream even though
        // the engine was ready early.
        assertTrue(Device.until(() -> ingested() > 0));
    }

    @Test
    public void aFatalErrorInTheBroadcastAfterALiveOneStillShows() throws Exception {
        Activity a = Device.setupScreen().get();
        goLive(a, "Twice");
        // From here on, every camera open fails, so switching to the rear camera fails, and so
        // does the camera of the next broadcast.
        Device.DeviceCamera.broken = true;
        Device.click(a, R.id.rec_cam_rear);
        assertTrue(Device.pump(() -> Device.dialog() != null, 10));
        assertEquals("Could not start the stream.", Device.dialogText());
        Device.answer(BUTTON_POSITIVE);
        // The live broadcast ends and the next is created, whose camera fails again.
        assertTrue(Device.pump(() -> Device.dialog() != null, 60));
        assertEquals("Could not start the stream.", Device.dialogText());
        // The first listed broadcast, the one that was live, must be complete even though errors
        // followed.
        assertEquals("complete", broadcast().getJSONObject("status").getString("lifeCycleStatus"));
    }
}
