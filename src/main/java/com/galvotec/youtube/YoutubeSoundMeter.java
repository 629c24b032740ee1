/*
 * Shows a sound level as a stack of translucent horizontal bars filled from the bottom of the
 * view: green low down, then yellow and red near the top. Callers measure a sample buffer with the
 * static amplitude helpers, which hand the samples to native code. They pass the result to
 * setProgress, which maps it to a fill fraction and requests the redraw that onDraw renders.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;

/**
 * Custom view
 * - draws a vertical bar meter in three colors (green, yellow, red) for the sound volume
 * - the level is set with setProgress
 */
public class YoutubeSoundMeter extends View
   {
	   private static final String TAG = YoutubeSoundMeter.class.getSimpleName();
	   /**
	    * Amplitude that fills the whole height. setProgress logs any value above it.
	    */
	   private static final int VOLUME_THRESHOLD = 8000;

	   private Paint greenPaint;
	   private Paint yellowPaint;
	   private Paint redPaint;
	   private int barSize, barSpace;
	   /**
	    * Stores 1 minus the level fraction, so 1 means silent and 0 means full scale.
	    */
	   private float progress = 0;

	   public YoutubeSoundMeter(Context context)
	   {
		   super(context);
		   setupPaint();
	   }

	   public YoutubeSoundMeter(Context context, AttributeSet attrs)
	   {
		   super(context, attrs);
		   setupPaint();
	   }

	   public YoutubeSoundMeter(Context context, AttributeSet attrs, int defStyleAttr)
	   {
		   super(context, attrs, defStyleAttr);
		   setupPaint();
	   }

	   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	   public YoutubeSoundMeter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	   {
		   super(context, attrs, defStyleAttr, defStyleRes);
		   setupPaint();
	   }

	   private void setupPaint()
	   {
		   greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		   greenPaint.setStyle(Paint.Style.FILL);
		   greenPaint.setColor(Color.argb(0x3f, 0, 0xff, 0));

		   yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		   yellowPaint.setStyle(Paint.Style.FILL);
		   yellowPaint.setColor(Color.argb(0x3f, 0xff, 0xff, 0));

		   redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		   redPaint.setStyle(Paint.Style.FILL);
		   redPaint.setColor(Color.argb(0x3f, 0xff, 0, 0));

		   // Each bar is 5 dp tall with a 1 dp gap, so the bars repeat every 6 dp.
		   barSize = SystemUtils.pxFromDp(getContext(), 5);
		   barSpace = SystemUtils.pxFromDp(getContext(), 1);
	   }

	   @Override
	   protected void onDraw(Canvas canvas)
	   {
		   super.onDraw(canvas);

		   final int width = canvas.getWidth();
		   final int height = canvas.getHeight();

		   // Colors are chosen by each bar's bottom edge y, measured from the top. For a 300 px
		   // view, yellowLimit is 100 and redLimit is 40: bars ending above y=40 are red, 40 to 99
		   // yellow, and the rest green.
		   final int yellowLimit = height / 3;
		   final int redLimit = (height - yellowLimit) / 5;

		   int drawH = (int) (progress * height);
		   // Bars are drawn from the bottom edge upward and stop once y reaches drawH. At level
		   // 4000 in a 300 px view, progress is 0.5 and drawH is 150, so the bars fill the lower
		   // 150 px.
		   for(int y = height; y > 0; y -= barSize + barSpace)
		   {
			   if(y <= drawH) break;
			   Paint currentPaint = greenPaint;
			   if(y < yellowLimit)
				   if(y < redLimit) currentPaint = redPaint;
				   else currentPaint = yellowPaint;
			   canvas.drawRect(0, y - barSize, width, y, currentPaint);
		   }
	   }

	   /**
		* Returns the amplitude of a buffer of short samples.
		*
		* @param nReadByte the number of valid entries in sData.
		*/
	   public static int getAmplitudeShort(int nReadByte, short[] sData)
	   {
		   // A null buffer yields 0 without calling native code. The same holds in
		   // getAmplitudeByte.
		   if(sData == null)
		   {
			   return 0;
		   }
		   return CameraRTMPJni.ToCpp_GetAmplitudeShort(sData, nReadByte);
	   }

	   /**
		* Returns the amplitude of a buffer of byte samples.
		*
		* @param nReadByte the number of valid entries in bData.
		*/
	   public static int getAmplitudeByte(int nReadByte, byte[] bData)
	   {
		   if(bData == null)
		   {
			   return 0;
		   }
		   return CameraRTMPJni.ToCpp_GetAmplitudeByte(bData, nReadByte);
	   }

	   public void setProgress(int newVal)
	   {
		   if(newVal > VOLUME_THRESHOLD)
		   {
			   Logger.i(TAG, "setAmplitude "+newVal);
		   }
		   // For a level of 2000, progress = 1 - 2000/8000 = 0.75. postInvalidate can be called
		   // off the UI thread, and a redraw is requested only when the value changes.
		   float newProgress = 1 - ((float)newVal) / VOLUME_THRESHOLD;
		   if(progress != newProgress)
		   {
			   progress = newProgress;
			   postInvalidate();
		   }
	   }
   }
