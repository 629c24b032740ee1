/*
 * Makes a two-state drawable from a bitmap: the normal state shows the bitmap unchanged, and the
 * pressed state shows it shifted one pixel down and right, recolored flat dark grey with the
 * original alpha kept. changeDrawable applies this to an image view that shows a bitmap. For a
 * text view it uses the same grey as the pressed text color.
 */
package com.brinotia.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class WhiteButtonDrawable extends StateListDrawable
{
	private static final String TAG = WhiteButtonDrawable.class.getSimpleName();
	public static final int gPressedColor = 0xFF444444;

	public WhiteButtonDrawable(Context context, Bitmap bitmap) {
		Resources resources = context.getResources();
        
        Bitmap idleBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas idleCanvas = new Canvas(idleBitmap);
		idleCanvas.drawColor(Color.TRANSPARENT);
		idleCanvas.drawBitmap(bitmap, 0, 0, null);

		Bitmap pressedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas pressedCanvas = new Canvas(pressedBitmap);
		pressedCanvas.drawColor(Color.TRANSPARENT);
		// pressed image is shifted by one pixel
		pressedCanvas.drawBitmap(bitmap, 1, 1, null);

		Drawable pressedDrawable = new BitmapDrawable(resources, pressedBitmap);

		int color = gPressedColor;

		int redMask   = 0x00440000;
		int greenMask = 0x00004400;
		// Integer division turns each channel term into 68, since 0x440000 / 65535, 0x4400 / 255
		// and 0x44 / 1 all give 68. Every pixel therefore becomes RGB 68,68,68, the components of
		// gPressedColor, while the last row passes alpha through.
		int blueMask  = ( color & 0x000000FF);
		float[] colorMatrix =
			{
					0, 0, 0, 0, redMask     / 65535,
					0, 0, 0, 0, greenMask   / 255,
					0, 0, 0, 0, blueMask    / 1,
					0, 0, 0, 1, 0
			};
		ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

		pressedDrawable.setColorFilter(colorFilter);

		// States are matched in the order added, so the pressed entry must come before the
		// wildcard, which matches every state.
		addState(new int[] { android.R.attr.state_pressed }, pressedDrawable );
		addState(StateSet.WILD_CARD, new BitmapDrawable(resources, idleBitmap));
	}

	/**
	 * The resource must be a BitmapDrawable; any other drawable type fails the cast.
	 */
	public WhiteButtonDrawable(Context context, int imageID)
	{
		this(context,
			 ((BitmapDrawable) context.getResources().getDrawable(imageID)).getBitmap());
	}

	/**
	 * An image view holding a bitmap gets the pressed drawable and the method returns; any
	 * exception there is ignored. A text view instead gets gPressedColor as its pressed text color
	 * and keeps its current color otherwise.
	 */
	public static void changeDrawable(View v) {
		if((v instanceof ImageView)){
			try {
				Drawable d = ((ImageView)v).getDrawable();
                if(d instanceof BitmapDrawable){
					WhiteButtonDrawable pressedDrawable = new
						WhiteButtonDrawable(v.getContext(), ((BitmapDrawable)d).getBitmap());

					((ImageView)v).setImageDrawable(pressedDrawable);
                    return;
		        }
	       } catch (Throwable t) {
	       }
		}
		if((v instanceof TextView)){
			TextView t = (TextView)v;
			int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed}, // pressed
				StateSet.WILD_CARD, // default
			};
			int[] colors = new int[] {
				gPressedColor, // pressed
				t.getCurrentTextColor(), // default
			};
			ColorStateList myList = new ColorStateList(states, colors);

			t.setTextColor(myList);
		}
	}
}
