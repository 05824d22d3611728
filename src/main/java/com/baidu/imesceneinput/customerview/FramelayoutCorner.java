/*
 * Clips everything the children draw to a rounded rectangle the size of the view. The clip path is
 * rebuilt on every size change and applied only around the children's drawing, so the layout's own
 * background is not clipped.
 */
package com.baidu.imesceneinput.customerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children are clipped to rounded corners.
 */
public class FramelayoutCorner extends FrameLayout {
    private static final float CORNER_RADIUS_DP = 4f;

    private final Path mClipPath = new Path();
    private final RectF mClipRect = new RectF();
    private float mRadius;

    public FramelayoutCorner(Context context) {
        super(context);
        init(context);
    }

    public FramelayoutCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FramelayoutCorner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Converts the dp radius to pixels; at density 3 this gives 12 px.
        mRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipRect.set(0, 0, w, h);
        mClipPath.reset();
        mClipPath.addRoundRect(mClipRect, mRadius, mRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving, then restoring to that count, keeps the clip from reaching anything the view
        // draws after its children.
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
