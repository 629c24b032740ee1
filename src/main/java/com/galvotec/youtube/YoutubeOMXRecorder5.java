/*
 * Encodes camera preview frames to H.264 with the platform MediaCodec and writes the encoded
 * packets to the video stream held by the base class. initCodec must run first. It reads the
 * preview size and rate, clamps the output size to the preview, picks a color format and
 * conversion mode, then configures and starts the encoder after precomputing crop and chroma
 * offsets. Each Encode call then converts or crops the frame, may rotate it and add the logo,
 * queues it without waiting, and drains the ready output buffers to the stream.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.miravio.tildaLib.Utils.Logger.Logger;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class YoutubeOMXRecorder5 extends YoutubeOMXRecorder
	{
		protected static final String TAG = "YoutubeOMXRecorder5"; //$NON-NLS-1$
		
		public YoutubeOMXRecorder5(Camera currentCamera, Context activity, int width, int height, int bitrate, boolean addLogo)
			{
				super(currentCamera, activity, width, height, bitrate, addLogo);
			}
		
		/**
		 * Walks the platform codec list in order and returns the first encoder that lists
		 * video/avc (case-insensitively) and whose name contains name. A null name accepts the
		 * first such encoder. When nothing matches, def is returned, so with a null def the caller
		 * must handle null.
		 */
		private MediaCodecInfo chooseVideoEncoder(String name, MediaCodecInfo def)
			{
				// first find the preferred codec
				MediaCodecInfo mci;
				int nbCodecs = MediaCodecList.getCodecCount();
				for(int i = 0; i < nbCodecs; i++)
					{
						mci = MediaCodecList.getCodecInfoAt(i);
						if(mci.isEncoder())
							{
								String[] types = mci.getSupportedTypes();
								for(int j = 0; j < types.length; j++)
									{
										if(types[j].equalsIgnoreCase("video/avc"))
											{
												if(name == null || mci.getName().contains(name))
													{
														return mci;
													}
											}
									}
							}
					}
				return def;
			}
		
		/**
		 * The first entry with the given profile supplies both profile and level. Returns true on a
		 * match even if setInteger throws, and false when there are no capabilities or no match.
		 */
		private boolean setProfile(MediaCodecInfo mci, int profile, MediaFormat f)
			{
				MediaCodecInfo.CodecCapabilities cc = mci.getCapabilitiesForType("video/avc");
				if(cc != null)
					{
						for(int i = 0; i < cc.profileLevels.length; i++)
							{
								MediaCodecInfo.CodecProfileLevel pl = cc.profileLevels[i];
								if(profile == pl.profile)
									{
										try
											{
												f.setInteger(MediaFormat.KEY_PROFILE, pl.profile);
												f.setInteger(MediaFormat.KEY_LEVEL, pl.level);
											}
										catch(Throwable t)
											{
												Logger.w(TAG, "Set profile " + t.toString());
											}
										return true;
									}
							}
					}
				return false;
			}
		
		/**
		 * Create the Picture for currentFPS frame/sec and Init the Encoder
		 */
		@Override
		protected void initCodec(int outputWidth, int outputHeight)
			{
				// These are the requested output sizes. They are clamped to the preview size just
				// below, before anything else uses them.
				m_Current_Height = outputHeight;
				m_Current_Width = outputWidth;
				
				Camera.Parameters currentCameraParameters = m_Camera.getParameters();
				
				width_in = currentCameraParameters.getPreviewSize().width;
				height_in = currentCameraParameters.getPreviewSize().height;
				m_CurrentFPS = currentCameraParameters.getPreviewFrameRate();
				
				// output can't be larger than the preview
				if(currentCameraParameters.getPreviewSize().width < m_Current_Width)
					{
						m_Current_Width = currentCameraParameters.getPreviewSize().width;
					}
				if(currentCameraParameters.getPreviewSize().height < m_Current_Height)
					{
						m_Current_Height = currentCameraParameters.getPreviewSize().height;
					}
				
				// Luma byte count of one output frame, passed to the native YV12 conversion and to
				// the crop.
				frameSize = m_Current_Height * m_Current_Width;
				// Start of a centred crop window in the luma plane: half the spare columns plus
				// half the spare rows times the preview width. For a 1280x720 preview and 640x360
				// output this is 320 + 1280*360/2 = 230720, which is row 180, column 320.
				frameoCropBegin = ((width_in - m_Current_Width) / 2) + ((width_in * (height_in - m_Current_Height)) / 2);
				
				// create a buffer for writing frames
				m_output = new byte[(m_Current_Width * m_Current_Height * 3) / 2];
				// Same size as m_output so Encode can rotate into it and swap the two arrays. YUV
				// 4:2:0 takes width*height*3/2 bytes, so 640x360 gives 345600.
				m_output2 = new byte[m_output.length];
				
				pictureFormat = currentCameraParameters.getPreviewFormat();
				
				int encoderColorFormat;
				// The layout chosen here also sets m_needConversion, which Encode and the offset
				// math below branch on: 1 for semi-planar, 2 for planar, and 0 when frames go
				// through unchanged.
				if(UseNV12FormatInOMX(m_Context))
					{
						encoderColorFormat = android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
						m_needConversion = 1; // NV21 to NV12
					}
				else
					{
						if(UseYV12FormatInOMX(m_Context))
							{
								encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
								m_needConversion = 2; // YV12 to UV420
							}
						else
							{
								Logger.w(TAG, "Encoder format not Defined!");
								encoderColorFormat = -1;
								m_needConversion = 0;
								// find default format for AVC encoder
								int numCodecs = MediaCodecList.getCodecCount();
								// With neither preference set, the first AVC encoder's advertised
								// color list decides. Both loop conditions stop as soon as a
								// format is found.
								for(int i = 0; i < numCodecs && encoderColorFormat == -1; i++)
									{
										MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
										if(codecInfo.isEncoder())
											{
												String[] types = codecInfo.getSupportedTypes();
												for(int j = 0; j < types.length && encoderColorFormat == -1; j++)
													{
														if(types[j].equals("video/avc"))
															{
																MediaCodecInfo.CodecCapabilities capa = codecInfo.getCapabilitiesForType("video/avc");
																int formatIdx = 0;
																// these models use a different entry of the color format list
																if(Build.MODEL.equalsIgnoreCase("GT-I9500") || Build.MODEL.equalsIgnoreCase("GT-I9505"))
																	formatIdx = 3;
																encoderColorFormat = capa.colorFormats[formatIdx];
																break;
															}
													}
											}
									}
							}
					}
				
				// The encoder is created once and reused if initCodec runs again. If creation
				// throws, the field stays null.
				if(mMediaCodec == null)
					{
						try
							{
								mMediaCodec = MediaCodec.createEncoderByType("video/avc");
							}
						catch(Throwable t)
							{
								Logger.e2(TAG, "Error createEncoderByType " + t.toString());
							}
					}
				
				m_CurrentOutputWidth = m_Current_Width;
				m_CurrentOutputHeigth = m_Current_Height;
				// The encoder size is the clamped output size, so the m_output.length bytes that
				// Encode queues match it.
				MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", m_CurrentOutputWidth, m_CurrentOutputHeigth);
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, m_Bitrate);
				mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, m_CurrentFPS);
				mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, m_CurrentFPS);
				mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, SParamRTMP.GOP_INTERVAL);
				
				// The do/while(false) lets the break skip profile setup when the created encoder
				// is not found in the codec list. Otherwise Extended is tried, then High, then
				// Main. If none is supported, no profile key is set.
				do
					{
						MediaCodecInfo mci = chooseVideoEncoder(mMediaCodec.getName(), null);
						if(mci == null)
							break;
						
						if(!setProfile(mci, MediaCodecInfo.CodecProfileLevel.AVCProfileExtended, mediaFormat))
							{
								if(!setProfile(mci, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, mediaFormat))
									{
										setProfile(mci, MediaCodecInfo.CodecProfileLevel.AVCProfileMain, mediaFormat);
									}
							}
							
					} while(false);
				// The encoder is configured here but started only at the end of the method, after
				// the offsets Encode relies on are set.
				mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				
				Logger.d(TAG, "Encoder " + mMediaCodec.getName() + " config: format " + encoderColorFormat + " bitrate "+m_Bitrate+" fps "+m_CurrentFPS + " size "+ m_CurrentOutputWidth+"x"+m_CurrentOutputHeigth);

				
				int ySize = width_in * height_in;
				// Chroma crop offsets inside the preview frame, placed after its ySize luma bytes.
				// Planar input (mode 2) divides by 8 and 4, the other modes by 4 and 2. For
				// 1280x720 to 640x360 in mode 2, V = 57600 + 160 + 921600 = 979360 and U = 979360
				// + 230400 = 1209760. In modes 0 and 1, V = 115200 + 320 + 921600 = 1037120.
				frameoffsetV = (width_in * (height_in - m_Current_Height) / (m_needConversion == 2 ? 8 : 4))
				      + (m_needConversion == 2 ? (width_in - m_Current_Width) / 4 : (width_in - m_Current_Width) / 2);
				frameoffsetV += ySize;
				frameoffsetU = frameoffsetV + width_in * height_in / 4;
				
				mMediaCodec.start();
				
			}
		
		/**
		 * Real Encoding - Using MediaCodec Class
		 * 
		 * @param xdata Picture From Camera
		 * @param pts Current Time of Picture
		 * @param rotate rotation to apply to the picture, 0 for none
		 */
		@Override
		@SuppressWarnings("deprecation")
		public boolean Encode(byte[] xdata, long pts, final int rotate, boolean showLogo)
			{
				// Transform Data
				if(mMediaCodec != null)
					{
						// A preview no larger than the output in both dimensions is converted
						// whole. Otherwise the native crop uses the offsets from initCodec and is
						// also given width_in.
						if(width_in <= m_Current_Width && height_in <= m_Current_Height)
							// 原始大小小于目标大小
							{
								if(m_needConversion == 1)
									{
										CameraRTMPJni.ToCpp_TransformNv21toNv12(xdata, m_output, m_Current_Width, m_Current_Height);
									}
								else if(m_needConversion == 2)
									{
										CameraRTMPJni.ToCpp_TransformYV12YToUV420(xdata, m_output, m_Current_Width, m_Current_Height, frameoffsetV, frameoffsetU,
										      frameSize);
									}
								else
									{
										// Mode 0 copies the raw preview bytes unchanged, so xdata
										// must fit in m_output.
										System.arraycopy(xdata, 0, m_output, 0, xdata.length);
									}
								
							}
						else
							{
								// 原始大小大于目标大小, use method crop
								CameraRTMPJni.ToCpp_CropFrame(xdata, m_output, m_Current_Width, m_Current_Height, m_needConversion, frameoCropBegin,
								      frameoffsetV, frameoffsetU, frameSize, width_in);
								
							}
						
						// rotate the picture if needed
						if(rotate != 0)
							{
								// Only modes 1 and 2 rotate. After rotating into m_output2, the
								// arrays swap so m_output holds the rotated frame without a new
								// allocation. In mode 0 the rotate value has no effect.
								byte[] tmpSwap = m_output;
								
								if(m_needConversion == 1)
									{
										CameraRTMPJni.ToCpp_Rotate(m_output, m_output2, m_Current_Width, m_Current_Height, rotate);
										m_output = m_output2;
										m_output2 = tmpSwap;
									}
								else if(m_needConversion == 2)
									{
										CameraRTMPJni.ToCpp_RotateYUV(m_output, m_output2, m_Current_Width, m_Current_Height, rotate);
										m_output = m_output2;
										m_output2 = tmpSwap;
									}
							}
						
						// The logo is drawn into the frame in place after rotation, using the
						// output width and height.
						if(m_LogoPicture != null)
							{
								m_LogoPicture.ApplyLogo(m_output, m_Current_Width, m_Current_Height, m_LogoPictureOffsetX, m_LogoPictureOffsetY);
								
							}
						
						try
							{
								// A timeout of 0 means no wait. When the codec has no free input
								// buffer, the frame is dropped and false is returned.
								int inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
								if(inputBufferIndex >= 0)
									{
										ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);
										inputBuffer.clear();
										inputBuffer.put(m_output);
										mMediaCodec.queueInputBuffer(inputBufferIndex, 0, m_output.length, pts, 0);
									}
								else
									{
										Logger.w(TAG, "Frame LOST!");
										return false;
									}
							}
						catch(Throwable t)
							{
								Logger.e(TAG, "Frame LOST! for: ", t);
								return false;
							}
						
						int outputBufferIndex;
						Thread.yield();
						// Output is polled with no wait. The loop re-polls after each release, so
						// it drains every packet already available.
						outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
						do
							{
								if(outputBufferIndex >= 0)
									{
										ByteBuffer outBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
										// m_outData grows to the largest packet seen and is never
										// shrunk.
										if(m_outData.length < bufferInfo.size)
											{
												Logger.i(TAG, "realloc buffer " + m_outData.length + "-->" + bufferInfo.size);
												m_outData = new byte[bufferInfo.size];
											}
										outBuffer.get(m_outData, 0, bufferInfo.size);
										try
											{
												// The packet is written only when the engine's
												// socket is open and ToCpp_SetPtsRTMP(-1) returns
												// something other than -1. Otherwise it is
												// dropped, but the buffer is still released.
												if(mOtputVideo != null && CameraRTMPJni.ToCpp_SetPtsRTMP(-1) != -1)
													{
														mOtputVideo.write(m_outData, 0, bufferInfo.size);
														mOtputVideo.flush();
													}
											}
										catch(SocketException se)
											{
												Logger.e(TAG, "Write Video to socket", se);
												// A broken pipe returns true at once, after the
												// buffer goes back to the codec. Other socket and
												// I/O errors are logged and draining continues.
												if(se.getMessage() != null && se.getMessage().contains("sendto failed: EPIPE (Broken pipe)"))
													{
														mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
														return true;
													}
											}
										catch(IOException e)
											{
												Logger.w(TAG, "Write data to segm Error: " + e.getMessage());
											}
										
										// Every output buffer is released whether or not it was
										// written, so the codec gets it back for reuse.
										mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
										outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
									}
								else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
									{
										MediaFormat newFormat = mMediaCodec.getOutputFormat();
										Logger.i(TAG, "Media Format Changed " + newFormat);
										Logger.i(TAG, " PPS: " + getParameterSetAsString(mMediaCodec, "csd-0"));
										Logger.i(TAG, " SPS: " + getParameterSetAsString(mMediaCodec, "csd-1"));
										
									}
								else if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
									{
										// No packet is ready yet, so false is returned even though
										// this frame was queued. Any other negative status ends
										// the loop with true.
										return false;
									}
							} while(outputBufferIndex >= 0);
						return true;
					}
				Logger.e2(TAG, "mMediaCodec == null");
				return false;
			}
	}
