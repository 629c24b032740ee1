/*
 * Callback that receives the Animation once it has ended.
 */
package com.brinotia.anim;

public interface AnimationListener {
    void onAnimationEnd(Animation animation);
}
