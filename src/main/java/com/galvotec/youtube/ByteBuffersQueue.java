package com.galvotec.youtube;

import java.util.ArrayDeque;

/**
 * Pool of camera frame buffers, taken on the camera thread and given back from the video thread
 * or the UI thread. The video queue bounds how many are out (frameRate frames plus the one being
 * copied); buffers still queued when recording stops are never given back and are simply
 * collected.
 */
public class ByteBuffersQueue {
    private static final ArrayDeque<byte[]> gFree = new ArrayDeque<byte[]>();

    /**
     * Returns a buffer of exactly size bytes. Free buffers of another size (an older preview
     * size) are let go.
     */
    public static synchronized byte[] takeBuffer(int size) {
        byte[] b = gFree.poll();
        while (b != null && b.length != size)
            b = gFree.poll();
        return b != null ? b : new byte[size];
    }

    public static synchronized void putBuffer(byte[] b) {
        gFree.push(b);
    }
}
