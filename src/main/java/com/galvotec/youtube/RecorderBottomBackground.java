package com.galvotec.youtube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.miravio.tildaLib.Utils.SystemUtils;

/**
 * The live screen's bottom bar: lays its controls out in a row and paints a translucent bar with a
 * round notch centred on its top edge, where the stop button sits.
 */
public class RecorderBottomBackground extends LinearLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mShowHole = true;

    public RecorderBottomBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0x99000000);
        mPath.setFillType(Path.FillType.EVEN_ODD);
        setWillNotDraw(false);
    }

    /**
     * The stop button's radius for a bar of barHeight px: half the bar.
     */
    public static float getHoleRadius(Context ctx, int barHeight) {
        return barHeight / 2f;
    }

    /**
     * False paints a plain bar, for when the stop button is lifted out of the notch.
     */
    public void showHole(boolean show) {
        mShowHole = show;
        invalidate();
    }

    /**
     * The button's centre is two radii above the bar's bottom; the notch leaves a 3dp gap round
     * it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        final float r = getHoleRadius(getContext(), h);
        mPath.reset();
        mPath.addRect(0, 0, w, h, Path.Direction.CW);
        if (mShowHole)
            mPath.addCircle(w / 2f, h - 2 * r, r + SystemUtils.pxFromDp(getContext(), 3), Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }
}
