/*
 * Animates one expanding ring. A ValueAnimator drives mFraction from 0 to 1 over WAVE_DURATION
 * milliseconds on a decelerating curve, each update triggers a redraw, and onDraw turns the
 * fraction into radius and transparency. mIsWaving gates drawing, and mIsCanceled tells the end
 * callback whether the ripple ran out or was cancelled, so start and stop must set these flags in
 * the order they do.
 */
package com.baidu.imesceneinput.customerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.baidu.imesceneinput.utils.BDLog;

/**
 * One ripple: a ring that grows from the centre until it touches the edges of the view and fades
 * out on the way. The listener hears when a ripple has run to its end; stop() ends it early
 * without telling the listener.
 */
public class WaterWaveView extends View {
    private static final String TAG = "WaterWaveView";
    private static final long WAVE_DURATION = 1000;
    private static final int WAVE_COLOR = 0xFFFF4A4A;

    public interface OnWaveOverListener {
        void onWaveOver();
    }

    private final Paint mPaint;
    private final ValueAnimator mAnimator;
    private OnWaveOverListener mWaveOverListener;
    // 0 while no ripple shows, then 0..1 through one ripple.
    private float mFraction;
    /**
     * True from start until the animation ends or stop is called; onDraw draws nothing while it is
     * false.
     */
    private boolean mIsWaving;
    private boolean mIsCanceled;

    public WaterWaveView(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(WAVE_COLOR);

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(WAVE_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                mIsCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsWaving = false;
                invalidate();
                // A cancelled ripple is not over in the listener's sense.
                if (!mIsCanceled && mWaveOverListener != null) {
                    BDLog.d(TAG, "wave over");
                    mWaveOverListener.onWaveOver();
                }
            }
        });
    }

    public void setWaveOverListener(OnWaveOverListener listener) {
        mWaveOverListener = listener;
    }

    /**
     * Starts a ripple from the centre, restarting it if one is running.
     */
    public void start() {
        if (mAnimator.isStarted()) {
            // ValueAnimator.cancel calls onAnimationCancel and then onAnimationEnd at once, which
            // sets mIsCanceled and clears mIsWaving. The flags are reset only after that;
            // otherwise the new ripple would not draw.
            mAnimator.cancel();
        }
        mIsCanceled = false;
        mIsWaving = true;
        mFraction = 0f;
        mAnimator.start();
    }

    /**
     * Ends the ripple, if any, and clears it from the screen.
     */
    public void stop() {
        // Cancel marks the ripple as cancelled before its end callback runs, so the listener is
        // not called.
        mAnimator.cancel();
        mIsWaving = false;
        mFraction = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsWaving) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float maxRadius = Math.min(width, height) / 2f;
        // The stroke is a tenth of the largest radius, but at least 2 px. Example: a 200x100 view
        // gives maxRadius 50, stroke 5 and a radius of 47.5 times the fraction, so at fraction 0.5
        // the radius is 23.75 and alpha is 127.
        float strokeWidth = Math.max(2f, maxRadius / 10f);
        // The stroke stays inside the view at full size.
        float radius = (maxRadius - strokeWidth / 2) * mFraction;
        // A fraction of 0, or a view too small for the stroke, gives no positive radius, so
        // nothing is drawn.
        if (radius <= 0) {
            return;
        }
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setAlpha((int) (255 * (1f - mFraction)));
        canvas.drawCircle(width / 2f, height / 2f, radius, mPaint);
    }
}
