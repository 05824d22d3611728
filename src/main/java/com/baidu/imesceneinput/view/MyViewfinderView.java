/*
 * Replaces the drawing of the barcode library's ViewfinderView: onDraw paints the mask, an offline
 * overlay, the corners and a moving line itself. It reuses the inherited paint, maskColor and
 * framingRect. setNetState is the only outside input; it stores the flag and forces a redraw.
 * While online, each draw schedules the next one for the frame area only, which keeps the line
 * moving. Offline, no redraw is scheduled, so the picture stays still until the state changes.
 */
package com.baidu.imesceneinput.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * The scan screen's viewfinder: a dimmed mask around the framing rectangle of the camera preview,
 * corner marks, and a scan line running down the frame. Without a network the marks turn grey,
 * the frame is dimmed too and the scan line stops, because a scanned code could not be used.
 */
public class MyViewfinderView extends ViewfinderView {
    private static final int CORNER_COLOR = 0xFFF6CA26;
    private static final int OFFLINE_CORNER_COLOR = 0xFF9E9E9E;
    private static final int OFFLINE_FRAME_COLOR = 0x99000000;
    private static final long LASER_PERIOD = 2000;

    /**
     * Sizes are fixed in dp and turned into pixels once: at density 2.0 a corner arm is 32 px long
     * and 6 px thick, and the line is 4 px high.
     */
    private final float mCornerLength;
    private final float mCornerWidth;
    private final float mLaserHeight;
    private boolean mIsNetConnected = true;

    public MyViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mCornerLength = 16 * density;
        mCornerWidth = 3 * density;
        mLaserHeight = 2 * density;
    }

    public void setNetState(boolean isConnected) {
        mIsNetConnected = isConnected;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // refreshSizes fills framingRect from the camera preview; while it is still null, nothing
        // at all is drawn.
        refreshSizes();
        if (framingRect == null) {
            return;
        }
        Rect frame = framingRect;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(maskColor);
        // Four rectangles cover everything outside the frame. The bands above and below run the
        // full width, while the side strips only span frame.top to frame.bottom, so no area is
        // painted twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        if (!mIsNetConnected) {
            paint.setColor(OFFLINE_FRAME_COLOR);
            canvas.drawRect(frame, paint);
        }

        paint.setColor(mIsNetConnected ? CORNER_COLOR : OFFLINE_CORNER_COLOR);
        drawCorners(canvas, frame);

        if (mIsNetConnected) {
            // The line's place follows the clock, so it runs top to bottom once per period.
            float fraction = (SystemClock.uptimeMillis() % LASER_PERIOD) / (float) LASER_PERIOD;
            // The top moves over the frame height minus the line height, so the line never passes
            // the bottom edge. Example: a 400 px frame with a 4 px line, at 1000 ms of the 2000 ms
            // period, has fraction 0.5 and top frame.top + 198.
            float laserTop = frame.top + (frame.height() - mLaserHeight) * fraction;
            // The line is inset by the corner width on each side so it stays clear of the vertical
            // corner arms.
            canvas.drawRect(frame.left + mCornerWidth, laserTop, frame.right - mCornerWidth,
                    laserTop + mLaserHeight, paint);
            // Only the frame area is invalidated, so the mask outside is not redrawn for each
            // animation step.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right,
                    frame.bottom);
        }
    }

    private void drawCorners(Canvas canvas, Rect frame) {
        float l = frame.left;
        float t = frame.top;
        float r = frame.right;
        float b = frame.bottom;
        // Each corner is two rectangles inside the frame that meet at the corner point, one
        // horizontal arm and one vertical arm.
        canvas.drawRect(l, t, l + mCornerLength, t + mCornerWidth, paint);
        canvas.drawRect(l, t, l + mCornerWidth, t + mCornerLength, paint);
        canvas.drawRect(r - mCornerLength, t, r, t + mCornerWidth, paint);
        canvas.drawRect(r - mCornerWidth, t, r, t + mCornerLength, paint);
        canvas.drawRect(l, b - mCornerWidth, l + mCornerLength, b, paint);
        canvas.drawRect(l, b - mCornerLength, l + mCornerWidth, b, paint);
        canvas.drawRect(r - mCornerLength, b - mCornerWidth, r, b, paint);
        canvas.drawRect(r - mCornerWidth, b - mCornerLength, r, b, paint);
    }
}
