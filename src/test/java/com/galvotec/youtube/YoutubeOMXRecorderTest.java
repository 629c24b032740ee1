/*
 * Checks that YoutubeOMXRecorder and YoutubeOMXRecorder5 hand the codec preview frames that are
 * cropped, converted to the colour layout the recorder probed, and turned, and that encoded
 * packets then reach a stream URL through CameraRTMPJni. Before each test a fake Robolectric AVC
 * encoder is registered; it records every input frame in fed and emits a small packet tagged with
 * that frame's first byte. Engine callbacks are queued in calls as "err/exterr". After each test
 * the camera is released and any engine session is stopped.
 */
package com.galvotec.youtube;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Frames through the encoders' Encode as the video thread calls it, and out through the engine. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeOMXRecorderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Frames in the order the fake codec processed them; tests poll with a timeout, so a frame
     * that never arrives shows up as null rather than a hang.
     */
    private final BlockingQueue<byte[]> fed = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private Camera camera;

    @Before
    public void addEncoder() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        // Advertises semi-planar and planar colour formats for video/avc, with no profile levels.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] { COLOR_FormatYUV420SemiPlanar, COLOR_FormatYUV420Planar })
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // 64-byte input and output buffers; a 4x4 frame needs 24.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] frame = new byte[in.remaining()];
                in.get(frame);
                fed.add(frame);
                // Annex-B start code, a 0x65 NAL header, then the frame's first byte, so the
                // relayed stream shows which frame each packet came from: frame(4,4) gives 0 and
                // the all-7 frame gives 7.
                out.put(new byte[] { 0, 0, 0, 1, 0x65, frame[0] });
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Start-coded SPS (0x67) and PPS (0x68) headers, as an AVC encoder reports them
                // once configured.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67 }));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x68 }));
            }
        }));
        camera = Camera.open(0);
    }

    @After
    public void stop() {
        camera.release();
        // Ends any session a test started, so the next test can open the engine's ports again.
        CameraRTMPJni.ToCpp_RTMPStopRecordOMX();
    }

    /**
     * A 4x4 encoder for a square preview; conversion: 1 NV12, 2 YV12/I420, 0 neither, as the
     * settings YoutubeOMXRecorder probes.
     */
    private YoutubeOMXRecorder recorder(boolean api21, int conversion, int previewSize) {
        // Both flags are written on every call, so a value left by an earlier recorder cannot
        // carry over; conversion 0 clears both.
        YoutubeOMXRecorder.SetUseNV12FormatInOMX(ctx, conversion == 1);
        YoutubeOMXRecorder.SetUseYV12FormatInOMX(ctx, conversion == 2);
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(previewSize, previewSize);
        camera.setParameters(p);
        return api21 ? new YoutubeOMXRecorder5(camera, ctx, 4, 4, 100000, false) : new YoutubeOMXRecorder(camera, ctx, 4, 4, 100000, false);
    }

    /** A preview frame whose every byte is its index. */
    private static byte[] frame(int w, int h) {
        // Luma w*h plus chroma w*h/2: an 8x8 frame has 96 bytes, all below 128, so each byte
        // equals its index.
        byte[] b = new byte[w * h * 3 / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) i;
        return b;
    }

    /** What the encoder gets for a square preview frame (every byte its index) cropped to 4x4. */
    private byte[] encoded(boolean api21, int conversion, int previewSize, int rotate) throws Exception {
        YoutubeOMXRecorder r = recorder(api21, conversion, previewSize);
        r.Encode(frame(previewSize, previewSize), 0, rotate, false);
        r.ReleaseEncoder();
        return fed.poll(5, TimeUnit.SECONDS);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * A 4x4 preview needs no crop, so the luma is bytes 0 to 15 unchanged.
     */
    private static final byte[] SAME_Y = Arrays.copyOf(frame(4, 4), 16);
    /**
     * Centre of the 8x8 luma: rows 2 to 5 and columns 2 to 5, so the first row starts at 2*8+2 =
     * 18.
     */
    private static final byte[] CROP_Y = bytes(18, 19, 20, 21, 26, 27, 28, 29, 34, 35, 36, 37, 42, 43, 44, 45);
    /**
     * CROP_Y in reverse, as a 180 degree turn leaves it.
     */
    private static final byte[] CROP_Y_TURNED = bytes(45, 44, 43, 42, 37, 36, 35, 34, 29, 28, 27, 26, 21, 20, 19, 18);

    private static byte[] concat(byte[] y, int... uv) {
        byte[] b = new byte[y.length + uv.length];
        System.arraycopy(y, 0, b, 0, y.length);
        System.arraycopy(bytes(uv), 0, b, y.length, uv.length);
        return b;
    }

    /**
     * In an 8x8 NV21 frame, chroma starts at 64 in rows of 8; chroma rows 1 and 2 start at 72 and
     * 80, and columns 2 to 5 give 74..77 and 82..85 before each pair is swapped.
     */
    @Test
    public void cropsAndTurnsSemiPlanarFrames() throws Exception {
        // the centre 4x4 of the 8x8 NV21 frame; the V,U pairs of chroma rows 1 and 2 become U,V
        assertArrayEquals(concat(CROP_Y, 75, 74, 77, 76, 83, 82, 85, 84), encoded(true, 1, 8, 0));
        // 180 degrees: pixels in reverse order, each U,V pair kept
        assertArrayEquals(concat(CROP_Y_TURNED, 85, 84, 83, 82, 77, 76, 75, 74), encoded(false, 1, 8, 2));
        // A 4x4 frame keeps all of its chroma, bytes 16 to 23, with each pair swapped.
        assertArrayEquals(concat(SAME_Y, 17, 16, 19, 18, 21, 20, 23, 22), encoded(false, 1, 4, 0));
        // an encoder that takes neither NV12 nor I420 gets the NV21 crop, never turned
        assertArrayEquals(concat(CROP_Y, 74, 75, 76, 77, 82, 83, 84, 85), encoded(true, 0, 8, 2));
    }

    @Test
    public void cropsAndTurnsYv12IntoI420() throws Exception {
        // YV12: V plane at 64, U plane at 80, rows of 4; U then V for the encoder
        assertArrayEquals(concat(CROP_Y, 85, 86, 89, 90, 69, 70, 73, 74), encoded(false, 2, 8, 0));
        // Each plane is reversed on its own: U 85,86,89,90 becomes 90,89,86,85.
        assertArrayEquals(concat(CROP_Y_TURNED, 90, 89, 86, 85, 74, 73, 70, 69), encoded(true, 2, 8, 2));
        // In a 4x4 YV12 frame, V is at 16..19 and U at 20..23; I420 puts U first.
        assertArrayEquals(concat(SAME_Y, 20, 21, 22, 23, 16, 17, 18, 19), encoded(true, 2, 4, 0));
    }

    /** As YoutubeRecordActivity.initRecorder starts the engine for a broadcast (mono, 16 bit). */
    private void initEngine(String url) {
        CameraRTMPJni.SetCurrentShall(ctx, (err, exterr, params) -> {
            calls.add(err + "/" + exterr);
            return 0;
        });
        // The same URL is passed as primary and backup; with one channel and a final 1 for 16-bit
        // samples, each audio frame is 2 bytes.
        CameraRTMPJni.ToCpp_InitRTMPMuxing(new SParamRTMP(4, 4, 4, 4, -1, url, url, "flv", 100000, 60, 28, 30, 1, 64000, 44100, 0, 1).GetByteAray());
    }

    @Test
    public void recordersBuiltBeforeTheEngineListensDropTheirPacketsAndGoOn() throws Exception {
        // Port 0 picks a free loopback port, with a backlog of 1.
        try (ServerSocket ingest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            YoutubeOMXRecorder[] both = { recorder(false, 1, 4), recorder(true, 1, 4) }; // nothing listens on 1236 yet
            initEngine("rtmp://localhost:" + ingest.getLocalPort() + "/live2/ab-cd");
            ingest.accept();
            assertEquals("1/0", calls.poll(5, TimeUnit.SECONDS));
            for (YoutubeOMXRecorder r : both) {
                r.Encode(frame(4, 4), 0, 0, false);
                r.Encode(frame(4, 4), 33333, 0, false);
            }
            // All four frames must reach the codec, although both recorders were built before the
            // engine opened its encoder port.
            for (int i = 0; i < 4; i++) assertNotNull(fed.poll(5, TimeUnit.SECONDS));
            for (YoutubeOMXRecorder r : both) r.ReleaseEncoder();
        }
    }

    @Test
    public void encodesThroughTheEngineToTheStreamUrlOnceReady() throws Exception {
        // a broadcast through YoutubeOMXRecorder (before API 21); JobsTest's go-live takes YoutubeOMXRecorder5
        try (ServerSocket ingest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Before init there is no session, so audio is refused with -1.
            assertEquals(-1, CameraRTMPJni.ToCpp_RTMPRecordSamples(new byte[4096], 4096));
            initEngine("rtmp://localhost:" + ingest.getLocalPort() + "/live2/ab-cd");
            YoutubeOMXRecorder r = recorder(false, 1, 4);
            Socket server = ingest.accept();
            server.setSoTimeout(5000);
            assertEquals("1/0", calls.poll(5, TimeUnit.SECONDS));
            // Mono 16-bit gives 2 bytes per sample, so 4096 bytes count as 2048 samples.
            assertEquals(2048, CameraRTMPJni.ToCpp_RTMPRecordSamples(new byte[4096], 4096));
            // 24 bytes is a 4x4 frame (16 + 8), all 7, so its packet ends in 7.
            byte[] second = new byte[24];
            Arrays.fill(second, (byte) 7);
            r.Encode(frame(4, 4), 0, 0, false);
            r.Encode(second, 33333, 0, false);
            // "ab-cd\n" (6 bytes) followed by two 6-byte packets.
            byte[] got = new byte[18];
            new DataInputStream(server.getInputStream()).readFully(got);
            assertArrayEquals(concat("ab-cd\n".getBytes("US-ASCII"), 0, 0, 0, 1, 0x65, 0, 0, 0, 0, 1, 0x65, 7), got);
            r.ReleaseEncoder();
            // End of stream shows that releasing the recorder closed the relayed connection.
            assertEquals(-1, server.getInputStream().read());
        }
    }
}
