/*
 * Drives the setup and live screens on the Robolectric phone through Device. It clicks controls
 * and checks camera parameters, started intents, stored preferences, and the broadcasts, streams
 * and videos that Device.youtube and Device.item read back. Most tests first register a camera or
 * system state and then call setup(); the stored-settings test uses the frame's static loaders
 * with no screen. click and answer advance the clock by 0.3 s through run, which also brings up
 * surfaces for the views of Device.front. Two shadows take part: Engine counts the audio buffers
 * passed to CameraRTMPJni, and Places answers geocoder lookups with a list the test sets.
 */
package com.galvotec.youtube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.miravio.tildaLib.Utils.LocationUtils;
import com.miravio.tildaLib.Utils.ZipManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Jobs 6, 8, 9, 12, 13 and 15 of the plan from the setup screen, and the rules they rest on. */
@Config(shadows = { SetupJobsTest.Engine.class, SetupJobsTest.Places.class })
public class SetupJobsTest extends OnPhone {
    // Controller and activity of the setup screen, assigned by setup(); they stay null in a test
    // that never calls it.
    ActivityController<? extends Activity> c;
    Activity a;

    // JUnit 4 runs superclass @Before methods first, so OnPhone.phone() has already set up the
    // phone when this pauses the choreographer.
    @Before
    public void frames() {
        ShadowChoreographer.setPaused(true); // frames come with the clock, so running animations don't run it ahead
    }

    // c and a are what click, press, pinch and the other helpers act on, so this must run before
    // any of them.
    void setup() throws Exception {
        c = Device.setupScreen();
        a = c.get();
    }

    @Test
    public void cameraControlsActOnTheCameraOnBothScreens() throws Exception {
        // Registers camera 1 as front-facing with sensor orientation 90 and Device.FRONT's
        // parameters; it is done before setup() so the screen sees it.
        Device.camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90, Device.FRONT); // mounted upside down
        setup();
        c.pause(); // home: other apps get the camera until the app is back
        assertNull(Device.DeviceCamera.live);
        c.resume();
        assertTrue(Device.pump(() -> Device.DeviceCamera.live != null, 10));
        press(R.id.rec_flash_on, "flash-mode", "torch");
        press(R.id.rec_flash_off, "flash-mode", "off");
        press(R.id.rec_focus_on, "focus-mode", "continuous-video");
        assertEquals("Auto focus on", ShadowToast.getTextOfLatestToast());
        press(R.id.rec_focus_off, "focus-mode", "auto");
        click(R.id.rec_light); // the back camera steps by 1/6 EV: the five-level chooser
        // +2 on the five-level chooser is +1.5 EV, and at 1/6 EV per step that is 9 steps, the
        // value checked.
        press(R.id.rec_exp_plus2, "exposure-compensation", "9");
        assertNull(Device.shown(a, R.id.rec_light_switch));
        // Three moves of 60 px widen the fingers from 400 to 760 px apart, as half goes 200, 260,
        // 320, 380.
        pinch(3, 60);
        assertEquals(3, cam().getZoom());
        assertEquals("1.5x", Device.text(a, R.id.zoom_level));

        // Switching opens camera 1, the one registered above. On it the flash button stops taking
        // clicks and the zoom label is hidden.
        click(R.id.rec_cam_rear);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(180, shadowOf(Device.DeviceCamera.live.real).getDisplayOrientation());
        assertFalse(Device.shown(a, R.id.rec_flash_on).isClickable());
        assertNull(Device.shown(a, R.id.zoom_level));

        JobsTest.goLive(a, "Controls");
        // The live screen is built on the front camera, whose whole steps give the on/off light.
        assertNull(Device.shown(a, R.id.rec_light));
        press(R.id.rec_light_off, "exposure-compensation", "2");
        press(R.id.rec_light_on, "exposure-compensation", "0");
        click(R.id.rec_mic_on);
        assertEquals("Microphone muted", ShadowToast.getTextOfLatestToast());
        run(1); // a buffer read before muting may still be on its way
        // The counters are reset only after that run, so every buffer counted from here on was
        // read while muted.
        Engine.sound = Engine.silence = 0;
        Device.pump(() -> Engine.silence + Engine.sound >= 3, 10);
        // If the check fails, the message shows both counts.
        assertTrue(Engine.silence + " silent, " + Engine.sound + " with sound", Engine.silence >= 3 && Engine.sound == 0);
        click(R.id.rec_mic_off);
        assertTrue(Device.pump(() -> Engine.sound > 0, 10));
        // Back on camera 0, the display orientation is 0 and the flash answers again.
        click(R.id.rec_cam_front);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, shadowOf(Device.DeviceCamera.live.real).getDisplayOrientation());
        press(R.id.rec_flash_on, "flash-mode", "torch");
    }

    @Test
    public void shareButtonsAndTheLiveStripSendTheLinkAndStreamingGoesOnWhileTheOtherAppIsInFront() throws Exception {
        // A composer activity accepting ACTION_SEND of text/plain in the default category is
        // registered, so the package manager offers it as a share target.
        ComponentName app = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(app);
        shadowOf(pm).addIntentFilterForActivity(app, send);
        setup();
        // This is the link the share buttons are expected to send: the short y2u.be form of the
        // current broadcast id.
        String link = "http://y2u.be/" + JobsTest.broadcast().getString("id");
        // Email goes out as ACTION_SENDTO to a bare mailto: URI with the link as EXTRA_TEXT. SMS
        // puts the link in sms_body. The third button sends ACTION_SEND to the registered package.
        Intent i = shared(R.id.rec_share_email);
        assertEquals(Intent.ACTION_SENDTO + " mailto: " + link, i.getAction() + " " + i.getData() + " " + i.getStringExtra(Intent.EXTRA_TEXT));
        i = shared(R.id.rec_share_sms);
        assertEquals("sms: " + link, i.getData() + " " + i.getStringExtra("sms_body"));
        i = shared(R.id.rec_share_twitter);
        assertEquals(Intent.ACTION_SEND + " com.twitter.android " + link, i.getAction() + " " + i.getPackage() + " " + i.getStringExtra(Intent.EXTRA_TEXT));

        JobsTest.goLive(a, "Shared");
        // On the live screen, rec_share lists apps as views tagged with AppInfo. The first one
        // shown is clicked, and the assertion expects it to be the composer registered above.
        click(R.id.rec_share);
        Device.views(a.getWindow().getDecorView(), v -> v.getTag() instanceof YoutubeRecorderLiveFrame.AppInfo && v.isShown()).get(0).performClick();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(app + " " + link, i.getComponent() + " " + i.getStringExtra(Intent.EXTRA_TEXT));
        // The other app in front: the camera's surface goes away, the last frame is sent again.
        c.pause().stop();
        // Every callback of every surface Device tracked gets surfaceDestroyed, as when the window
        // goes to the background.
        for (SurfaceView v : Device.surfaces)
            for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(v.getHolder());
        // Clearing Device.surfaces and Device.front keeps run() from bringing the views' surfaces
        // back while the app is away.
        Device.surfaces.clear();
        Device.front = null;
        run(0.5);
        // Preview has stopped on the current camera. Yet JobsTest.ingested must still rise by more
        // than 200 over two seconds of clock, which shows streaming goes on.
        assertFalse(shadowOf(Device.DeviceCamera.live.real).isPreviewing());
        long sent = JobsTest.ingested();
        run(2);
        assertTrue(JobsTest.ingested() > sent + 200);
        // Returning to the app is expected to open a new Camera object rather than reuse the one
        // held before.
        Camera before = Device.DeviceCamera.live.real;
        c.restart().resume();
        Device.front = a;
        run(1);
        assertNotSame(before, Device.DeviceCamera.live.real);
        assertTrue(shadowOf(Device.DeviceCamera.live.real).isPreviewing());
    }

    @Test
    public void privacyAndQualityFromTheSettingsMenuUpdateTheBroadcast() throws Exception {
        setup();
        String id = JobsTest.broadcast().getString("id");
        // bound gives the stream the broadcast is tied to; streams is the query prefix for reading
        // a stream's cdn part.
        String oldStream = bound(id), streams = "liveStreams?part=cdn&id=";
        click(R.id.pre_rec_settings);
        assertNull(Device.shown(a, R.id.quality_1080)); // the front camera has no 1080p
        assertNotNull(Device.shown(a, R.id.quality_720));
        click(R.id.privacy_private);
        assertEquals("The broadcast is private", ShadowToast.getTextOfLatestToast());
        // Waits for settings_progress to disappear before reading the broadcast's privacy back.
        assertTrue(Device.pump(() -> Device.shown(a, R.id.settings_progress) == null, 30));
        assertEquals("private", Device.item("liveBroadcasts?part=status&id=" + id).getJSONObject("status").getString("privacyStatus"));
        click(R.id.quality_720);
        assertEquals(a.getString(R.string.hd_dialog_message), Device.dialogText()); // the phone is on a mobile network, not LTE
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Device.pump(() -> Device.shown(a, R.id.settings_progress) == null, 30));
        // Confirming HD binds a different stream with cdn format 720p. The old stream no longer
        // lists, and the camera preview becomes 1280 wide.
        String newStream = bound(id);
        assertNotEquals(oldStream, newStream);
        assertEquals("720p", Device.item(streams + newStream).getJSONObject("cdn").getString("format"));
        assertEquals(0, Device.youtube("GET", streams + oldStream).getJSONArray("items").length());
        assertEquals(1280, cam().getPreviewSize().width);
        assertEquals("720p", Device.text(a, R.id.rec_live));
        // Both choices are stored as the view ids of the chosen menu items, under these two keys.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(R.id.privacy_private, p.getInt("PRIVACY_SETTING_KEY", 0));
        assertEquals(R.id.quality_720, p.getInt("QUALITY_SETTING_KEY", 0));
    }

    @Test
    public void switchingToAnAccountWithoutLiveStreamingEndsOnTheSignUpPage() throws Exception {
        setup();
        // The current broadcast id and refresh token are kept so that the first account's state
        // can be checked at the end.
        String id = JobsTest.broadcast().getString("id"), token = YoutubeLiveStreamBase.getRefreshToken(a);
        String other = "other-" + Device.email; // the phone's account now, without live streaming
        // The GET carries the other email and liveStreaming=false as query parameters; its
        // response is not read.
        Device.http("GET", "https://www.youtube.com/standin/account?email=" + other + "&liveStreaming=false", null, null);
        // After this the phone's only Google account is the new email.
        shadowOf(AccountManager.get(a)).removeAllAccounts();
        shadowOf(AccountManager.get(a)).addAccount(new Account(other, "com.google"));
        // Tapping the user area offers to sign in again. Confirming sets the stored refresh token
        // to the empty string, disables YoutubeUpload and starts an activity for result.
        click(R.id.pre_rec_user_container);
        assertEquals("Sign in with another account?", Device.dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Device.pump(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 30));
        assertEquals("", YoutubeLiveStreamBase.getRefreshToken(a));
        ComponentName upload = new ComponentName(a, YoutubeUpload.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, a.getPackageManager().getComponentEnabledSetting(upload));
        Device.signIn(c);
        // After Device.signIn(c), the new account is expected to get the dialog asking to enable
        // live streaming.
        assertTrue(Device.pump(() -> Device.dialog() != null, 30));
        assertEquals("Live streaming is not enabled on this account. Enable it now?", Device.dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Accepting finishes the setup activity and starts a page. Its URL_KEY extra ends with the
        // sign-up address as the continue parameter, service youtube, and the other email with @
        // encoded as %40.
        Intent page = shadowOf(a).getNextStartedActivity();
        String url = page.getStringExtra("URL_KEY");
        assertTrue(url, url.endsWith("continue=https%3A%2F%2Fwww.youtube.com%2Flive_streaming_signup&service=youtube&Email=other-" + Device.email.replace("@", "%40")));
        // The webview activity built from that intent loads exactly that URL, and by then
        // YoutubeUpload is enabled again.
        Activity web = Robolectric.buildActivity(YoutubeWebview.class, page).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webv)).getLastLoadedUrl());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, a.getPackageManager().getComponentEnabledSetting(upload));
        YoutubeLiveStreamBase.setRefreshToken(a, token); // the first account's view: its broadcast is gone
        assertEquals(0, Device.youtube("GET", "liveBroadcasts?part=id&id=" + id).getJSONArray("items").length());
    }

    @Test
    public void infoDialogDebugLogSwitchAndTheLogSentFromTheErrorDialog() throws Exception {
        setup();
        // A long press on the version text opens the info dialog; only its opening and its camera
        // orientation line are checked.
        a.findViewById(R.id.pre_rec_app_version).performLongClick();
        assertTrue(Device.dialogText(), Device.dialogText().startsWith("Build 1.2.11448("));
        assertTrue(Device.dialogText().contains("Camera Orientation back 90(0), front 270(0)"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // A long press on settings offers debug logging, and answering yes stores true under
        // DEBUG_SETTING_KEY.
        a.findViewById(R.id.pre_rec_settings).performLongClick();
        assertTrue(Device.screen(a).contains("Turn debug logging on?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(YoutubeRecorderSetupFrame.DEBUG_SETTING_KEY, false));
        // The cameras go away (another app holds them): switching fails with the error dialog.
        ShadowCamera.clearCameraInfo();
        click(R.id.rec_cam_rear);
        assertTrue(Device.pump(() -> Device.dialogText().equals("Could not start the stream."), 10));
        // The neutral button mails the log as an ACTION_SEND whose EXTRA_STREAM points at a zip.
        // The first entry is the log, and it must mention YoutubeRecordActivity.
        answer(DialogInterface.BUTTON_NEUTRAL);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File zip = new File(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry log = z.entries().nextElement();
            assertTrue(log.getName().startsWith("YouTube.log"));
            assertTrue(new String(z.getInputStream(log).readAllBytes()).contains("YoutubeRecordActivity"));
        }
        assertFalse(ZipManager.zip(new String[] { zip.getPath() }, "/dev/full")); // a full disk: the archive can't be finished
    }

    @Test
    public void exposureLevelsRoundHalfUpAndClampToTheCameraAndZoomStepsByATenthAtLeast() throws Exception {
        // Back camera 0 has a range of -4 to +2 steps of 0.5 EV and sits at +2. It also has six
        // zoom indices, 0 to 5, for ratios 1.00x to 1.30x.
        Device.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, Device.BACK + ";min-exposure-compensation=-4;max-exposure-compensation=2;"
                + "exposure-compensation-step=0.5;exposure-compensation=2;max-zoom=5;zoom-ratios=100,102,105,112,118,130");
        setup();
        int[] buttons = { R.id.rec_exp_neg2, R.id.rec_exp_neg1, R.id.rec_exp_zero, R.id.rec_exp_plus1, R.id.rec_exp_plus2 };
        String[] steps = { "-3", "-1", "0", "2", "2" }; // -1.5, -0.75, 0, +0.75, +1.5 EV in 0.5 EV steps, at most +2 steps
        // Each level becomes EV divided by 0.5, rounded half up, then clamped. So -1.5 gives -3,
        // -0.75 gives -1.5 and then -1, +0.75 gives 1.5 and then 2, and +1.5 gives 3, clamped to
        // 2.
        for (int level = 0; level < 5; level++) {
            click(R.id.rec_light); // six steps: the five-level chooser, the current level not to be chosen
            // The disabled button is the one pressed on the previous pass. On the first pass it is
            // buttons[3], whose +0.75 EV rounds to the starting +2 steps.
            assertFalse(a.findViewById(buttons[level == 0 ? 3 : level - 1]).isEnabled()); // at first +2 steps, +0.75 EV
            press(buttons[level], "exposure-compensation", steps[level]);
        }
        // One move widens the fingers from 400 to 520 px. From 1.00x, the first ratio at least a
        // tenth higher is 1.12 at index 3.
        pinch(1, 60);
        assertEquals(3, cam().getZoom()); // 1.02x and 1.05x are skipped
        // Four more moves reach index 5, the max-zoom.
        pinch(4, 60);
        assertEquals(5, cam().getZoom());
        // For a closing pinch of eight 30 px moves, half starts at 200 + 240 = 440. The fingers go
        // from 880 to 400 px apart, and zoom drops back to index 0.
        pinch(8, -30);
        assertEquals(0, cam().getZoom());
    }

    @Test
    public void storedPrivacyAndQualityAreRestoredAndUnknownValuesFallBack() {
        // Values go into the application's default preferences and are read back through the
        // static loadSettings, with no screen built.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        e.putInt("PRIVACY_SETTING_KEY", R.id.privacy_unlisted).putInt("QUALITY_SETTING_KEY", R.id.quality_720).commit();
        YoutubeRecorderSetupFrame.loadSettings(RuntimeEnvironment.getApplication());
        assertEquals("unlisted", YoutubeRecorderSetupFrame.getPrivacyString());
        assertEquals("720p", YoutubeRecorderSetupFrame.getQuality(null));
        // Each key now holds an id from the other menu, so both fall back: privacy to public and
        // quality to 360p.
        e.putInt("PRIVACY_SETTING_KEY", R.id.quality_720).putInt("QUALITY_SETTING_KEY", R.id.privacy_private).commit();
        YoutubeRecorderSetupFrame.loadSettings(RuntimeEnvironment.getApplication());
        assertEquals("public", YoutubeRecorderSetupFrame.getPrivacyString());
        assertEquals("360p", YoutubeRecorderSetupFrame.getQuality(null));
    }

    @Test
    public void theLocationAndItsNameGoIntoTheVideosRecordingDetails() throws Exception {
        Field single = LocationUtils.class.getDeclaredField("sInstance"); // one per process on a phone: made for this test's application
        single.setAccessible(true);
        // Clearing the static field makes GetInstance build a new instance for this test's
        // application.
        single.set(null, null);
        LocationUtils here = LocationUtils.GetInstance(RuntimeEnvironment.getApplication());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix at 48.8584, 2.2945 is simulated, and Places will return one address whose line
        // and locality make up the description.
        shadowOf(lm).simulateLocation(fix);
        Address place = new Address(Locale.US);
        place.setAddressLine(0, "Champ de Mars");
        place.setLocality("Paris");
        Places.here = Collections.singletonList(place);
        setup();
        String videos = "videos?part=recordingDetails&id=" + JobsTest.broadcast().getString("id");
        Device.until(() -> Device.youtube("GET", videos).toString().contains("locationDescription"));
        JSONObject d = Device.item(videos).getJSONObject("recordingDetails");
        // The description is the address line and the locality joined by a comma and a space.
        assertEquals("Champ de Mars, Paris", d.optString("locationDescription"));
        assertEquals(48.8584, d.getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals(2.2945, d.getJSONObject("location").getDouble("longitude"), 1e-6);
        Location later = new Location(here.getLocation()); // the phone moved: five minutes on, as accurate
        later.setTime(later.getTime() + 5 * 60 * 1000);
        later.setLatitude(48.8606);
        // This same Address object sits in Places.here, so changing its line changes what the
        // geocoder returns for the new fix.
        place.setAddressLine(0, "Louvre");
        here.onLocationChanged(later);
        assertTrue(Device.until(() -> "Louvre, Paris".equals(here.getLocationName())));
    }

    // Clicks a share button and returns the intent it started; getNextStartedActivity takes that
    // intent off the activity's list.
    Intent shared(int button) {
        click(button);
        return shadowOf(a).getNextStartedActivity();
    }

    // Clicks, lets 0.3 s of clock pass, then checks that the live camera's parameter key holds
    // value.
    void press(int button, String key, String value) {
        click(button);
        assertEquals(value, cam().get(key));
    }

    // Each click is followed by 0.3 s of clock via run, so work the click posts has time before
    // the next check.
    void click(int id) {
        Device.click(a, id);
        run(0.3);
    }

    /** Device.run, then the surfaces of views shown meanwhile (an animation may have run the clock past the end). */
    static void run(double seconds) {
        Device.run(seconds);
        // With Device.front null, as while the app is in the background, only the clock moves.
        if (Device.front != null) Device.surfaces(Device.front.getWindow().getDecorView());
    }

    // Answers the dialog on screen with the given button, then allows the same 0.3 s as a click.
    void answer(int which) {
        Device.answer(which);
        run(0.3);
    }

    // Reads contentDetails.boundStreamId of the broadcast through Device.item.
    static String bound(String broadcast) throws Exception {
        return Device.item("liveBroadcasts?part=contentDetails&id=" + broadcast).getJSONObject("contentDetails").getString("boundStreamId");
    }

    // Returns the parameters of the camera the app has open now; it throws NullPointerException if
    // DeviceCamera.live is null.
    static Camera.Parameters cam() {
        return Device.DeviceCamera.live.real.getParameters();
    }

    /** Two fingers 400 px apart on the setup screen, moving apart (step > 0) or together by 2 * step at each move. */
    void pinch(int moves, float step) {
        // The touch listener of the first YoutubeRecorderSetupFrame in the window gets the events
        // directly, with no view dispatch.
        View frame = Device.views(a.getWindow().getDecorView(), YoutubeRecorderSetupFrame.class::isInstance).get(0);
        Consumer<MotionEvent> to = ev -> shadowOf(frame).getOnTouchListener().onTouch(frame, ev);
        // All events share this down time and are spaced 20 ms apart.
        long t = SystemClock.uptimeMillis();
        // For a closing pinch, half starts wider by the whole travel, so it ends at 200 and the
        // fingers never cross.
        float half = 200 + (step < 0 ? -step * moves : 0);
        to.accept(touch(t, MotionEvent.ACTION_DOWN, half, 1));
        // Pointer index 1 in the action bits marks the second finger. It goes down after the first
        // and lifts before it.
        to.accept(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, half, 2));
        // half += step moves both fingers outward or inward, so each move changes their distance
        // by 2 * step.
        for (int i = 1; i <= moves; i++) to.accept(touch(t + 20 * i, MotionEvent.ACTION_MOVE, half += step, 2));
        to.accept(touch(t + 20 * moves + 20, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, half, 2));
        to.accept(touch(t + 20 * moves + 40, MotionEvent.ACTION_UP, half, 1));
    }

    // Builds a touchscreen event with pointer ids 0 and 1 at y 400 and at x 600 - half and 600 +
    // half. With one finger, only the left one is present.
    static MotionEvent touch(long t, int action, float half, int fingers) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = 600 + (i == 0 ? -half : half);
            pc[i].y = 400;
            pc[i].pressure = pc[i].size = 1;
        }
        // Down time and event time are both t. Meta state, button state, device id, edge flags and
        // flags are 0, and both precisions are 1.
        return MotionEvent.obtain(t, t, action, fingers, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The engine as the audio thread feeds it: counts buffers of silence and of sound, then passes them on. */
    @Implements(CameraRTMPJni.class)
    public static class Engine {
        /**
         * The audio thread writes these and the test thread reads them, hence volatile; the tests
         * reset both to 0.
         */
        static volatile int silence, sound;

        @Implementation
        protected static int ToCpp_RTMPRecordSamples(byte[] pcm, int len) {
            // A buffer counts as silence only when each of its first len bytes is 0; the loop
            // stops at the first non-zero byte.
            boolean zero = true;
            for (int i = 0; i < len && zero; i++) zero = pcm[i] == 0;
            if (zero) silence++;
            else sound++;
            // Calls the real static method through Robolectric's reflector, so the samples still
            // reach the real implementation.
            return reflector(Real.class).ToCpp_RTMPRecordSamples(pcm, len);
        }

        @ForType(CameraRTMPJni.class)
        interface Real {
            @Static
            @Direct
            int ToCpp_RTMPRecordSamples(byte[] pcm, int len);
        }
    }

    /** The phone's geocoder, which knows the place (Robolectric's answers only on the instance a test holds). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so the shadow of any Geocoder instance returns it; it is null until a test sets
         * it.
         */
        static List<Address> here;

        /**
         * Returns here whatever the coordinates and max.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return here;
        }
    }
}

