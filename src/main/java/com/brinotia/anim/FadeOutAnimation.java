/*
 * Fades a view's alpha to a target level (0 by default) over 500 ms with an accelerate-decelerate
 * curve. Each getAnimatorSet call builds a fresh AnimatorSet from the current settings, so the
 * setters must be called before it or before animate(). When the set ends, a fade to 0 hides the
 * view and restores its starting alpha, any other target is kept as the final alpha, and the
 * listener, if set, is notified.
 */
package com.brinotia.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FadeOutAnimation extends Animation implements Combinable {

    TimeInterpolator interpolator;
    long duration;
    /**
     * Target alpha; setDestAlpha clamps it to at least 0.
     */
    float destAlpha;
    AnimationListener listener;

    public FadeOutAnimation(View view) {
        this.view = view;
        interpolator = new AccelerateDecelerateInterpolator();
        duration = 500;
        destAlpha = 0;
        listener = null;
    }

    @Override
    public void animate() {
        getAnimatorSet().start();
    }

    @Override
    public AnimatorSet getAnimatorSet() {

        // Captured when the set is built so that a fade to 0 can put the alpha back after hiding
        // the view.
        final float originalAlpha = view.getAlpha();
        AnimatorSet fadeSet = new AnimatorSet();
        fadeSet.play(ObjectAnimator.ofFloat(view, View.ALPHA, destAlpha));
        fadeSet
                .setInterpolator(interpolator);
        fadeSet.setDuration(duration);
        fadeSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Fading to 0 leaves the view INVISIBLE but at its original alpha, e.g. 1.0, so a
                // later setVisibility(VISIBLE) shows it fully opaque again.
                if (destAlpha == 0) {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(originalAlpha);
                } else {
                    view.setAlpha(destAlpha);
                }
                if (getListener() != null) {
                    getListener().onAnimationEnd(FadeOutAnimation.this);
                }
            }
        });

        return fadeSet;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    @Override
    public FadeOutAnimation setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public FadeOutAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public FadeOutAnimation setDestAlpha(float newVal) {
        // Only the lower bound is enforced: -0.5 becomes 0, while values above 1 pass unchanged.
        destAlpha = Math.max(0, newVal);
        return this;
    }

    public AnimationListener getListener() {
        return listener;
    }

    @Override
    public FadeOutAnimation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }
}
