/*
 * Fades a registered set of views out after a timeout and brings them back on demand. hideControls
 * builds an AnimatorSet that waits mTimeout ms, then fades every registered view's alpha from 1 to
 * 0 over 500 ms. When that fade ends, controlsOff leaves the views transparent, disables their
 * children and tells the callback. showControls either restores the views at once and restarts the
 * fade timer, or first plays each view's entry animation; the listener on that animation then
 * shows the controls and re-enables switching. switchControls toggles between the two states by
 * looking at the alpha of the first registered view.
 */
package com.brinotia.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import com.miravio.tildaLib.Utils.SystemUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Autohider {
	
	/**
	 * Default delay, in milliseconds, before the fade starts.
	 */
	public static final int CONTROL_ANIMATION_DELAY = 5000;
	private static final int CONTROL_ANIMATION_DURATION = 500;
	
	public interface IHiderCallback {
		public void controlsHidden();
		public void controlsShown();
	}
	
	private final List<HiderControl> mControls = new ArrayList<HiderControl>();
	
	private int mTimeout = CONTROL_ANIMATION_DELAY;
	
	private AnimatorSet mHideAnimator = null;
	private final BounceInterpolator mBounceInterpolator = new BounceInterpolator();
	
	/**
	 * Animator.cancel reports a cancel and then an end. The flag makes that end skip controlsOff,
	 * and it resets itself for the next run.
	 */
	private final Animator.AnimatorListener mHideAnimatorListener = new Animator.AnimatorListener() {

		boolean mCanceled = false;
		
		@Override
		public void onAnimationStart(Animator arg0) {
		}
		
		@Override
		public void onAnimationRepeat(Animator arg0) {
		}
		
		@Override
		public void onAnimationEnd(Animator arg0) {
			if (mCanceled)
				mCanceled = false;
			else
				controlsOff();
		}
		
		@Override
		public void onAnimationCancel(Animator arg0) {
			mCanceled = true;
		}
	};
	
	private IHiderCallback mCallback = null;
	public void setCallback(IHiderCallback callback){
		mCallback = callback;
	}

	private boolean mListenerSet = false;
	
	/**
	 * Runs when an entry animation ends. It restores every control, starts a new fade timer and
	 * allows switching again. With several animated views, this runs once per view and restarts
	 * the timer each time.
	 */
	private final Animation.AnimationListener mTransitionListner = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			showControls();
			setSwitchEnabled(true);
		}
	};
	
	private void createAnimator(){
		// A pending fade is cancelled, and the fade is built anew from the current controls and
		// timeout, so controls added or removed since the last call are taken as they are now.
		if (mHideAnimator != null)
			mHideAnimator.cancel();
		mHideAnimator = new AnimatorSet();
		mHideAnimator.setDuration(CONTROL_ANIMATION_DURATION); 
		mHideAnimator.setStartDelay(mTimeout);

		mHideAnimator.setInterpolator(new AccelerateInterpolator());
		
		mHideAnimator.addListener(mHideAnimatorListener);

		List<Animator> anims = new ArrayList<Animator>();
		
		for (HiderControl h : mControls)
       	{
			anims.add(ObjectAnimator.ofFloat(h.ctrl, "alpha", 1.0f, 0.0f));
       	}
       	mHideAnimator.playTogether(anims);
	}
	
	private class HiderControl {
		public View ctrl;
		public Animation anim;
		
		public HiderControl(View ctrl, Animation anim){
			this.ctrl = ctrl;
			this.anim = anim;
		}
	}
	
	/**
	 * With mAnimateOnce set, only the first animated show plays the entry animations. Later
	 * animated requests behave like plain shows.
	 */
	private boolean mAnimateOnce = true;
	private boolean mAnimated = false;
	private boolean mSwitchEnabled = true;
	
	private boolean mEnableChildren;
	
	public Autohider(boolean enableChildren, int timeout){
		mEnableChildren = enableChildren;
		mTimeout = timeout;
	}
	
	public Autohider(boolean enableChildren){
		this(enableChildren, CONTROL_ANIMATION_DELAY);
	}
	
	public enum EAnimationType {
		ANIMATION_TYPE_ZOOMIN
	}
	
	public void add(ViewGroup v, EAnimationType animType, int animDuration){
		switch (animType){
			case ANIMATION_TYPE_ZOOMIN: {
		        // Scales from 0 to full size about the view's centre. Fill before and after keep
		        // the view at scale 0 until the animation starts and at full size after it ends.
		        Animation animationZoonIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    	animationZoonIn.setFillAfter(true);
		        animationZoonIn.setFillBefore(true);
		        animationZoonIn.setInterpolator(mBounceInterpolator);
		        animationZoonIn.setDuration(animDuration);
		        add(v, animationZoonIn);
			}
			break;
			
			default:
				break;
		}
	}
	
	/**
	 * Views are compared by identity, so registering the same view twice keeps only the first
	 * entry and its animation.
	 */
	private void add(View newCtrl, Animation anim)
	{
		for (HiderControl h : mControls)
       	{
			if (newCtrl == h.ctrl)
				return;
       	}
		mControls.add(new HiderControl(newCtrl, anim));
	}
	
	public void remove(View newCtrl)
	{
		for (HiderControl h : mControls)
		{
			if (newCtrl == h.ctrl)
			{
				mControls.remove(h);
				// Stopping right after the removal keeps the for-each loop from advancing past a
				// change to the list, which would throw ConcurrentModificationException.
				break;
			}
       	}
	}
	
	/**
	 * Null views are ignored, and views added here have no entry animation.
	 */
	public void add(View v){
		if (v != null)
			add(v, null);
	}
	
	/**
	 * A fade that was already built keeps the views it was built with until it is cancelled or
	 * rebuilt.
	 */
	public void clear(){
		mControls.clear();
	}

	public void showControls(){
		showControls(false);
	}
	
	public void showControls(boolean animated){
		// Example: after the first animated show, showControls(true) takes the non-animated path.
		animated = mAnimateOnce && mAnimated ? false : animated;
		if (animated && isHaveAnimations()){
			
			mAnimated = true;
			if (mHideAnimator != null)
				mHideAnimator.cancel();
			
			Iterator<HiderControl> iter = mControls.iterator();
			while (iter.hasNext())
	       	{
				HiderControl h = iter.next();
				View view = h.ctrl;
				// Views without an entry animation become visible and enabled at once. Animated
				// views keep their children disabled until the animation ends and the listener
				// re-enables them.
				view.setAlpha(1.0f);
				if (h.anim == null){
					if (view instanceof ViewGroup){
						ViewGroup group = (ViewGroup)view;
						if (mEnableChildren)
							SystemUtils.enableChildren(group, true);
						else
							SystemUtils.enableControls(group, true);
					}
					continue;
				}
				h.anim.setAnimationListener(mTransitionListner);
		
				mListenerSet = true;
				if (view instanceof ViewGroup){
					ViewGroup group = (ViewGroup)view;
					if (mEnableChildren)
						SystemUtils.enableChildren(group, false);
					else
						SystemUtils.enableControls(group, false);
				}
				
				view.startAnimation(h.anim);
	       	}
			
		} else {
			// Shows every control immediately, fires controlsShown and starts the delayed fade.
			controlsOn();
			hideControls(true);
		}
	}
	
	/**
	 * Only takes effect when some visible control has an entry animation. Without one, switching
	 * stays as it was.
	 */
	public void setSwitchEnabled(boolean newVal){
		if (isHaveAnimations())
			mSwitchEnabled = newVal;
	}
	
	/**
	 * Returns true only when it showed the controls. An empty list or disabled switching returns
	 * false without doing anything.
	 */
	public boolean switchControls(){
		boolean switched = false;
		if (!mSwitchEnabled)
			return switched;
		Iterator<HiderControl> iter = mControls.iterator();
		if (!iter.hasNext())
			return switched;
		
		HiderControl h = iter.next();
		// Any alpha other than exactly 1, including a fade in progress, counts as hidden.
		if (h.ctrl.getAlpha() != 1.0f){
			showControls();
			switched = true;
		}
		else
		{
			hideControls(false);
		}
		
		return switched;
	}
	
	/**
	 * The fade is always rebuilt first. With animated false, the controls are hidden at once
	 * instead of after the timeout.
	 */
	public void hideControls(boolean animated){
		createAnimator();
		if (animated)
			mHideAnimator.start();
		else
			controlsOff();
	}
	
	private void controlsOff(){
		// Cancelling here stops a pending delayed fade from hiding the controls a second time
		// later.
		if (mHideAnimator != null)
			mHideAnimator.cancel();
		
		Iterator<HiderControl> iter = mControls.iterator();
		while (iter.hasNext())
       	{
			HiderControl h = iter.next();
			View view = h.ctrl;
			view.setAlpha(0.0f);
			if (view instanceof ViewGroup){
				ViewGroup group = (ViewGroup)view;
				if (mEnableChildren)
					SystemUtils.enableChildren(group, false);
				else
					SystemUtils.enableControls(group, false);
			}
       	}
		
		if (mCallback != null)
			mCallback.controlsHidden();
	}

	/**
	 * Cancels any pending fade but does not start a new one, so the controls stay visible until
	 * hideControls is called.
	 */
	public void controlsOn(){
		if (mHideAnimator != null)
			mHideAnimator.cancel();
		
		Iterator<HiderControl> iter = mControls.iterator();
		while (iter.hasNext())
       	{
			HiderControl h = iter.next();
			View view = h.ctrl;
			view.setAlpha(1.0f);
			if (view instanceof ViewGroup){
				ViewGroup group = (ViewGroup)view;
				if (mEnableChildren)
					SystemUtils.enableChildren(group, true);
				else
					SystemUtils.enableControls(group, true);
			}
       	}
		
		if (mCallback != null)
			mCallback.controlsShown();
	}
	
	/**
	 * True when at least one control has an entry animation, and neither that control nor its
	 * direct parent is GONE. Only the immediate parent is checked.
	 */
	protected boolean isHaveAnimations(){
		boolean result = false;
		Iterator<HiderControl> iter = mControls.iterator();
		while (iter.hasNext())
       	{
			HiderControl h = iter.next();
			if (h.ctrl.getVisibility() == View.GONE) //skip controls that are gone
				continue;
			
			ViewGroup parent = (ViewGroup)h.ctrl.getParent();
			if ((parent != null) && (parent.getVisibility() == View.GONE)) //skip controls whose parent is gone
				continue;
			
			if (h.anim == null)
				continue;
			
			result = true;
			break;
       	}
		return result;
	}
}
