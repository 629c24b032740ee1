/*
 * Callback that receives the ParallelAnimator whose animation has ended.
 */
package com.brinotia.anim;

public interface ParallelAnimatorListener {
    void onAnimationEnd(ParallelAnimator animation);
}
