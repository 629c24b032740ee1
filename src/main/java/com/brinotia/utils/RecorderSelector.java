/*
 * Builds a horizontally scrolling strip of square, tappable items and attaches it to a parent
 * layout at the top or bottom with a margin. Items are inflated from a layout, sized so five fit
 * across the shorter screen side, and separated by untagged spacer views. Each item's tag carries
 * the data handed to the listener on tap. Taps, scrolls and explicit calls restart a delayed alpha
 * fade; when the fade finishes, it makes the strip invisible and notifies the listener. The
 * strip's height is captured after layout and reported through the same listener.
 */
package com.brinotia.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miravio.tildaLib.Utils.SystemUtils;
import com.galvotec.youtube.R;

import java.util.List;

public class RecorderSelector
{
	private static final int ITEMS_ON_SCREEN = 5;

	/**
	 * Vertical variant: as with the horizontal one, any scroll movement restarts the fade with the
	 * last delay passed to startHiding, so the strip stays up while the user scrolls.
	 */
	public class AutoHideScrollView extends ScrollView
	{
		public AutoHideScrollView(final Context context)
		{
			super(context);
		}

		@Override
		protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
		{
			super.onScrollChanged(l, t, oldl, oldt);

			startHiding(mHideDelay);
		}
	}

	public class AutoHideHorizontalScrollView extends HorizontalScrollView
	{
		public AutoHideHorizontalScrollView(final Context context)
		{
			super(context);
		}

		@Override
		protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
		{
			super.onScrollChanged(l, t, oldl, oldt);

			startHiding(mHideDelay);
		}
	}

	/**
	 * Callbacks for the tapped item's tag, the end of a completed fade, and the strip's height
	 * after a layout pass.
	 */
	public interface OnClickListener
	{
		public void onClickSelector(Object tag);

		public void selectorHidden();

		public void gotHeight(int height);
	}

	private LinearLayout mContainer = null;
	private FrameLayout mScroller = null;

	private int mItemsCount = 0;
	private OnClickListener mListener = null;
	/**
	 * Height in pixels of the strip from its latest recorded layout. It stays -1 until the first
	 * layout pass after construction.
	 */
	public int mScrollerH = -1;

	/**
	 * Marks the tapped item as the current choice by disabling every item whose tag equals the
	 * tapped one and enabling the others; spacers have no tag and are skipped. The fade restarts
	 * and the tag is reported only when a listener is set.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(final View v)
		{
			final Object vTag = v.getTag();
			final int count = mContainer.getChildCount();
			for (int index = 0; index < count; index++)
			{
				final View child = mContainer.getChildAt(index);
				final Object childTag = child.getTag();
				if (childTag != null)
				{
					if (childTag.equals(vTag))
						child.setEnabled(false);
					else
						child.setEnabled(true);
				}
			}
			if (mListener != null)
			{
				startHiding(mHideDelay);
				mListener.onClickSelector(vTag);
			}
		}
	};
	/**
	 * Delay in milliseconds before the fade begins. Scroll callbacks reuse it, and it starts at 0.
	 */
	private int mHideDelay = 0;
	private ObjectAnimator mHideAnimator = null;
	/**
	 * One listener instance serves every run of the fade. Android reports a cancelled run through
	 * onAnimationCancel followed by onAnimationEnd, so the flag lets that end pass without hiding
	 * and then resets itself for the next run.
	 */
	private Animator.AnimatorListener mHideAnimatorListener = new Animator.AnimatorListener()
	{
		boolean	mCanceled = false;

		@Override
		public void onAnimationStart(final Animator animation)
		{
		}

		@Override
		public void onAnimationRepeat(final Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(final Animator animation)
		{
			if (mCanceled)
				mCanceled = false;
			else
			{
				// A fade that ran to completion hides the strip and then restores full alpha, so
				// making the strip visible again shows it opaque.
				mScroller.setVisibility(View.INVISIBLE);
				mScroller.setAlpha(1);
				if (mListener != null)
					mListener.selectorHidden();
			}
		}

		@Override
		public void onAnimationCancel(final Animator animation)
		{
			mCanceled = true;
		}
	};

	/**
	 * The strip spans the owner's width and starts GONE. The offset becomes the top margin when
	 * fromTop is true and the bottom margin otherwise.
	 */
	public RecorderSelector(final ViewGroup owner, final int offset, final boolean fromTop)
	{
		final Context context = owner.getContext();

		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (fromTop)
		{
			lp.gravity = Gravity.TOP;
			lp.topMargin = offset;
		}
		else
		{
			lp.gravity = Gravity.BOTTOM;
			lp.bottomMargin = offset;
		}

		mScroller = new AutoHideHorizontalScrollView(context);
		mScroller.setVerticalScrollBarEnabled(false);
		mScroller.setHorizontalScrollBarEnabled(false);
		mScroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mScroller.setVisibility(View.GONE);
		mScroller.setBackgroundColor(context.getResources().getColor(R.color.transparent_black));
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The container wraps its content, so it can grow wider than the screen and be scrolled.
		mScroller.addView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		owner.addView(mScroller, lp);
		// Requests the height once the first layout happens.
		getScrollerH();
	}

	public void setSelectorListener(final OnClickListener listener)
	{
		mListener = listener;
	}

	/**
	 * Moves the strip by replacing the gravity and the margin on the chosen side, then requests
	 * the height again because the layout will change.
	 */
	public void setLayout(final int offset, final boolean fromTop)
	{
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mScroller.getLayoutParams();
		if (lp == null)
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (fromTop)
		{
			lp.gravity = Gravity.TOP;
			lp.topMargin = offset;
		}
		else
		{
			lp.gravity = Gravity.BOTTOM;
			lp.bottomMargin = offset;
		}
		mScroller.setLayoutParams(lp);
		getScrollerH();
	}

	/**
	 * Registers a one-shot layout listener. On the next global layout it removes itself (using the
	 * older method name before API 16), stores the height in mScrollerH and passes it to the
	 * listener if one is set. Each call adds a separate listener.
	 */
	private void getScrollerH()
	{
		final ViewTreeObserver viewTreeObserver = mScroller.getViewTreeObserver();
		if (viewTreeObserver.isAlive())
		{
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						mScroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					else
						mScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					mScrollerH = mScroller.getHeight();
					if (mListener != null)
						mListener.gotHeight(mScrollerH);
				}
			});
		}
	}

	/**
	 * Returns true when a container is known. Otherwise it adopts the scroller's first child as
	 * the container, and returns false only if the scroller has no children.
	 */
	public boolean findContainer()
	{
		boolean found = true;
		if (mContainer == null)
		{
			final int count = mScroller.getChildCount();
			if (count > 0)
			{
				final View child = mScroller.getChildAt(0);
				mContainer = (LinearLayout) child;
			}
			else
				found = false;
		}
		return found;
	}

	public void clear()
	{
		if (findContainer())
		{
			// Resets the counter and scroll position so that later selected-item scrolling starts
			// from zero.
			mItemsCount = 0;
			mScroller.scrollTo(0, 0);
			mContainer.removeAllViews();
			// Cancelling triggers the end callback with the cancel flag set, so a pending fade is
			// dropped; alpha goes back to 1, so the strip stays fully visible.
			if (mHideAnimator != null)
				mHideAnimator.cancel();
			mScroller.setAlpha(1);
		}
	}

	/**
	 * Returns null unless the drawable is a BitmapDrawable holding a bitmap; the caller then falls
	 * back to the original drawable.
	 */
	private Bitmap getRoundedCornerBitmap(final Drawable image)
	{
		Bitmap bitmap = null;
		if (image instanceof BitmapDrawable)
		{
			final BitmapDrawable bd = (BitmapDrawable) image;
			bitmap = bd.getBitmap();
		}
		Bitmap output = null;
		if (bitmap != null)
		{
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(output);

			final int color = 0xff424242;

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			// Radii are half the width and height, so the rounded corners meet and the mask
			// becomes an ellipse filling the bitmap; for example, a 100x80 bitmap gets radii 50
			// and 40.
			final float roundPx = (1F * bitmap.getWidth()) / 2F;
			final float roundPy = (1F * bitmap.getHeight()) / 2F;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// Mask shape: an oval-cornered rectangle covering the whole bitmap
			canvas.drawRoundRect(rectF, roundPx, roundPy, paint);

			// SRC_IN keeps the source bitmap only where the mask was drawn, so only the mask's
			// alpha matters and its grey color never shows.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		return output;
	}

	public void addItem(final boolean selected, final int imageID, final boolean roundImage, final String name,
			final Object callbackData, final float rotation)
	{
		// Loads the drawable from resources and delegates to the drawable overload.
		addItem(selected, mScroller.getResources().getDrawable(imageID), roundImage, name, callbackData, rotation);
	}

	public int itemSpace()
	{
		return SystemUtils.pxFromDp(mScroller.getContext(), 2);
	}

	/**
	 * Square item side in pixels: the shorter screen side minus four gaps, divided by five. For
	 * example, a 1080 px short side and a 6 px gap give (1080 - 24) / 5 = 211. The container's
	 * context must be an Activity.
	 */
	public int itemSize()
	{
		final int spaceSize = itemSpace();
		final Point scrSize = SystemUtils.getScreenSize((Activity) mContainer.getContext());
		return (Math.min(scrSize.y, scrSize.x) - (spaceSize * 4)) / ITEMS_ON_SCREEN;
	}

	public int getVisibility()
	{
		return mScroller.getVisibility();
	}

	public void setVisibility(final int visibility)
	{
		mScroller.setVisibility(visibility);
	}

	/**
	 * Appends one item followed by a spacer, so the container's children alternate item, spacer,
	 * while mItemsCount counts only items.
	 */
	public void addItem(final boolean selected, final Drawable image, final boolean roundImage, final String name,
			final Object callbackData, final float rotation)
	{
		if (findContainer())
		{
			final Context context = mScroller.getContext();
			Bitmap bmp = null;
			// Rounding applies only to bitmap drawables; for any other drawable bmp stays null and
			// the drawable is shown as is.
			if (roundImage)
				bmp = getRoundedCornerBitmap(image);

			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ViewGroup filterItem = (ViewGroup) inflater.inflate(R.layout.youtube_rec_selector_item, mContainer,
					false);
			filterItem.setHapticFeedbackEnabled(false);
			filterItem.setSoundEffectsEnabled(false);
			filterItem.setRotation(rotation);
			// The tag identifies the item to the click handler and to rotateItems, and it is
			// passed back through onClickSelector. An item with a null tag is skipped by both.
			filterItem.setTag(callbackData);

			final ImageView img = (ImageView) filterItem.findViewById(R.id.filter_preview);
			final TextView text = (TextView) filterItem.findViewById(R.id.filter_name);

			if (bmp == null)
				img.setImageDrawable(image);
			else
				img.setImageBitmap(bmp);
			text.setText(name);
			filterItem.setOnClickListener(mClickListener);

			final int spaceSize = itemSpace();
			final boolean rotated = mContainer.getOrientation() == LinearLayout.VERTICAL;

			final Point scrSize = SystemUtils.getScreenSize((Activity) mContainer.getContext());
			final int itemW = itemSize();
			int sizeDec = mScroller.getResources().getDimensionPixelSize(R.dimen.recSelectorItemPadding) * 2;
			final int textH = AppUtils.getTextHeight(text, name, 1024) + SystemUtils.pxFromDp(context, 1.5f);
			// The image is inset by the larger of twice the padding or the label height plus 1.5
			// dp. For example, a 211 px item with 16 px total padding and a 40 px label gets an
			// image side of 171.
			if (sizeDec < textH)
				sizeDec = textH;
			ViewGroup.LayoutParams params = img.getLayoutParams();
			params.width = params.height = itemW - sizeDec;
			img.setLayoutParams(params);
			mContainer.addView(filterItem, itemW, itemW);
			mItemsCount++;

			// A selected item starts disabled, matching what the click handler does to the tapped
			// item.
			filterItem.setEnabled(!selected);
			if (selected)
			{
				// Scrolls by however much the items so far exceed the screen width, bringing the
				// selected item's far edge on screen. For example, at 211 + 6 = 217 per item, the
				// sixth item reaches 1302, which is 222 past 1080. scrollBy adds to the current
				// offset, which clear resets. The vertical branch does the same with the screen
				// height.
				final int scrollOff = itemW + spaceSize;
				if (rotated)
				{
					if ((mItemsCount * scrollOff) > scrSize.y)
						mScroller.scrollBy(0, Math.max((mItemsCount * scrollOff) - scrSize.y, 0));
				}
				else if ((mItemsCount * scrollOff) > scrSize.x)
					mScroller.scrollBy(Math.max((mItemsCount * scrollOff) - scrSize.x, 0), 0);
			}

			//add spacer
			final View space = new View(context);
			if (rotated)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceSize);
			else
				params = new ViewGroup.LayoutParams(spaceSize, ViewGroup.LayoutParams.MATCH_PARENT);
			mContainer.addView(space, params);
		}
	}

	/**
	 * Rotates only tagged children, so spacers are skipped. With a list, one rotation animator per
	 * item from "from" to "to" is appended for the caller to start; with null, the rotation is set
	 * at once.
	 */
	public void rotateItems(final List<Animator> anims, final float from, final float to)
	{
		if (findContainer())
		{
			final int count = mContainer.getChildCount();
			for (int index = 0; index < count; index++)
			{
				final View child = mContainer.getChildAt(index);
				final Object childTag = child.getTag();
				if (childTag != null)
				{
					if (anims != null)
						anims.add(ObjectAnimator.ofFloat(child, "rotation", new float[] { from, to }));
					else
						child.setRotation(to);
				}
			}
		}
	}

	/**
	 * Restarts the 500 ms accelerating fade from alpha 1 to 0 after the delay. The animator is
	 * created on first use and reused afterwards. A run in progress is cancelled first, and the
	 * listener's flag keeps that cancel from hiding the strip. The delay is remembered for later
	 * scroll-triggered restarts.
	 */
	public void startHiding(final int delay)
	{
		mHideDelay = delay;
		if (mHideAnimator != null)
		{
			mHideAnimator.cancel();
		}
		else
		{
			mHideAnimator = ObjectAnimator.ofFloat(mScroller, "alpha", new float[] { 1, 0 });
			mHideAnimator.setDuration(500);
			mHideAnimator.setInterpolator(new AccelerateInterpolator());
			mHideAnimator.addListener(mHideAnimatorListener);
		}
		mHideAnimator.setStartDelay(mHideDelay);
		mHideAnimator.start();
	}

}
