package com.galvotec.youtube;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The phone under Robolectric: the parts of the device and of Android that Robolectric leaves
 * out, played through its own shadows. Two cameras (back at 90°, front at 270°) whose preview
 * fills the buffers the app hands back and whose pictures are JPEGs, a microphone that hears a
 * tone in real time, an H.264 encoder, surfaces that get created once shown, the permission
 * prompt, the sign-in page of the WebView, activity results, and a looper pump. Tests and the
 * start use it with {@code @Config(shadows = {ShadowTextToast.class, Device.DeviceCamera.class})}.
 */
public class Device {
    static final String COMMON = "preview-format=yuv420sp;preview-format-values=yuv420sp,yuv420p;picture-format=jpeg;"
            + "picture-format-values=jpeg;preview-frame-rate=30;preview-frame-rate-values=15,24,30;"
            + "preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000),(30000,30000);effect=none;";
    static final String BACK = COMMON + "preview-size-values=320x240,426x240,640x360,640x480,854x480,1280x720,1920x1080;"
            + "preview-size=640x480;picture-size-values=640x480,1280x720,1920x1080;picture-size=1920x1080;"
            + "focus-mode=auto;focus-mode-values=auto,continuous-video,continuous-picture,infinity;flash-mode=off;"
            + "flash-mode-values=off,auto,on,torch;exposure-compensation=0;min-exposure-compensation=-12;"
            + "max-exposure-compensation=12;exposure-compensation-step=0.166667;zoom-supported=true;zoom=0;max-zoom=8;"
            + "zoom-ratios=100,110,125,150,175,200,250,300,400;smooth-zoom-supported=false;"
            + "effect-values=none,mono,negative,sepia,aqua;video-stabilization-supported=true;video-stabilization=false";
    static final String FRONT = COMMON + "preview-size-values=320x240,640x360,640x480,1280x720;preview-size=640x480;"
            + "picture-size-values=640x480,1280x720;picture-size=1280x720;focus-mode=fixed;focus-mode-values=fixed;"
            + "exposure-compensation=0;min-exposure-compensation=-2;max-exposure-compensation=2;"
            + "exposure-compensation-step=1;zoom-supported=false;effect-values=none,mono,negative";

    /** The phone's Google account, new for each setUp, so that each run is a new user on the stand-in. */
    public static String email;
    static Activity front;
    static ActivityController<? extends Activity> launcher;
    static int frames;
    static long lastFrame;
    static int toasts;
    static final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The whole phone: a Google account, two cameras, the microphone and the encoder. */
    public static void setUp() {
        front = null;
        launcher = null;
        DeviceCamera.live = null;
        DeviceCamera.broken = false;
        frames = toasts = 0;
        lastFrame = 0;
        DeviceCamera.settings.clear();
        surfaces.clear();
        email = "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, FRONT);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate(), channels = record.getChannelCount();
                for (int i = 0; i < size; i++) a[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * (n++ / channels) / rate));
                sleep(size * 1000L / (rate * channels));
                return size;
            }
        });
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel main = new CodecProfileLevel(), high = new CodecProfileLevel();
        main.profile = CodecProfileLevel.AVCProfileMain;
        high.profile = CodecProfileLevel.AVCProfileHigh;
        main.level = high.level = CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatYUV420Planar })
                        .setProfileLevels(new CodecProfileLevel[] { main, high }).build()).build());
        // The encoder's output format carries the parameter sets; each frame becomes one access
        // unit: an Annex-B start code, a slice NAL header (IDR every 30th), 64 bytes sampled from
        // the picture.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1088 * 3 / 2, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            int n;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67, 0x64, 0, 0x1f, (byte) 0xac }));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80 }));
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(new byte[] { 0, 0, 0, 1, (byte) (n++ % 30 == 0 ? 0x65 : 0x41) });
                int step = Math.max(1, in.remaining() / 64);
                for (int i = in.position(); i < in.limit() && out.remaining() > 0; i += step) out.put(in.get(i));
            }
        }));
    }

    /** A phone without cameras. */
    public static void noCamera() {
        ShadowCamera.clearCameraInfo();
    }

    static void camera(int id, int facing, int orientation, String parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(id, info);
        Camera c = Camera.open(id);
        Camera.Parameters p = c.getParameters();
        p.unflatten(parameters);
        c.setParameters(p);
        c.release();
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        front = c.get();
        return launcher = c;
    }

    /** The user leaves the app (home, then the system ends the activity), so nothing runs on into the next test. */
    public static void tearDown() {
        if (launcher == null || launcher.get().isDestroyed()) return;
        launcher.pause();
        run(1);
        launcher.stop().destroy();
    }

    /** The user accepts the permission prompt (an activity started for result that paused this one). */
    public static void grantPermissions(ActivityController<? extends Activity> c) {
        ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
        shadowOf(c.get()).getNextStartedActivityForResult();
        c.pause();
        shadowOf(c.get().getApplication()).grantPermissions(r.requestedPermissions);
        c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
        c.resume();
    }

    /** Launches, grants the permissions and lets the splash pass until sign-in opens. */
    public static ActivityController<? extends Activity> start() throws Exception {
        ActivityController<? extends Activity> c = launch();
        grantPermissions(c);
        if (!pump(() -> shadowOf(c.get()).peekNextStartedActivityForResult() != null, 30)) throw new AssertionError(screen(c.get()));
        return c;
    }

    /**
     * The sign-in page: the started YoutubeWebview runs, the auth URL it loaded is fetched from
     * the stand-in without following its redirect, and the redirect goes to the page callbacks
     * as a WebView gives them (the load of http://localhost fails, then the page finishes). Its
     * result goes back to the launcher, which was stopped meanwhile. Returns the page activity.
     */
    public static Activity signIn(ActivityController<? extends Activity> launcher) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(launcher.get()).getNextStartedActivityForResult();
        launcher.pause().stop();
        ActivityController<? extends Activity> page = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup();
        front = page.get();
        WebView web = front.findViewById(R.id.webv);
        String url = shadowOf(web).getLastLoadedUrl(), redirect = redirect(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        if (redirect != null && !client.shouldOverrideUrlLoading(web, redirect)) {
            client.onPageStarted(web, redirect, null);
            client.onPageFinished(web, redirect);
        }
        if (!pump(() -> page.get().isFinishing(), 60)) throw new AssertionError(screen(page.get()));
        page.pause().stop().destroy();
        launcher.restart();
        shadowOf(launcher.get()).receiveResult(started.intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        launcher.resume();
        front = launcher.get();
        return page.get();
    }

    /** Where a page of the stand-in redirects (null without a redirect), fetched as the WebView loads it. */
    public static String redirect(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setInstanceFollowRedirects(false);
        return http.getResponseCode() / 100 == 3 ? http.getHeaderField("Location") : null;
    }

    /** Started, signed in, and the setup screen of the first broadcast shown. */
    public static ActivityController<? extends Activity> setupScreen() throws Exception {
        ActivityController<? extends Activity> c = start();
        signIn(c);
        if (!pump(() -> shown(c.get(), R.id.recorder_start) != null && !text(c.get(), R.id.pre_rec_user_name).isEmpty(), 60))
            throw new AssertionError(screen(c.get()));
        return c;
    }

    /**
     * Runs the phone until the condition holds (true) or the seconds pass (false): the main
     * looper's clock moves 50 ms per 10 ms of real time while background work (network, the
     * engine, the recording threads) runs for real; new surfaces get created and the camera
     * in preview gives a frame every 33 ms.
     */
    public static boolean pump(BooleanSupplier until, int seconds) {
        Instant end = Instant.now().plusSeconds(seconds);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idle();
            if (until.getAsBoolean()) return true;
            if (Instant.now().isAfter(end)) return false;
            if (front != null) surfaces(front.getWindow().getDecorView());
            long now = Instant.now().toEpochMilli();
            if (now - lastFrame >= 33 && DeviceCamera.live != null) {
                lastFrame = now;
                DeviceCamera.live.frame(frames++);
            }
            sleep(10);
            looper.idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the phone until the stand-in shows the outcome (30 s at most). */
    public static boolean until(Callable<Boolean> outcome) {
        return pump(() -> {
            try {
                return outcome.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 30);
    }

    /** Runs the phone for the given seconds of its clock. */
    public static void run(double seconds) {
        long until = android.os.SystemClock.uptimeMillis() + (long) (seconds * 1000);
        pump(() -> android.os.SystemClock.uptimeMillis() >= until, 120);
    }

    /** A shown SurfaceView gets its surface, as the window manager gives it. */
    static void surfaces(View v) {
        if (v instanceof SurfaceView && v.isShown() && surfaces.add((SurfaceView) v)) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) cb.surfaceCreated(holder);
            shadowOf((SurfaceView) v).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
    }

    /** The views of the tree that the test keeps, in drawing order. */
    public static List<View> views(View v, Predicate<View> keep) {
        List<View> found = new ArrayList<>();
        if (keep.test(v)) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), keep));
        return found;
    }

    public static View shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    public static String text(Activity a, int id) {
        View v = shown(a, id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    public static void click(Activity a, int id) {
        View v = shown(a, id);
        if (v == null || !v.performClick()) throw new AssertionError("can't click " + a.getResources().getResourceEntryName(id) + "\n" + screen(a));
    }

    public static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The dialog in front, or null. */
    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The dialog's message, or "" without a dialog. */
    public static String dialogText() {
        AlertDialog d = dialog();
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog in front, once it has been drawn. */
    public static void answer(int which) {
        AlertDialog d = dialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the app's frames, visible texts, the dialog and new toasts. */
    public static String screen(Activity a) {
        StringBuilder s = new StringBuilder("[" + a.getClass().getSimpleName() + (a.isFinishing() ? ", finishing" : "") + "]\n");
        print(a.getWindow().getDecorView(), s, "  ");
        if (a.findViewById(R.id.webv) != null) s.append("  page: ").append(shadowOf((WebView) a.findViewById(R.id.webv)).getLastLoadedUrl()).append('\n');
        if (dialog() != null) print(dialog().getWindow().getDecorView(), s.append("  dialog:\n"), "    ");
        if (ShadowToast.shownToastCount() > toasts) s.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        return s.toString();
    }

    static void print(View v, StringBuilder s, String indent) {
        if (!v.isShown()) return;
        String name = v.getClass().getName();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            s.append(indent).append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        else if (name.startsWith("com.galvotec.") || v instanceof WebView) {
            s.append(indent).append(name.substring(name.lastIndexOf('.') + 1)).append('\n');
            indent += "  ";
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), s, indent);
    }

    /** A YouTube Data API call on the stand-in as the signed-in user (a token from the app's refresh token). */
    public static JSONObject youtube(String method, String pathAndQuery) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String form = "grant_type=refresh_token&refresh_token=" + YoutubeLiveStreamBase.getRefreshToken(c) + "&client_id="
                + URLEncoder.encode(YoutubeManualCredential.getClientKey(c), "UTF-8") + "&client_secret=" + URLEncoder.encode(YoutubeManualCredential.getClientSecret(c), "UTF-8");
        String token = new JSONObject(http("POST", "https://www.googleapis.com/oauth2/v3/token", null, form)).getString("access_token");
        String body = http(method, "https://www.googleapis.com/youtube/v3/" + pathAndQuery, token, null);
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }

    /** The first item of a YouTube Data API list on the stand-in. */
    public static JSONObject item(String pathAndQuery) throws Exception {
        return youtube("GET", pathAndQuery).getJSONArray("items").getJSONObject(0);
    }

    /** The body of an HTTPS call (a form POST when form is given). */
    public static String http(String method, String url, String token, String form) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setRequestMethod(method);
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            h.setDoOutput(true);
            h.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The camera: Camera.open() finds the back camera (null without one), open(id) fails for a
     * camera the phone lacks or while broken; the preview fills the buffers the app queued (or new ones without
     * buffers) and takePicture gives a JPEG of the picture size.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static DeviceCamera live;
        static final Map<Integer, String> settings = new HashMap<>();
        /** The camera fails (another app holds it). */
        public static boolean broken;
        @RealObject Camera real;
        final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
        boolean withBuffers;
        int id;

        @Implementation
        protected static Camera open() {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return open(i);
            }
            return null;
        }

        @Implementation
        protected static Camera open(int id) {
            if (broken || id < 0 || id >= Camera.getNumberOfCameras()) throw new RuntimeException("Fail to connect to camera service");
            Camera c = ShadowCamera.open(id);
            ((DeviceCamera) Shadow.extract(c)).id = id;
            return c;
        }

        /** The sensor's mounting stays (Robolectric's camera writes the display orientation into its info). */
        @Implementation
        protected void setDisplayOrientation(int degrees) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            super.setDisplayOrientation(degrees);
            ShadowCamera.addCameraInfo(id, info);
        }

        @Implementation
        protected void startPreview() {
            super.startPreview();
            live = this;
        }

        @Implementation
        protected void release() {
            super.release();
            if (live == this) live = null;
        }

        /** A copy, as the camera service gives (from any thread): a change counts once it is set. */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = ReflectionHelpers.callConstructor(Camera.Parameters.class, ReflectionHelpers.ClassParameter.from(Camera.class, real));
            synchronized (settings) {
                p.unflatten(settings.containsKey(id) ? settings.get(id) : super.getParameters().flatten());
            }
            return p;
        }

        @Implementation
        protected void setParameters(Camera.Parameters p) {
            synchronized (settings) {
                settings.put(id, p.flatten());
            }
        }

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback cb) {
            super.setPreviewCallback(cb);
            buffers.clear();
            withBuffers = false;
        }

        @Implementation
        protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
            super.setPreviewCallbackWithBuffer(cb);
            buffers.clear();
            withBuffers = true;
        }

        @Implementation
        protected void addCallbackBuffer(byte[] b) {
            super.addCallbackBuffer(b);
            buffers.add(b);
        }

        /** One preview frame (a moving grey ramp), into the next queued buffer if any. */
        void frame(int n) {
            if (!isPreviewing()) return;
            Camera.Size size = getParameters().getPreviewSize();
            byte[] b = withBuffers ? buffers.poll() : new byte[size.width * size.height * 3 / 2];
            if (b == null) return;
            for (int i = 0; i < b.length; i++) b[i] = (byte) (i < size.width * size.height ? (i % size.width + n * 4) : 128);
            invokePreviewCallback(b);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = getParameters().getPictureSize();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, real);
                if (jpeg != null) jpeg.onPictureTaken(picture(size.width, size.height), real);
            });
        }

        static byte[] picture(int w, int h) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x60);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", out);
                return out.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
