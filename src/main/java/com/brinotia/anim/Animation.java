package com.brinotia.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Base of the animations here: each one works on the view its constructor takes. Defaults: 500
 * ms, accelerate-decelerate. FadeOutAnimation keeps its own copies of these settings.
 */
public abstract class Animation implements Combinable {

    protected View view;
    TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    long duration = 500;
    AnimationListener listener = null;

    @Override
    public void animate() {
        getAnimatorSet().start();
    }

    /**
     * Gives set the interpolator and duration. When it ends, after the end listeners added to it
     * before this call, the listener is told; it is read then, not now.
     */
    AnimatorSet prepare(AnimatorSet set) {
        set.setInterpolator(interpolator);
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd(Animation.this);
                }
            }
        });
        return set;
    }

    @Override
    public Animation setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public Animation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public Animation setListener(AnimationListener listener) {
        this.listener = listener;
        return this;
    }
}
