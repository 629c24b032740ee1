/*
 * Builds a logo once as an ARGB bitmap, then converts it to a 4:2:0 YUV buffer (NV21, NV12 or
 * planar) plus a per-sample alpha buffer laid out the same way. The bitmap is either a rendered
 * caption, an icon with the app-name caption, or an asset file. Each constructor calls initData
 * inside a try block, and any failure leaves data null. isValid reports that null, and copyLogo
 * and ApplyLogo then do nothing. ApplyLogo hands both buffers and the precomputed plane offsets to
 * native code for blending.
 */
package com.miravio.tildaLib.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.miravio.tildaLib.Utils.Logger.Logger;
import com.brinotia.utils.RobotoTextView;
import com.galvotec.youtube.CameraRTMPJni;
import com.galvotec.youtube.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CYUVLogo {
    private static final String TAG = "CYUVLogo";
    /**
     * Layout codes for pix_format: NV21 interleaves V then U after the Y plane, NV12 interleaves U
     * then V, and KFormatYUV stores a full U plane followed by a full V plane.
     */
    public static final int KFormatNV21 = 0;
    public static final int KFormatNV12 = 1;
    public static final int KFormatYUV = 2;

    private int mWidth;
    private int mHeight;
    /**
     * Source alpha for every byte of data, at the same index, so each Y and each chroma sample
     * carries its own alpha.
     */
    private byte[] mAlpha;

    /**
     * Start of the chroma data (width*height) and, for the planar layout, of the V plane
     * (width*height*5/4); w2_in is the chroma row width, and all three go to the native blend.
     */
    private int ptrUV_in0;
    private int ptrV_in0;
    private int w2_in;
    /**
     * Converted YUV logo; null means construction failed.
     */
    private byte data[];
    private int mPixFormat;

    /**
     * Scales to cover newSizeW x newSizeH and crops the centre: the larger scale factor makes one
     * side fit exactly while the other overflows and is cropped to newSize/scale, centred.
     * Example: 200x100 into 50x50 gives scale 0.5, a 100x100 crop from x=50, and a 50x50 result. A
     * null bitmap, or a crop that rounds to zero, returns the input unchanged.
     */
    public static Bitmap fitBitmapJava(Bitmap bmp, int newSizeW, int newSizeH) {
        if (bmp == null) {
            bmp = null;
        } else {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            float scaleWidth = (float) newSizeW / width;
            float scaleHeight = (float) newSizeH / height;
            float scale = Math.max(scaleWidth, scaleHeight);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            int ww = (int) Math.ceil(newSizeW / scale);
            // On the side whose factor was chosen, the whole source length is kept, so float
            // rounding in ceil cannot run past the bitmap edge.
            if (scaleWidth == scale)
                ww = width;
            int hh = (int) Math.ceil(newSizeH / scale);
            if (scaleHeight == scale)
                hh = height;
            int sx = (width - ww) / 2;
            int sy = (height - hh) / 2;

            if ((ww != 0) && (hh != 0)) {
                bmp = Bitmap.createBitmap(bmp, sx, sy, ww, hh, matrix, true);
            }
        }
        return bmp;
    }

    /**
     * Renders text on a videoW x videoH bitmap filled with bgColor. The text size is half the
     * height, and the baseline sits at hh/2 plus half the measured text height to centre the
     * glyphs vertically. The text starts at x = hh+5, leaving a left margin as wide as the bitmap
     * is tall.
     */
    public CYUVLogo(Context context, int videoW, int videoH, int pix_format, int bgColor, String text) {
        try {
            mPixFormat = pix_format;

            int ww = videoW;
            int hh = videoH;

            Paint mPaint = new TextPaint();
            Typeface tf = RobotoTextView.getRoboto(context,"Roboto-Bold");
            Typeface boldTypeface = Typeface.create(tf, Typeface.BOLD);
            mPaint.setTypeface(boldTypeface);
            mPaint.setColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(hh/2);
            Rect bounds = new Rect();
            mPaint.getTextBounds(text, 0, text.length(), bounds);

            Bitmap bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(bgColor);
            canvas.drawRect(0, 0, ww, hh, p);

            // The black copy is drawn first, one pixel right and down, and the white copy goes on
            // top of it to form a drop shadow.
            mPaint.setColor(Color.BLACK);
            canvas.drawText(text, 0, text.length(), hh + 5 + 1 , hh/2 + 1 +(bounds.bottom - bounds.top)/2, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(text, 0, text.length(), hh + 5, hh/2 +(bounds.bottom - bounds.top)/2, mPaint);

            initData(bitmap, pix_format);
        } catch (Throwable t) {
            Logger.e2(TAG, "Error: " + t.getMessage());
            data = null;
        }
    }

    /**
     * Builds a small badge with the app icon at the left and the app-name caption to its right,
     * sized from the video height.
     */
    public CYUVLogo(Context context, int videoH, int pix_format) {
        try {
            mPixFormat = pix_format;

            // The badge width is a sixth of the video height, at least 80, and its height is a
            // third of that rounded down to a multiple of 4. Example: videoH 720 gives 120 and 40;
            // videoH 360 gives 60, raised to 80, then a height of 26 rounded down to 24.
            int ww = videoH/6;
            if (ww < 80) {
                ww=80;
            }
            int hh = ww / 3 /4 * 4;

            Paint mPaint = new TextPaint();
            Typeface tf = RobotoTextView.getRoboto(context,"Roboto-Bold");
            Typeface boldTypeface = Typeface.create(tf, Typeface.BOLD);
            mPaint.setTypeface(boldTypeface);
            mPaint.setColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(hh/2);
            Rect bounds = new Rect();
            String text = context.getString(R.string.youtube_app_name);
            mPaint.getTextBounds(text, 0, text.length(), bounds);

            // The final width is the text width plus an hh-wide icon area plus 20 px of padding.
            ww = bounds.width() + hh + 10 + 10;

            // round the width up to a multiple of 4
            ww = ww / 4 * 4;
            // Example: 137 floors to 136, then one step raises it to 140; with the height also a
            // multiple of 4, the quarter-size chroma planes divide exactly.
            while (ww < (bounds.width() + hh + 10 + 10)) {
                ww += 4;
            }

            Bitmap bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The transparent fill gives the badge background zero alpha in mAlpha.
            p.setColor(Color.TRANSPARENT);
            canvas.drawRect(0, 0, ww, hh, p);

            // The icon is cover-scaled and centre-cropped to an hh x hh square, then drawn at the
            // origin; the caption starts 5 px past it.
            Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.youtube_icon);
            src = fitBitmapJava(src, hh, hh);
            canvas.drawBitmap(src,0,0,null);

            mPaint.setColor(Color.BLACK);
            canvas.drawText(text, 0, text.length(), hh + 5 + 1 , hh/2 + 1 +(bounds.bottom - bounds.top)/2, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(text, 0, text.length(), hh + 5, hh/2 +(bounds.bottom - bounds.top)/2, mPaint);

            initData(bitmap, pix_format);
        } catch (Throwable t) {
            Logger.e2(TAG, "Error: " + t.getMessage());
            data = null;
        }
    }

    /**
     * Loads the logo from an asset, which is first copied into the app's files directory and then
     * decoded from that path as ARGB_8888. If the copy fails the path is empty, decoding yields
     * null, and initData's null access is caught, leaving the logo invalid.
     */
    public CYUVLogo(Context context, String file, int pix_format) {
        try {
            mPixFormat = pix_format;

            String filename = copyFileFromAssets(context, file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filename, options);

            initData(bitmap, pix_format);
        } catch (Throwable t) {
            Logger.e2(TAG, "Error: " + t.getMessage());
            data = null;
        }
    }

    /**
     * Records the size, converts the bitmap and precomputes plane offsets; getNV21 recycles the
     * bitmap, so it must not be used afterwards. Example for 140x40: 5600 Y bytes, chroma at 5600,
     * the V plane at 7000, and 8400 bytes in both data and mAlpha.
     */
    private void initData(Bitmap bitmap, int pix_format) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();

        mAlpha = new byte[mWidth * mHeight * 3 / 2];
        data = getNV21(mWidth, mHeight, bitmap, mAlpha, pix_format);

        ptrUV_in0 = mWidth*mHeight;
        ptrV_in0 = ptrUV_in0 + ((mWidth*mHeight)>>2);
        w2_in = mWidth >> 1;
    }

    public boolean isValid() {
        return data != null;
    }

    /**
     * Copies the whole YUV logo to the start of buff, which must be at least as long as data or
     * arraycopy throws; does nothing if either array is null.
     */
    public void copyLogo(byte[] buff) {
        if ((data != null) && (buff != null)) {
            System.arraycopy(data,0,buff,0,data.length);
        }
    }

    /**
     * Blends the logo through native code into a dst frame of dst_w x dst_h at offset dx, dy,
     * passing the format and the offsets from initData.
     */
    public void ApplyLogo(byte[] dst, int dst_w, int dst_h, int dx, int dy) {
        if ((data != null) && (dst != null)) {
            CameraRTMPJni.ToCpp_ApplyLogo(dst, data, mAlpha, dst_w, dst_h, dx, dy, mWidth, mHeight, mPixFormat, ptrUV_in0, ptrV_in0, w2_in);
        }
    }

    /**
     * Reads every pixel as packed ARGB, encodes them into a new width*height*3/2 buffer while
     * filling alpha, then recycles the bitmap.
     */
    private static byte [] getNV21(int inputWidth, int inputHeight, Bitmap scaled, byte []alpha,int pix_format) {

        int [] argb = new int[inputWidth * inputHeight];

        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        byte [] yuv = new byte[inputWidth*inputHeight*3/2];
        encodeYUV420SP(yuv, argb, alpha, inputWidth, inputHeight,pix_format);

        scaled.recycle();

        return yuv;
    }

    /**
     * Converts packed ARGB pixels to 4:2:0 YUV in the requested layout and writes each sample's
     * source alpha at the same index in alpha; both arrays must hold width*height*3/2 bytes.
     */
    public static void encodeYUV420SP(byte[] yuv420sp, int[] argb, byte[] alpha,
                                      int width, int height, int pix_format) {
        final int frameSize = width * height;

        int yIndex = 0;
        // uvIndex starts right after the Y plane; vIndex is used only by the planar layout and
        // starts a quarter frame later.
        int uvIndex = frameSize;
        int vIndex = uvIndex + (frameSize>>2);

        int a, R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                // The arithmetic shift sign-extends, so alpha 255 yields -1, and its byte cast is
                // still 0xFF; the stored byte is right for every alpha.
                a = (argb[index] & 0xff000000) >> 24;
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                // Example: white (255,255,255) gives Y 235 with U and V both 128, and black gives
                // Y 16; each value is clamped to 0..255 when it is stored.
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.

                alpha[yIndex] = (byte)a;
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma comes from one pixel, on even rows at an even running index, not from an
                // average of the 2x2 block. An unknown pix_format writes no chroma, so those bytes
                // stay zero from allocation.
                if (((j%2)==0)&&((index%2)==0)) {
                    if (pix_format== KFormatNV21) {
                        alpha[uvIndex]= (byte)a;
                        yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V)); //V
                        alpha[uvIndex]= (byte)a;
                        yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U)); //U
                    } else if (pix_format== KFormatNV12) {
                        alpha[uvIndex]=(byte)a;
                        yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U)); //U
                        alpha[uvIndex]=(byte)a;
                        yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V)); //V
                    } else if (pix_format== KFormatYUV) {
                        alpha[uvIndex]=(byte)a;
                        yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U)); //U size = (width*height)/4
                        alpha[vIndex]=(byte)a ;
                        yuv420sp[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V)); //V size = (width*height)/4
                    }
                }

                index ++;
            }
        }
    }

    /**
     * Copies an asset into the files directory under the same name, truncating any existing file,
     * and returns its absolute path, or an empty string on any failure. The asset is read with a
     * single read into a buffer sized by available().
     */
    private static String copyFileFromAssets(Context context,  String filename) {
        String path = "";
        Log.i(TAG, " copyFileFromAssets:"+ filename );
        AssetManager assetManager = context.getAssets();
        try (InputStream in = assetManager.open(filename)) {
            File out = new File(context.getFilesDir(), filename);
            path = out.getAbsolutePath();
            int size = in.available();

            byte[] buffer = new byte[size];
            in.read(buffer);

            Log.i(TAG, " create file "+ filename);
            out.createNewFile();
            try (FileOutputStream fout = new FileOutputStream(out)) {
                fout.write(buffer);
            }
        } catch (Throwable t) {
            Log.e(TAG, "CopyFileFromAssets Failed", t);
            path = "";
        }
        return path;
    }
}
