/*
 * Turns left/right tilt on the first axis of each sensor reading into held A and D key events
 * posted on the EventBus. It remembers which key is currently down, so every posted down is later
 * matched by one up, either when tilting the other way or when returning to neutral.
 */
package com.baidu.imesceneinput.game;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.utils.BDLog;

import org.greenrobot.eventbus.EventBus;

/**
 * 神庙逃亡重力感应实现
 */
public class TempleRunSensorEventListener implements SensorEventListener {
    private final int dLeft = 1;
    private final int dRight = 2;

    /**
     * Readings at or above 2 count as left, at or below -2 as right, and strictly between as
     * neutral. For example, 3.1 presses A; -2.5 then releases A and presses D; 0.5 then releases
     * D.
     */
    private final float rightThreshold = -2;
    private final float leftThreshold = 2;

    /**
     * 0 means no key is held; otherwise it is dLeft or dRight, the key whose down was last posted.
     * The != checks stop repeated posts while the tilt stays in one zone.
     */
    private int direction = 0;


    @Override
    public void onSensorChanged(SensorEvent event) {
        float tilt = event.values[0];
        if (tilt >= leftThreshold && direction != dLeft) { //左
            BDLog.e("SensorManager", "左");
            // The opposite key is released first, so A and D are never reported down together.
            if (direction == dRight) {
                EventBus.getDefault().post(new GameActivity.GameKeyEvent("D", "key", "up"));
            }
            direction = dLeft;
            EventBus.getDefault().post(new GameActivity.GameKeyEvent("A", "key", "down"));

        } else if (tilt <= rightThreshold && direction != dRight) { //右
            BDLog.e("SensorManager", "右");
            if (direction == dLeft) {
                EventBus.getDefault().post(new GameActivity.GameKeyEvent("A", "key", "up"));
            }
            direction = dRight;
            EventBus.getDefault().post(new GameActivity.GameKeyEvent("D", "key", "down"));

        } else if (tilt < leftThreshold && tilt > rightThreshold && direction != 0) { //平衡
            BDLog.e("SensorManager", "平衡");
            if (direction == dRight) {
                EventBus.getDefault().post(new GameActivity.GameKeyEvent("D", "key", "up"));
            } else {
                EventBus.getDefault().post(new GameActivity.GameKeyEvent("A", "key", "up"));
            }
            direction = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
