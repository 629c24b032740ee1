package com.brinotia.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Rotates the view by degrees (default 0) from its current rotation, clockwise when positive, so
 * +10 then -20 then +20 swings it evenly about where it started.
 */
public class RotationAnimation extends Animation implements Combinable {

    float degrees;

    public RotationAnimation(View view) {
        this.view = view;
        degrees = 0;
    }

    /**
     * Each call builds a new set that ends at the view's rotation at that moment plus degrees.
     */
    @Override
    public AnimatorSet getAnimatorSet() {
        AnimatorSet rotateSet = new AnimatorSet();
        rotateSet.play(ObjectAnimator.ofFloat(view, View.ROTATION, view.getRotation() + degrees));
        return prepare(rotateSet);
    }

    public float getDegrees() {
        return degrees;
    }

    public RotationAnimation setDegrees(float degrees) {
        this.degrees = degrees;
        return this;
    }
}
