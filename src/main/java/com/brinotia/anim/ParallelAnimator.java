/*
 * Collects Combinable animations and, when animate() is called, plays the sets they build side by
 * side under one parent AnimatorSet. The parent's duration replaces each child's own. The add and
 * setter calls only record state, so they must come before animate() to have any effect. Each
 * animate() call builds fresh sets from the current list.
 */
package com.brinotia.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the added animations together, each for the same duration (default 500 ms). Each keeps
 * its own end callback; the listener is told once, after all of them have ended.
 */
public class ParallelAnimator {

    List<Combinable> animations;
    long duration;
    ParallelAnimatorListener listener;

    public ParallelAnimator() {
        animations = new ArrayList<Combinable>();
        duration = 500;
        listener = null;
    }

    public ParallelAnimator add(Combinable animation) {
        animations.add(animation);
        return this;
    }

    public void animate() {
        final List<Animator> sets = new ArrayList<Animator>();
        for (Combinable animation : animations) {
            sets.add(animation.getAnimatorSet());
        }
        AnimatorSet parallelSet = new AnimatorSet();
        parallelSet.playTogether(sets);
        // AnimatorSet.setDuration applies this value to every child, so any duration set on an
        // added animation is replaced here.
        parallelSet.setDuration(duration);
        parallelSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is read when the set ends, so a listener set after animate() is
                // still called.
                if (listener != null) {
                    listener.onAnimationEnd(ParallelAnimator.this);
                }
            }
        });
        parallelSet.start();
    }

    public ParallelAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ParallelAnimator setListener(ParallelAnimatorListener listener) {
        this.listener = listener;
        return this;
    }
}
