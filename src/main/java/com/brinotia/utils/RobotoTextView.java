/*
 * Text view that applies a font from the app's assets, named by a custom XML attribute, and
 * records the maxLines value declared in XML. Loaded typefaces are cached in a static table shared
 * by all instances.
 */
package com.brinotia.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.galvotec.youtube.R;

import java.util.Hashtable;

public class RobotoTextView extends TextView
{
	/**
	 * Shared cache from font name to typeface. A failed load is not stored, so it is retried on
	 * the next request.
	 */
	static Hashtable<String, Typeface> fontHash = new Hashtable<String, Typeface>();
	/**
	 * maxLines from XML, defaulting to 1 when absent. It stays 0 for views built without
	 * attributes or shown in the layout editor.
	 */
	private int mXMLMaxLines = 0;

	public RobotoTextView(final Context context)
	{
		super(context);
	}

	public RobotoTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		setFont(context, attrs);
	}

	public RobotoTextView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setFont(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RobotoTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setFont(context, attrs);
	}

	/**
	 * Returns the cached typeface or loads fonts/<name>.ttf from the assets; any failure is logged
	 * and yields null.
	 */
	public static Typeface getRoboto(final Context context, final String mFontName)
	{
		Typeface typeFace = null;
		if (fontHash.containsKey(mFontName))
		{
			typeFace = fontHash.get(mFontName);
		}
		else
		{
			try
			{
				typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + mFontName + ".ttf");
				fontHash.put(mFontName, typeFace);
			}
			catch (final Throwable e)
			{
				Log.e("getRoboto", "EXCEPTION " + e.toString());
				typeFace = null;
			}
		}
		return typeFace;
	}

	public int getXMLMaxLines()
	{
		return mXMLMaxLines;
	}

	private void setFont(final Context context, final AttributeSet attrs)
	{
		// Skipped in the layout editor, so the preview uses the default font.
		if (isInEditMode())
		{
			return;
		}
		final TypedArray MaxLinesAttribute = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
		try
		{
			mXMLMaxLines = MaxLinesAttribute.getInt(0, 1);
		}
		finally
		{
			MaxLinesAttribute.recycle();
		}
		final TypedArray RobotoAttributes = context
				.obtainStyledAttributes(attrs, R.styleable.RobotoTextView, 0 /* defStyleAttr */, 0 /* defStyleRes */);
		String fontName;
		try
		{
			fontName = RobotoAttributes.getString(0);
		}
		finally
		{
			RobotoAttributes.recycle();
		}
		// With no font attribute, the typeface set by the parent constructor is kept.
		if (!TextUtils.isEmpty(fontName))
		{
			final Typeface typeFace = getRoboto(context, fontName);
			setTypeface(typeFace);
		}
	}
}
