package com.brinotia.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the view from where it is through the points in order and leaves it at the last one.
 * With anchor 0 (the default) a point gives the view's centre, with anchor 1 its top-left corner
 * (its X and Y).
 */
public class PathAnimation extends Animation implements Combinable {

    List<Point> points;
    int anchorPoint;

    public PathAnimation(View view) {
        this.view = view;
        points = new ArrayList<Point>();
        anchorPoint = 0;
    }

    /**
     * Each call builds a new set that starts at the view's position at that moment.
     */
    @Override
    public AnimatorSet getAnimatorSet() {
        final float offsetX = anchorPoint == 1 ? 0 : view.getWidth() / 2f;
        final float offsetY = anchorPoint == 1 ? 0 : view.getHeight() / 2f;
        final float[] xs = new float[points.size() + 1];
        final float[] ys = new float[points.size() + 1];
        xs[0] = view.getX();
        ys[0] = view.getY();
        for (int i = 0; i < points.size(); i++) {
            xs[i + 1] = points.get(i).x - offsetX;
            ys[i + 1] = points.get(i).y - offsetY;
        }
        AnimatorSet pathSet = new AnimatorSet();
        pathSet.playTogether(ObjectAnimator.ofFloat(view, View.X, xs),
                ObjectAnimator.ofFloat(view, View.Y, ys));
        return prepare(pathSet);
    }

    public PathAnimation setPoints(List<Point> points) {
        this.points = points;
        return this;
    }

    public PathAnimation setAnchorPoint(int anchorPoint) {
        this.anchorPoint = anchorPoint;
        return this;
    }
}
