/*
 * Draws a progress ring into the drawable's bounds with one stroked Paint. setProgress and
 * setIndeterminate store state and call invalidateSelf, and draw turns that state into one drawArc
 * call. Instances come only from Builder, whose width and colour are fixed into the Paint at
 * construction; alpha and colour filter can still change later through the same Paint.
 */
package com.baidu.imesceneinput.customerview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A ring drawn as an arc. The progress is the arc's sweep in degrees (0 draws nothing, 360 the
 * whole ring), so an ObjectAnimator on "progress" animates it. The arc starts at twelve o'clock;
 * when indeterminate, its start also turns with the progress, so the arc spins while it grows.
 */
public class CircularProgressDrawable extends Drawable {
    /**
     * Canvas angles run clockwise from three o'clock, so -90 puts the arc's start at twelve
     * o'clock.
     */
    private static final float START_ANGLE = -90f;

    private final Paint mPaint;
    /**
     * Reused by every draw, so drawing allocates nothing.
     */
    private final RectF mArcBounds = new RectF();
    private final int mRingWidth;
    /**
     * Not clamped here: only the sweep is capped at 360 in draw, so in indeterminate mode a value
     * above 360 still turns the start angle further.
     */
    private float mProgress;
    private boolean mIndeterminate;

    private CircularProgressDrawable(int ringWidth, int ringColor) {
        mRingWidth = ringWidth;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(ringWidth);
        mPaint.setColor(ringColor);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidateSelf();
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float sweep = Math.min(mProgress, 360f);
        if (sweep <= 0) {
            return;
        }
        Rect bounds = getBounds();
        // The ring fits the smaller side and is centred in the bounds, inset by half the stroke
        // width on each side so the stroke stays inside. Example: bounds 100x60 with ring width 10
        // give size 60, inset 5 and a 50x50 arc box centred in the bounds.
        float size = Math.min(bounds.width(), bounds.height());
        float inset = mRingWidth / 2f;
        float left = bounds.exactCenterX() - size / 2 + inset;
        float top = bounds.exactCenterY() - size / 2 + inset;
        mArcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        // Example: progress 90 sweeps from twelve to three o'clock; when indeterminate, the same
        // value starts at three o'clock and ends at six.
        float start = mIndeterminate ? START_ANGLE + mProgress : START_ANGLE;
        canvas.drawArc(mArcBounds, start, sweep, false, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int mRingWidth;
        private int mRingColor;

        public Builder setRingWidth(int ringWidth) {
            mRingWidth = ringWidth;
            return this;
        }

        public Builder setRingColor(int ringColor) {
            mRingColor = ringColor;
            return this;
        }

        /**
         * Fields that were never set stay 0 and are passed on as they are.
         */
        public CircularProgressDrawable create() {
            return new CircularProgressDrawable(mRingWidth, mRingColor);
        }
    }
}
