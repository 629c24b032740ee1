/*
 * Animation contract: run itself via animate() or hand out an AnimatorSet, with chainable
 * duration, interpolator and listener setters.
 */
package com.brinotia.anim;

import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;

public interface Combinable {

    public AnimatorSet getAnimatorSet();

    abstract void animate();

    Animation setDuration(long durationInMS);

    long getDuration();

    Animation setInterpolator(TimeInterpolator interpolator);

    Animation setListener(AnimationListener listener);
}
