/*
 * Turns phone tilt into left and right key presses for a driving game and rotates a steering wheel
 * image to match. The second value of each sensor reading is compared with symmetric thresholds.
 * mDirection records which key is held, so a key down event is posted only on entering a side and
 * a key up only on leaving it, all through EventBus as GameActivity.GameKeyEvent. Every reading
 * also feeds rotate, which redraws the wheel through an image matrix.
 */
package com.baidu.imesceneinput.game;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.widget.ImageView;

import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.utils.BDLog;

import org.greenrobot.eventbus.EventBus;

/**
 * 赛车游戏感应器
 * 利用手机的倾斜程度判断方向盘的角度
 * 根据角度旋转方向盘的图片
 */
public class RoadRashSensorEventListener implements SensorEventListener {
    private ImageView mIvDirection;
    /**
     * 0 means no key held; D_LEFT or D_RIGHT names the key whose down event was last posted.
     */
    private int mDirection = 0;
    private final static int D_LEFT = 1;
    private final static int D_RIGHT = 2;
    /**
     * Integer part of the last tilt drawn, used to skip redraws; it starts at 0.
     */
    private int mDegrees;
    /**
     * 方向盘旋转角度的阈值
     */
    //左 -4
    private static float LEFT_THRESHOLD = -4;
    //右 4
    private static float RIGHT_THRESHOLD = 4;
    /**
     * Null only until the first redraw; while null, rotate computes the pivot and offsets.
     */
    private Matrix mMatrix = null;

    /**
     * 图片旋转的中心点与图片位置的偏移量以及控制方向盘旋转的中心点
     */
    private float translateX, translateY, rotateX, rotateY;

    public RoadRashSensorEventListener(ImageView ivDirection) {
        mIvDirection = ivDirection;
    }

    /**
     * The thresholds are static, so this changes them for every instance. Example: value 3 makes a
     * tilt of 3 or more press right and -3 or less press left.
     */
    public void setThresHold(int value) {
        LEFT_THRESHOLD = -value;
        RIGHT_THRESHOLD = value;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float tilt = event.values[1];
        // Boundary values count as a press: with the default thresholds a tilt of exactly 4
        // presses right.
        if (tilt >= RIGHT_THRESHOLD) {
            if (mDirection != D_RIGHT) {
                BDLog.e("SensorManager", "右");
                // Going straight from left to right releases left before pressing right, so the
                // two keys are never held together.
                if (mDirection == D_LEFT){
                    //up left key
                    EventBus.getDefault().post(new GameActivity.GameKeyEvent("left","key", "up"));
                }
                mDirection = D_RIGHT;

                //down right key
                EventBus.getDefault().post(new GameActivity.GameKeyEvent("right","key", "down"));
            }
        } else if (tilt <= LEFT_THRESHOLD) {
            if (mDirection != D_LEFT) {
                BDLog.e("SensorManager", "左");
                if (mDirection == D_RIGHT){
                    //up right key
                    EventBus.getDefault().post(new GameActivity.GameKeyEvent("right","key", "up"));
                }
                mDirection = D_LEFT;

              //down left key
                EventBus.getDefault().post(new GameActivity.GameKeyEvent("left","key", "down"));

            }
        } else {
            // Between the thresholds any held key is released. Example: holding right, a tilt of 1
            // posts right up and sets mDirection to 0; a following tilt of 2 posts nothing.
            if (tilt < RIGHT_THRESHOLD && tilt > LEFT_THRESHOLD) {
                if (mDirection != 0) {
                    if (mDirection == D_LEFT){
                        //up left key
                        EventBus.getDefault().post(new GameActivity.GameKeyEvent("left","key", "up"));
                    }else {
                        //up right key
                        EventBus.getDefault().post(new GameActivity.GameKeyEvent("right","key", "up"));
                    }

                    mDirection = 0;
                }

            }
        }
        // The wheel is redrawn for each reading, including those that change no key.
        rotate(tilt);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 控制方向盘旋转
     *
     * @param degrees 需要旋转的角度
     */
    private void rotate(float degrees) {
        if (mIvDirection == null) {
            return;
        }

        // Redraws only when the truncated tilt changes and the view has been laid out. Example:
        // tilts 3.2 then 3.9 both truncate to 3, so the second is skipped; since mDegrees starts
        // at 0, reset before any rotation does nothing.
        if (mDegrees != (int) degrees && mIvDirection.getWidth() != 0 && mIvDirection.getHeight() != 0) {
            // An image matrix only takes effect with the MATRIX scale type.
            if (mIvDirection.getScaleType() != ImageView.ScaleType.MATRIX) {
                mIvDirection.setScaleType(ImageView.ScaleType.MATRIX);
            }
            if (mMatrix == null) {
                // The drawable must be a BitmapDrawable for this cast to succeed.
                Bitmap bitmap = ((BitmapDrawable) mIvDirection.getDrawable()).getBitmap();
                //设置方向盘旋转中心点在图片中的位置
                rotateX = bitmap.getWidth() >> 1;
                rotateY = bitmap.getHeight() >> 1;

                //设置方向盘旋转中心点与屏幕重心点之间的距离
                translateX = (mIvDirection.getWidth() - bitmap.getWidth()) >> 1;
                translateY = (mIvDirection.getHeight() - bitmap.getHeight()) >> 1;
            }
            mMatrix = new Matrix();
            // The wheel turns nine degrees per unit of tilt, so the default threshold of 4 shows
            // as 36 degrees; it rotates about the bitmap center before the centering shift.
            mMatrix.postRotate(9 *degrees, rotateX, rotateY);
            mMatrix.postTranslate(translateX, translateY);
            mIvDirection.setImageMatrix(mMatrix);
            mDegrees = (int) degrees;
        }
    }

    /**
     * 重置方向盘角度，并把图片旋转角度归零
     */
    public void reset() {
        rotate(0);
    }
}
