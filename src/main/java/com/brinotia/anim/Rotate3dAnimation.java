package com.brinotia.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Transformation;

/**
 * Turns the view about the vertical axis through (centerX, centerY), from fromDegrees to
 * toDegrees, while moving it depthZ away from the viewer (reverse) or from depthZ back to the
 * screen.
 */
public class Rotate3dAnimation extends android.view.animation.Animation {

    final float fromDegrees;
    final float toDegrees;
    final float centerX;
    final float centerY;
    final float depthZ;
    final boolean reverse;
    final Camera camera = new Camera();

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0, 0, depthZ * (reverse ? interpolatedTime : 1 - interpolatedTime));
        camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
