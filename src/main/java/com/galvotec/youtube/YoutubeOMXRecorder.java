/*
 * Encodes camera preview frames to H.264 with MediaCodec and streams the encoded bytes over a
 * local TCP socket. The constructor runs initCodec, which reads the camera preview size, picks the
 * encoder input layout from stored preferences (probing encoder capabilities the first time) and
 * configures and starts the encoder; it then opens the socket and optionally builds a watermark.
 * Each Encode call converts or crops the frame into m_output, optionally rotates it and applies
 * the logo, queues it, then drains every ready output buffer to the socket. ReleaseEncoder tears
 * down the native side, encoder and socket, after which Encode returns false.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miravio.tildaLib.Utils.CYUVLogo;
import com.miravio.tildaLib.Utils.Logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class YoutubeOMXRecorder {
    protected static final String TAG = "YoutubeOMXRecorder";
    // ============  params
    protected static final int KSyncInterval = 2;
    protected static final String CODEC = MediaFormat.MIMETYPE_VIDEO_AVC;

	protected Camera m_Camera;
	protected Context m_Context;
	protected int m_Bitrate;

    protected int m_CurrentFPS;
    protected int m_CurrentOutputWidth;
    protected int m_CurrentOutputHeigth;

	protected int m_LogoPictureOffsetX;
	protected int m_LogoPictureOffsetY;
	protected CYUVLogo m_LogoPicture;


    protected MediaCodec mMediaCodec = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;

    // =============================
    protected int m_Current_Width=0;
    protected int m_Current_Height=0;

    protected int  width_in = 0;
    protected int  height_in = 0;

    protected int pictureFormat = 0;
    protected byte[] m_output = null;
    protected byte[] m_output2 = null;

    protected  int frameSize = 0;
    protected  int frameoCropBegin = 0;
    protected  int frameoffsetV = 0;
    /**
     * Input layout mode shared by initCodec and Encode: 0 passes preview bytes through unchanged,
     * 1 selects the NV12 path, 2 selects the YV12 path.
     */
    protected  int m_needConversion = 0;
    protected  int frameoffsetU = 0;

	// ==================  socket part
	protected OutputStream mOtputVideo = null;
	protected Socket m_SenderSocket_Video = null;

	/**
	 * Receives each encoded buffer before it is written; starts at 51200 bytes and is replaced by
	 * a larger array whenever an output buffer exceeds it.
	 */
	protected byte[] m_outData = new byte[51200];
    protected final static String key_UseNV12FormatInOMX_mode = "key_UseNV12FormatInOMX_mode";
	protected final static String key_UseYV12FormatInOMX_mode = "key_UseYV12FormatInOMX_mode";
    protected final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	/**
	 * Always returns false; no title is drawn.
	 */
	public boolean createTitle(int color, String text) {
		return false;
	}

	public static int getOMXConversion(Context context){
		// Maps the stored preferences to the same 0/1/2 codes as m_needConversion, with NV12
		// checked first so it wins if both are enabled.
		return  UseNV12FormatInOMX(context)?1 : (UseYV12FormatInOMX(context) ? 2 : 0);
	}

    public YoutubeOMXRecorder(Camera camera, Context context, int width, int height, int bitrate,  boolean withWatermark) {
		m_Camera = camera;
		m_Context = context;
		m_Bitrate = bitrate;
		// Must run before the watermark setup below, because the logo size and offsets use
		// m_Current_Height, which initCodec may clamp to the preview height.
		initCodec(width, height);
		try {
			InetAddress address = InetAddress.getByName("127.0.0.1");
			InetSocketAddress adrr = new InetSocketAddress(address, 1236);
			m_SenderSocket_Video = new Socket();
			m_SenderSocket_Video.connect(adrr);
			m_SenderSocket_Video.setReceiveBufferSize(30000);
			m_SenderSocket_Video.setSendBufferSize(30000);
			mOtputVideo = m_SenderSocket_Video.getOutputStream();
		} catch (Throwable e) {
			Logger.e(TAG, "CreateSocket error", e);
		}

		if(withWatermark) {
			// 1 - NV12, 2 - YV12
			int pix_format = CYUVLogo.KFormatNV21;
			if (UseNV12FormatInOMX(m_Context)) pix_format = CYUVLogo.KFormatNV12;
			else if (UseYV12FormatInOMX(m_Context)) pix_format = CYUVLogo.KFormatYUV;
			m_LogoPicture = new CYUVLogo(m_Context, m_Current_Height, pix_format);
		}

		// Offset is about 1/30 of the height, rounded down to a multiple of 4: height 720 gives
		// 2880/120 = 24, then 24/4*4 = 24; height 1080 gives 36.
		m_LogoPictureOffsetX = (( m_Current_Height*4/120) /4)*4;
		m_LogoPictureOffsetY = m_LogoPictureOffsetX;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void  initCodec(int cropWidth, int cropHeight){
        // Requires m_Camera and m_Context to be set, since both are read below.
        m_Current_Height = cropHeight;
        m_Current_Width = cropWidth;
        Camera.Parameters cameraParam = m_Camera.getParameters();
        width_in = cameraParam.getPreviewSize().width;
        height_in = cameraParam.getPreviewSize().height;

        m_CurrentFPS= cameraParam.getPreviewFrameRate();

        // The requested size is clamped to the preview size, so the encoder never gets a frame
        // larger than the camera delivers.
        if(cameraParam.getPreviewSize().width < m_Current_Width ) m_Current_Width = cameraParam.getPreviewSize().width;
        if(cameraParam.getPreviewSize().height < m_Current_Height ) m_Current_Height = cameraParam.getPreviewSize().height;
        frameSize=m_Current_Height*m_Current_Width;
        // Index of the top-left luma byte of a centred crop: preview 1280x720 cropped to 640x480
        // gives (640)/2 + 1280*240/2 = 320 + 153600 = 153920.
        frameoCropBegin = (width_in - m_Current_Width)/2 + width_in * (height_in - m_Current_Height)/2;
        // A YUV 4:2:0 frame holds width*height luma bytes plus half as many chroma bytes, e.g.
        // 640*480*3/2 = 460800.
        m_output = new byte[m_Current_Width * m_Current_Height * 3 / 2];
        m_output2 = new byte[m_output.length];
        pictureFormat = cameraParam.getPreviewFormat();

        int colorFormat = -1;
		if(UseNV12FormatInOMX(m_Context)){
            m_needConversion = 1;
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		}
        else if(UseYV12FormatInOMX(m_Context)){
            m_needConversion = 2;
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }
        else   {
            Logger.w(TAG, "Encoder format not Defined!");
			m_needConversion = 0;
            final int KCount = MediaCodecList.getCodecCount();
            boolean codecFound = false;
            // Loops stop at the first encoder that lists the AVC type; if none is found
            // colorFormat stays -1 and is passed to configure as is.
            for (int i = 0; i < KCount && !codecFound && colorFormat == -1; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) { // skip decoders
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && !codecFound && colorFormat == -1; j++) {
                    String type = types[j];
                    if (type.equals(CODEC)) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(CODEC);
                        int index = 0;
                        // On two specific device models the fourth listed color format is used
                        // instead of the first.
                        if(Build.MODEL.equalsIgnoreCase("GT-I9500") || Build.MODEL.equalsIgnoreCase("GT-I9505")) index =3;
                        colorFormat = capabilities.colorFormats[index];
                        break;
                    }
                }
            }

        }

        // An encoder already held in mMediaCodec is reused rather than created again.
        if(mMediaCodec==null) {
            try {
                mMediaCodec = MediaCodec.createEncoderByType(CODEC);
            }
            catch (Throwable t) {
                Logger.e2(TAG, "Error createEncoderByType " + t.toString());
            }
        }

        //params for the codec
        m_CurrentOutputWidth = m_Current_Width;
        m_CurrentOutputHeigth = m_Current_Height;
        MediaFormat  mediaFormat = MediaFormat.createVideoFormat(CODEC , m_CurrentOutputWidth, m_CurrentOutputHeigth);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, m_Bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, m_CurrentFPS);
        // The capture rate key is only set on API 21 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)   mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, m_CurrentFPS);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, SParamRTMP.GOP_INTERVAL);

        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Logger.d(TAG, "Encoder "+mMediaCodec.getName()+" config: format "+colorFormat+" bitrate " + m_Bitrate+" fps "+m_CurrentFPS+
				" size "+ m_CurrentOutputWidth+"x"+ m_CurrentOutputHeigth);

        // Offset of the centred crop inside the chroma plane: with 1280x720 cropped to 640x480,
        // mode 1 gives 1280*240/4 + 640/2 = 77120 and mode 2 gives 1280*240/8 + 640/4 = 38560.
        int chromaCropOffset = m_needConversion==2
                ? width_in*(height_in -m_Current_Height)/8 + (width_in-m_Current_Width)/4
                : width_in*(height_in -m_Current_Height)/4 + (width_in-m_Current_Width)/2;
		// The chroma offset is shifted past the full preview luma plane, e.g. 77120 + 921600 =
		// 998720; frameoffsetU then adds a quarter plane, 230400, giving 1229120.
		frameoffsetV = chromaCropOffset + height_in*width_in;

        frameoffsetU = frameoffsetV + width_in*height_in/4  ;

        mMediaCodec.start();
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean Encode(byte[] xdata, long pts, int rotate, boolean showLogo) {

        if(mMediaCodec != null) {
			// Cropping is used when the preview is larger than the output in either dimension;
			// otherwise the whole frame is converted at output size.
			if(width_in > m_Current_Width || height_in > m_Current_Height)
                CameraRTMPJni.ToCpp_CropFrame(xdata, m_output, m_Current_Width, m_Current_Height, m_needConversion,
                        frameoCropBegin, frameoffsetV, frameoffsetU, frameSize, width_in );
            else {
                if(m_needConversion==1) CameraRTMPJni.ToCpp_TransformNv21toNv12(xdata, m_output, m_Current_Width, m_Current_Height);
                else if(m_needConversion==2) CameraRTMPJni.ToCpp_TransformYV12YToUV420(xdata, m_output, m_Current_Width, m_Current_Height, frameoffsetV, frameoffsetU, frameSize);
                else System.arraycopy(xdata,0,m_output,0, xdata.length );
            }

			// Rotation only happens in modes 1 and 2; in mode 0 the rotate argument is ignored.
			if(rotate != 0) {
                // The two arrays are swapped so the rotated frame becomes m_output and the old
                // array is reused as scratch next time, with no allocation per frame.
                byte[] tmpSwap = m_output;
				if (m_needConversion==1){
					CameraRTMPJni.ToCpp_Rotate(m_output, m_output2, m_Current_Width, m_Current_Height, rotate);
                    m_output = m_output2;
                    m_output2 = tmpSwap;
                }
				else if (m_needConversion==2){
					CameraRTMPJni.ToCpp_RotateYUV(m_output, m_output2, m_Current_Width, m_Current_Height, rotate);
                    m_output = m_output2;
                    m_output2 = tmpSwap;
                }
			}

			// The logo is applied after rotation, so it lands on the final frame in encoder
			// layout.
			if(m_LogoPicture != null) m_LogoPicture.ApplyLogo(m_output,m_Current_Width, m_Current_Height, m_LogoPictureOffsetX, m_LogoPictureOffsetY);


            try {
                inputBuffers = mMediaCodec.getInputBuffers();
                // A zero timeout makes this non-blocking; when no input buffer is free the frame
                // is dropped and false is returned.
                final int inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
                if (inputBufferIndex >= 0) {
                    final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    // The whole m_output array is copied; an input buffer too small for it makes
                    // put throw, which the catch below turns into a dropped frame.
                    inputBuffer.put(m_output);
					mMediaCodec.queueInputBuffer(inputBufferIndex, 0, m_output.length, pts, 0);
                } else {
                    Logger.w(TAG, "Frame LOST!");
                    return false; // something wrong
                }
            }
            catch (Throwable t) {
                Logger.e(TAG, "Frame LOST! for: ", t);
                return false;
            }

            // Drains every output buffer that is ready without waiting; each is copied out, sent
            // and released before the next one is dequeued.
            outputBuffers = mMediaCodec.getOutputBuffers();
            Thread.yield();
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                final ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
                if(m_outData.length < bufferInfo.size) {
                    Logger.i(TAG, "realloc buffer "+m_outData.length+"-->"+bufferInfo.size);
                    m_outData = new byte[bufferInfo.size];
                }
                outBuffer.position(bufferInfo.offset);
                outBuffer.get(  m_outData,  0, bufferInfo.size);
                outBuffer.clear();


                try{
					// presentation time in frames
					long newPTS = Math.round(bufferInfo.presentationTimeUs/1000000.0*m_CurrentFPS);
					// The bytes are sent only when the engine's socket is open and the native side
					// accepts the timestamp.
					if(mOtputVideo != null && CameraRTMPJni.ToCpp_SetPtsRTMP(newPTS) != -1) {
						mOtputVideo.write(m_outData, 0, bufferInfo.size);
						mOtputVideo.flush();
					}
                }
                catch(SocketException se){
                    Logger.e(TAG, "Write Video to socket", se);
                    // On a broken pipe the current buffer is released and the method returns at
                    // once, leaving any later output buffers in the codec for the next call; other
                    // socket errors fall through and draining continues.
                    if(se.getMessage() != null && se.getMessage().contains("sendto failed: EPIPE (Broken pipe)")) {
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        return true;
                    }
                }
                catch (IOException e) {
                    Logger.w(TAG,"Write data to segm Error: "+ e.getMessage());
                }

                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
            // The loop ends on a negative status; "try again later" returns false even if buffers
            // were already sent in this call, and the other statuses return true.
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                return false;
            } else if ( outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                outputBuffers = mMediaCodec.getOutputBuffers();
                Logger.d(TAG, "Media BUFFERS Changed ");
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                Logger.i(TAG, "Media Format Changed "+newFormat);
				// The two codec-specific-data entries are logged under these labels as Base64
				// text.
				Logger.i(TAG, " PPS: " + getParameterSetAsString(mMediaCodec, "csd-0"));
				Logger.i(TAG, " SPS: " + getParameterSetAsString(mMediaCodec, "csd-1"));
            }
            return true;
        }
        else{
            Logger.e2(TAG, "mMediaCodec == null");
			return false;
        }
    }

	/**
	 * Reads the named byte buffer from the encoder's current output format, drops its first 4
	 * bytes and returns the rest as single-line Base64.
	 */
	protected String getParameterSetAsString(MediaCodec encoder, String set) {
		MediaFormat mMediaFormat = encoder.getOutputFormat();
		ByteBuffer ps = mMediaFormat.getByteBuffer(set);
		// skip the 4-byte start code
		byte[] mPS = new byte[ps.capacity()-4];
		ps.position(4);
		ps.get(mPS, 0, mPS.length);
        return Base64.encodeToString(mPS, 0, mPS.length, Base64.NO_WRAP);
	}


	/**
	 * The native side is stopped first, then the encoder; errors are swallowed and the finally
	 * blocks always null the fields, so a later Encode takes the null branch and returns false.
	 */
	public void ReleaseEncoder() {
		Logger.d(TAG, "releasing encoder objects");
		CameraRTMPJni.ToCpp_RTMPStopRecordOMX();
		try{
			if(mMediaCodec != null) {
				mMediaCodec.stop();
				mMediaCodec.release();
			}
		} catch (Throwable ignored) {}
		finally {
			mMediaCodec = null;
		}

		try{ if(mOtputVideo != null) mOtputVideo.close();} catch (Throwable ignored) {} finally {  mOtputVideo = null;}
		// The return inside the catch still runs the finally, so the socket field is cleared
		// either way.
		try{ if(m_SenderSocket_Video!=null) m_SenderSocket_Video.close(); } catch (Throwable ignored) {return;} finally {
            m_SenderSocket_Video =null;
        }
	}



	/**
	 * Stores 1 for true and 2 for false; 0 is kept for "not decided", which makes
	 * UseNV12FormatInOMX probe the encoders again.
	 */
	public static void SetUseNV12FormatInOMX(Context context, boolean newVal){
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prf.edit();
		ed.putInt(key_UseNV12FormatInOMX_mode, newVal ? 1 : 2);
		ed.apply();
	}

	public static boolean UseNV12FormatInOMX(Context context){
		// Below API 16 this always answers false, which leads initCodec to mode 0.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return false;

		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
		int mode = prf.getInt(key_UseNV12FormatInOMX_mode, 0);
		if(mode==0) {
			// The capability probe runs only while the stored mode is 0; its answer is saved so
			// later calls just read the preference.
			mode = doCheckOmxEncoderInputFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) ? 1 : 2;
			SharedPreferences.Editor ed = prf.edit();
			ed.putInt(key_UseNV12FormatInOMX_mode, mode);
			ed.apply();
		}
		return (mode == 1);
	}

	/**
	 * Same 1/2 encoding as the NV12 setter, under the YV12 key.
	 */
	public static void SetUseYV12FormatInOMX(Context context, boolean newVal){
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prf.edit();
		ed.putInt(key_UseYV12FormatInOMX_mode, newVal ? 1 : 2);
		ed.apply();
	}

	public static boolean UseYV12FormatInOMX(Context context){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return false;

		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
		int mode = prf.getInt(key_UseYV12FormatInOMX_mode, 0);
		if(mode==0) {
			// Same lazy probe and cache as for NV12, here checking for the planar 4:2:0 format.
			mode = doCheckOmxEncoderInputFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) ? 1 : 2;
			SharedPreferences.Editor ed = prf.edit();
			ed.putInt(key_UseYV12FormatInOMX_mode, mode);
			ed.apply();
		}
		return (mode == 1);
	}


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected static boolean doCheckOmxEncoderInputFormat(int format) {
		boolean codecFound = false;
        try {
            final int KCount = MediaCodecList.getCodecCount();

            for (int i = 0; i < KCount && !codecFound; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) { // skip decoders
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && !codecFound; j++) {
                    String type = types[j];
                    if (type.equals(CODEC)) {
                        try {
                            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(CODEC);
                            final int KCapLen = capabilities.colorFormats.length;
                            for(int i1=0; i1 < KCapLen && !codecFound;++i1) {
                                if (capabilities.colorFormats[i1] == format) {
                                    codecFound = true;
                                    break;
                                }
                            }
                        }
                        catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
        catch (Throwable ignored) {

        }
		return codecFound;
    }
}
