package com.brinotia.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Scales the view from 0 up to full size around its pivot (the centre unless set). The scale 0
 * is applied as soon as the set starts.
 */
public class ScaleInAnimation extends Animation implements Combinable {

    public ScaleInAnimation(View view) {
        this.view = view;
    }

    @Override
    public AnimatorSet getAnimatorSet() {
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f));
        return prepare(scaleSet);
    }
}
