package com.galvotec.youtube;

import android.content.Context;
import android.os.Environment;

import com.miravio.tildaLib.Utils.Logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native camera/RTMP engine (a C/C++ library behind JNI), which can't be had
 * here. The frame work is done for real in Java: crop, NV21 to NV12, YV12 to I420, 180 degree
 * rotation, logo blending and audio amplitude.
 *
 * The muxer is a plain relay, not RTMP: ToCpp_InitRTMPMuxing listens on 127.0.0.1:1236 for the
 * encoder's H.264 (Annex-B) bytes and, on its own thread, connects to the primary URL
 * rtmp://host[:port]/app/name (port 1935 when none is given; the backup URL is not used). Its
 * tiny protocol: one line with the stream name (the URL's last path segment) and "\n", then
 * the encoder's bytes as they come, until the connection is closed. Once connected it calls
 * OnJniCallback(1, 0, null); a failed connect calls OnJniCallback(-1, -5, null), a failed relay
 * OnJniCallback(-1, -32, null). Audio samples are only counted: it encodes no AAC, writes no FLV
 * and speaks no RTMP. The debug log goes to youtube_jni.log in the log folder.
 */
public class CameraRTMPJni {
    private static final String TAG = "CameraRTMPJni";
    private static final int ENCODER_PORT = 1236;
    private static final int RTMP_PORT = 1935;

    public static String SDCARD_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String TEMP_ROOT_DIRRECTORY = "YoutubeLive";

    public interface JniCallback {
        int OnJniCallback(int err, int exterr, byte[] params);
    }

    private static volatile JniCallback sCallback;
    private static volatile boolean sDebug;
    private static volatile Session sSession;
    private static final AtomicInteger sDropped = new AtomicInteger();

    public static boolean SetCurrentShall(Context context, JniCallback callback) {
        sCallback = callback;
        new File(SDCARD_LOCATION + "/" + TEMP_ROOT_DIRRECTORY).mkdirs();
        return true;
    }

    public static void ToCpp_SetDebugEnable(int enable) {
        sDebug = enable != 0;
    }

    /**
     * The layout of SParamRTMP.GetByteAray: little-endian ints w_in, h_in, w_out, h_out, pixFmt,
     * NUL-terminated url, url2, format, then ints videoBitrate, gop, codecId, fps, channels,
     * audioBitrate, sampleRate, audioCodec, sampleFormat (1 = 16 bit).
     */
    public static synchronized void ToCpp_InitRTMPMuxing(byte[] params) {
        ToCpp_RTMPStopRecordOMX();
        ByteBuffer b = ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN);
        int wIn = b.getInt(), hIn = b.getInt(), wOut = b.getInt(), hOut = b.getInt(), pixFmt = b.getInt();
        String url = readString(b), backupUrl = readString(b), format = readString(b);
        int bitrate = b.getInt(), gop = b.getInt(), codecId = b.getInt(), fps = b.getInt(), channels = b.getInt();
        int audioBitrate = b.getInt(), sampleRate = b.getInt(), audioCodec = b.getInt(), sampleFormat = b.getInt();
        // The URLs end in the stream key, so they are not logged.
        log("init " + wIn + "x" + hIn + " -> " + wOut + "x" + hOut + " pix " + pixFmt + ", " + format + ", codec " + codecId + " "
                + bitrate + " bps @" + fps + " gop " + gop + ", audio codec " + audioCodec + " " + audioBitrate + " bps "
                + sampleRate + " Hz x" + channels + " format " + sampleFormat);
        int bytesPerFrame = (sampleFormat == 1 ? 2 : 1) * channels;
        sDropped.set(0);
        Session s = new Session(url, bytesPerFrame);
        sSession = s;
        try {
            s.listener = new ServerSocket();
            s.listener.setReuseAddress(true);
            s.listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ENCODER_PORT));
        } catch (Throwable t) {
            s.fail("listen on " + ENCODER_PORT, t, -5);
            return;
        }
        Thread t = new Thread(s, TAG);
        t.setDaemon(true);
        t.start();
    }

    /** Returns -1 until the engine is connected, then the number of samples in the buffer. */
    public static int ToCpp_RTMPRecordSamples(byte[] pcm, int len) {
        Session s = sSession;
        if (s == null || !s.connected) return -1;
        s.samples.addAndGet(len / s.bytesPerFrame);
        return len / s.bytesPerFrame;
    }

    /** The PTS is not used (OMX5 passes -1). Returns -1 when the packet must not be sent. */
    public static int ToCpp_SetPtsRTMP(long pts) {
        Session s = sSession;
        if (s == null || !s.connected) {
            sDropped.incrementAndGet();
            return -1;
        }
        return s.packets.getAndIncrement();
    }

    public static int ToCpp_RTMPGetDroppedFrames() {
        return sDropped.get();
    }

    public static synchronized void ToCpp_RTMPStopRecordOMX() {
        Session s = sSession;
        sSession = null;
        if (s != null) {
            log("stop: " + s.packets + " video packets, " + s.samples + " audio samples, " + sDropped + " dropped");
            s.close();
        }
    }

    private static String readString(ByteBuffer b) {
        int start = b.position();
        while (b.get() != 0) ;
        return new String(b.array(), start, b.position() - start - 1, StandardCharsets.US_ASCII);
    }

    private static void log(String msg) {
        Logger.i(TAG, msg);
        if (!sDebug) return;
        try (FileWriter f = new FileWriter(SDCARD_LOCATION + "/" + TEMP_ROOT_DIRRECTORY + "/youtube_jni.log", true)) {
            f.write(System.currentTimeMillis() + " " + msg + "\n");
        } catch (Throwable ignored) {
        }
    }

    /** One broadcast: the encoder's listener and connection, the ingest connection, the relay. */
    private static class Session implements Runnable {
        final String url;
        final int bytesPerFrame;
        final AtomicInteger packets = new AtomicInteger();
        final AtomicLong samples = new AtomicLong();
        volatile boolean connected;
        volatile boolean closed;
        ServerSocket listener;
        volatile Socket encoder;
        volatile Socket ingest;

        Session(String url, int bytesPerFrame) {
            this.url = url;
            this.bytesPerFrame = bytesPerFrame;
        }

        @Override
        public void run() {
            try {
                String rest = url.substring(url.indexOf("://") + 3);
                String authority = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
                int colon = authority.lastIndexOf(':');
                String host = colon < 0 ? authority : authority.substring(0, colon);
                int port = colon < 0 ? RTMP_PORT : Integer.parseInt(authority.substring(colon + 1));
                ingest = new Socket();
                ingest.connect(new InetSocketAddress(host, port), 10000);
                ingest.getOutputStream().write((url.substring(url.lastIndexOf('/') + 1) + "\n").getBytes(StandardCharsets.US_ASCII));
                log("connected to " + host + ":" + port);
            } catch (Throwable t) {
                fail("connect", t, -5);
                return;
            }
            connected = true;
            if (!closed) notifyEngine(1, 0);
            try {
                encoder = listener.accept();
                InputStream in = encoder.getInputStream();
                OutputStream out = ingest.getOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                log("encoder closed");
            } catch (Throwable t) {
                fail("relay", t, -32);
            }
            close();
        }

        /** Reports a failure, unless the session was stopped (which makes its sockets fail). */
        void fail(String what, Throwable t, int code) {
            if (closed) return;
            log(what + " failed: " + t);
            close();
            notifyEngine(-1, code);
        }

        void notifyEngine(int err, int exterr) {
            JniCallback cb = sCallback;
            if (cb != null) cb.OnJniCallback(err, exterr, null);
        }

        void close() {
            connected = false;
            closed = true;
            for (java.io.Closeable c : new java.io.Closeable[] { listener, encoder, ingest }) {
                try {
                    if (c != null) c.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void ToCpp_CropFrame(byte[] src, byte[] dst, int outW, int outH, int mode, int yStart, int vStart, int uStart, int outYSize, int srcW) {
        for (int r = 0; r < outH; r++) System.arraycopy(src, yStart + r * srcW, dst, r * outW, outW);
        for (int r = 0; r < outH / 2; r++) {
            if (mode == 2) {
                System.arraycopy(src, uStart + r * (srcW / 2), dst, outYSize + r * (outW / 2), outW / 2);
                System.arraycopy(src, vStart + r * (srcW / 2), dst, outYSize * 5 / 4 + r * (outW / 2), outW / 2);
            } else if (mode == 1) swapPairs(src, vStart + r * srcW, dst, outYSize + r * outW, outW);
            else System.arraycopy(src, vStart + r * srcW, dst, outYSize + r * outW, outW);
        }
    }

    public static void ToCpp_TransformNv21toNv12(byte[] src, byte[] dst, int w, int h) {
        System.arraycopy(src, 0, dst, 0, w * h);
        swapPairs(src, w * h, dst, w * h, w * h / 2);
    }

    public static void ToCpp_TransformYV12YToUV420(byte[] src, byte[] dst, int w, int h, int vStart, int uStart, int ySize) {
        System.arraycopy(src, 0, dst, 0, ySize);
        System.arraycopy(src, uStart, dst, ySize, ySize / 4);
        System.arraycopy(src, vStart, dst, ySize * 5 / 4, ySize / 4);
    }

    /** NV12 (Y, then U,V pairs). */
    public static void ToCpp_Rotate(byte[] src, byte[] dst, int w, int h, int rotate) {
        rotate(src, dst, w * h, rotate, false);
    }

    /** I420 (Y, U and V planes). */
    public static void ToCpp_RotateYUV(byte[] src, byte[] dst, int w, int h, int rotate) {
        rotate(src, dst, w * h, rotate, true);
    }

    public static void ToCpp_ApplyLogo(byte[] dst, byte[] logo, byte[] alpha, int dstW, int dstH, int dx, int dy, int logoW, int logoH, int pixFmt, int logoUVStart, int logoVStart, int logoHalfW) {
        int dstUV = dstW * dstH;
        for (int r = 0; r < logoH; r++) {
            blend(dst, (dy + r) * dstW + dx, logo, alpha, r * logoW, logoW);
            if (r % 2 == 1) continue;
            int cr = r / 2;
            if (pixFmt == 2) {
                blend(dst, dstUV + (dy / 2 + cr) * (dstW / 2) + dx / 2, logo, alpha, logoUVStart + cr * logoHalfW, logoHalfW);
                blend(dst, dstUV * 5 / 4 + (dy / 2 + cr) * (dstW / 2) + dx / 2, logo, alpha, logoVStart + cr * logoHalfW, logoHalfW);
            } else blend(dst, dstUV + (dy / 2 + cr) * dstW + dx, logo, alpha, logoUVStart + cr * logoW, logoW);
        }
    }

    /** Peak of the first count 16-bit samples. */
    public static int ToCpp_GetAmplitudeShort(short[] samples, int count) {
        int peak = 0;
        for (int i = 0; i < count; i++) peak = Math.max(peak, Math.abs(samples[i]));
        return peak;
    }

    /** Peak of the first count 8-bit samples (unsigned, silence at 128), on the 16-bit scale. */
    public static int ToCpp_GetAmplitudeByte(byte[] samples, int count) {
        int peak = 0;
        for (int i = 0; i < count; i++) peak = Math.max(peak, Math.abs((samples[i] & 0xFF) - 128) << 8);
        return peak;
    }

    /** Only rotate 2 (180 degrees, size kept) turns the picture; any other value copies it. */
    private static void rotate(byte[] src, byte[] dst, int ySize, int rotate, boolean planar) {
        if (rotate != 2) {
            System.arraycopy(src, 0, dst, 0, ySize * 3 / 2);
            return;
        }
        reverse(src, dst, 0, ySize, 1);
        if (planar) {
            reverse(src, dst, ySize, ySize / 4, 1);
            reverse(src, dst, ySize * 5 / 4, ySize / 4, 1);
        } else reverse(src, dst, ySize, ySize / 2, 2);
    }

    private static void swapPairs(byte[] src, int from, byte[] dst, int to, int len) {
        for (int i = 0; i < len; i += 2) {
            dst[to + i] = src[from + i + 1];
            dst[to + i + 1] = src[from + i];
        }
    }

    /** Copies len bytes at from, in units of size bytes (1, or 2 for a chroma pair), in reverse unit order. */
    private static void reverse(byte[] src, byte[] dst, int from, int len, int size) {
        for (int i = 0; i < len; i += size)
            for (int k = 0; k < size; k++) dst[from + len - size - i + k] = src[from + i + k];
    }

    private static void blend(byte[] dst, int to, byte[] logo, byte[] alpha, int from, int len) {
        for (int i = 0; i < len; i++) {
            int a = alpha[from + i] & 0xFF;
            dst[to + i] = (byte) (((logo[from + i] & 0xFF) * a + (dst[to + i] & 0xFF) * (255 - a)) / 255);
        }
    }
}
