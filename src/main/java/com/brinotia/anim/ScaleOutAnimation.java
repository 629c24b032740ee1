package com.brinotia.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Scales the view from its current size down to 0 around its pivot.
 */
public class ScaleOutAnimation extends Animation implements Combinable {

    public ScaleOutAnimation(View view) {
        this.view = view;
    }

    /**
     * Each call builds a new set and captures the view's scale at that moment.
     */
    @Override
    public AnimatorSet getAnimatorSet() {
        final float originalScaleX = view.getScaleX();
        final float originalScaleY = view.getScaleY();
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f));
        scaleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // As after a full fade out: the view is hidden and its starting scale restored, so
                // making it visible again shows it at its prior size.
                view.setVisibility(View.INVISIBLE);
                view.setScaleX(originalScaleX);
                view.setScaleY(originalScaleY);
            }
        });
        return prepare(scaleSet);
    }
}
