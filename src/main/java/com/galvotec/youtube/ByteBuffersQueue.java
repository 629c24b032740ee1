package com.galvotec.youtube;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pool of camera frame buffers, taken on the camera thread and given back from the video thread
 * or the UI thread. At most MAX_IN_USE buffers are out at a time (the video queue holds frameRate
 * frames, plus the one being copied); past that takeBuffer returns null and the frame is dropped.
 * A buffer that is never given back stops counting once it is garbage collected.
 */
public class ByteBuffersQueue {
    private static final int MAX_IN_USE = 32;
    private static final ArrayDeque<byte[]> gFree = new ArrayDeque<byte[]>();
    private static final Set<byte[]> gInUse = Collections.newSetFromMap(new WeakHashMap<byte[], Boolean>());

    /**
     * Returns a buffer of exactly size bytes; free buffers of another size (an older preview size)
     * are dropped.
     */
    public static synchronized byte[] takeBuffer(int size) {
        byte[] b = gFree.poll();
        while (b != null && b.length != size)
            b = gFree.poll();
        if (b == null) {
            if (gInUse.size() >= MAX_IN_USE)
                return null;
            b = new byte[size];
        }
        gInUse.add(b);
        return b;
    }

    public static synchronized void putBuffer(byte[] b) {
        if (gInUse.remove(b))
            gFree.push(b);
    }
}
