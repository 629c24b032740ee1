/*
 * Holds the settings for one stream (input and output frame size, pixel format, two file names, a
 * format name, video and audio encoding values) and packs them into one flat little-endian byte
 * buffer. The constructor only copies its arguments. GetByteAray sizes the buffer and then writes
 * the fields in a fixed order through the two static helpers, each of which returns the next free
 * index so the calls can be chained.
 */
package com.galvotec.youtube;

import java.io.UnsupportedEncodingException;

public class SParamRTMP {
    public static int GOP_INTERVAL = 2;
    int s_widht_in;
    int s_heigth_in;
    int s_widht_out;
    int s_heigth_out;
    int s_pixelFormat;
    String s_filename;
    String s_filename2;
    String s_format_name;
    int s_videoBitrate;
    int s_gopSize;
    int s_codecId;
    int s_frameRate;
    int s_audioChannels;
    int s_audioBitrate;
    int s_sampleRate;
    int s_audioCodec;
    int s_sampleFormat;

    public SParamRTMP(int widht_in, int heigth_in, int widht_out, int heigth_out, int pixelFormat, String filename, String filename2, String format_name, int videoBitrate, int gopSize, int codecId, int frameRate, int audioChannels, int audioBitrate, int sampleRate, int audioCodec, int sampleFormat) {
        s_widht_in = widht_in;
        s_heigth_in = heigth_in;
        s_widht_out = widht_out;
        s_heigth_out = heigth_out;
        s_pixelFormat = pixelFormat;
        s_filename = filename;
        s_filename2 = filename2;
        s_format_name = format_name;
        s_videoBitrate = videoBitrate;
        s_gopSize = gopSize;
        s_codecId = codecId;
        s_frameRate = frameRate;
        s_audioChannels = audioChannels;
        s_audioBitrate = audioBitrate;
        s_sampleRate = sampleRate;
        s_audioCodec = audioCodec;
        s_sampleFormat = sampleFormat;
    }

    // Writes the string as ASCII followed by a terminating zero byte
    public static int stringToBuf(String string, byte[] data, int ind) {
        try {
            byte b[] = string.getBytes("US-ASCII");
            System.arraycopy(b, 0, data, ind, b.length);
            ind += b.length;
            data[ind++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ind;
    }

    // Writes the int in little-endian byte order
    public static int IntToBuf(int number, byte[] data, int ind) {
        data[ind + 3] = (byte) ((number >> 24) & 0xFF);
        data[ind + 2] = (byte) ((number >> 16) & 0xFF);
        data[ind + 1] = (byte) ((number >> 8) & 0xFF);
        data[ind + 0] = (byte) ((number) & 0xFF);

        return ind + 4;
    }

    public byte[] GetByteAray() {
        // Fourteen ints at 4 bytes each (56 bytes), plus one byte per string character and one
        // terminator per string. With strings "a", "bc" and "flv" that is 56 + 6 + 3 = 65 bytes. A
        // null string throws NullPointerException here.
        int lenght = 5 * 4 + 9 * 4 + s_filename2.length() + s_filename.length() + s_format_name.length() + 3;
        byte[] data = new byte[lenght];

        int ind = 0;
        // The order of these calls is the buffer layout a reader depends on: five ints, three
        // zero-terminated strings, then nine ints. Reordering them changes the format.
        ind = IntToBuf(s_widht_in, data, ind);
        ind = IntToBuf(s_heigth_in, data, ind);
        ind = IntToBuf(s_widht_out, data, ind);
        ind = IntToBuf(s_heigth_out, data, ind);
        ind = IntToBuf(s_pixelFormat, data, ind);
        ind = stringToBuf(s_filename, data, ind);
        ind = stringToBuf(s_filename2, data, ind);
        ind = stringToBuf(s_format_name, data, ind);
        ind = IntToBuf(s_videoBitrate, data, ind);
        ind = IntToBuf(s_gopSize, data, ind);
        ind = IntToBuf(s_codecId, data, ind);
        ind = IntToBuf(s_frameRate, data, ind);
        ind = IntToBuf(s_audioChannels, data, ind);
        ind = IntToBuf(s_audioBitrate, data, ind);
        ind = IntToBuf(s_sampleRate, data, ind);
        ind = IntToBuf(s_audioCodec, data, ind);
        // This last write fills the buffer exactly, so its returned index is not needed.
        IntToBuf(s_sampleFormat, data, ind);
        return data;
    }
}
