/*
 * Turns phone rotation into a normalized cursor position and sends it as a mouse-move command
 * while started and while the network session is UDP. Each accelerometer or gyroscope sample
 * updates its stored reading, and then calculateOrientation multiplies the gyroscope rate by the
 * elapsed time to get x and y steps. It clamps the cursor to the range 0 to 1 and sends it at most
 * once every INTERVAL ms. start sends the current cursor and resets the clock; stop only pauses
 * updates.
 */
package com.baidu.imesceneinput.game;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.GameControllerCommand;
import com.baidu.imesceneinput.utils.BDLog;

/**
 * 处理并上传陀螺仪的数据
 * 
 */
public class FruitNinjaSensorEventListener implements SensorEventListener {

    private static final String TAG = "FruitNinjaSensorEventListener";
    private float[] accelerometerValues = new float[3];
    private float[] gyroscopeValues = new float[3];
    private float[] gravity = new float[3];
    private float[] motion = new float[3];

    /**
     * Cursor position from 0 to 1 on each axis. It starts at the center and is kept across start
     * and stop calls.
     */
    private float lastX = 0.5f;
    private float lastY = 0.5f;

    /**
     * The value -100 marks that no orientation has been recorded. The first started sample after
     * construction only records the orientation and returns.
     */
    private float lastYaw = -100;

    private float lastPitch = -100;

    private long lastTime;

    private long mLastSendTime;
    
    private boolean bStart = false;
    /** 坐标发送的最小时间间隔（单位：毫秒） */
    private static final int INTERVAL = 16;

    /**
     * Sends the stored cursor position immediately and restarts the clock, so the first step
     * measures only the time since start.
     */
    public void start(){
    	bStart = true;
    	new GameControllerCommand(13).sendKeyEvent("mousemove", "mouse", lastX + "," + lastY);
        lastTime = System.currentTimeMillis();
    }
    
    public void stop(){
    	bStart = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        BDLog.i(TAG, "onSensorChanged");
        if (SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each sample replaces only the reading for its own sensor type; the other reading
                // keeps its last value.
                accelerometerValues = event.values;
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                gyroscopeValues = event.values;
            }
            calculateOrientation();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        BDLog.i(TAG, "onAccuracyChanged");
        BDLog.i(TAG, sensor.toString());
        BDLog.i(TAG, "%d", accuracy);

    }

    private static final float angle30 = (float) (Math.PI / 6);
    private static final float angle60 = (float) (Math.PI / 3);
    private static final float angle90 = (float) Math.PI / 2;
    private static final float angle120 = (float) (Math.PI / 3 * 2);
    private static final double factor = 1.909859317102744;

    private void calculateOrientation() {
        BDLog.i(TAG, "startCalculating");
        // 获取数据
        float[] values = accelerometerValues;

        long curTime = System.currentTimeMillis();
        // Rate in rad/s times elapsed seconds gives the turn in radians. Gyroscope z drives the
        // horizontal cursor axis and x the vertical, both negated. Example: z = -1.5 rad/s over 20
        // ms gives dy = 0.03.
        float dy = -gyroscopeValues[2] * ((curTime - lastTime) / 1000.0f);
        float dx = -gyroscopeValues[0] * ((curTime - lastTime) / 1000.0f);

        // 转动过小时忽略
        if (Math.abs(dx) < 0.0005f && Math.abs(dy) < 0.0005f) {
            // The clock still advances, so the ignored interval is not added to the next step.
            lastTime = curTime;
            return;
        }
        // Weight of each new accelerometer sample in the low-pass filter, so the gravity estimate
        // moves 10% of the way toward each new reading.
        double alpha = 0.1;

        // 低通滤波分离重力分量
        for (int i = 0; i < 3; i++) {
            gravity[i] = (float) (alpha * values[i] + (1 - alpha) * gravity[i]);
            motion[i] = (float) (values[i] - gravity[i]);
        }
        // Gravity components are scaled to units of g, and x and y are clamped to the range -1 to
        // 1 so acos stays defined.
        float x = gravity[0] / SensorManager.GRAVITY_EARTH;
        float y = gravity[1] / SensorManager.GRAVITY_EARTH;
        float z = gravity[2] / SensorManager.GRAVITY_EARTH;
        if (y >= 1) {
            y = 1;
        }
        if (y <= -1) {
            y = -1;
        }
        if (x < -1) {
            x = -1;
        }
        if (x > 1) {
            x = 1;
        }
        float vx = (float) Math.acos(x);
        float vy = (float) Math.acos(y);
        float vz = (float) Math.acos(z);

        float valueX = (float) Math.toDegrees(vx);
        float valueY = (float) Math.toDegrees(vy);
        float valueZ = (float) Math.toDegrees(vz);
        if (bStart) {
            if (lastPitch < -90) {
                lastYaw = vx;
                lastPitch = vy;
                return;
            }

            dy = -gyroscopeValues[2] * ((curTime - lastTime) / 1000.0f);
            dx = -gyroscopeValues[0] * ((curTime - lastTime) / 1000.0f);

            // 单次转动过大时丢弃
            if (Math.abs(dx) > angle60 || Math.abs(dy) > angle60) {
            	// angle60 is pi/3 radians, so a jump of more than 60 degrees in one sample moves
            	// the cursor not at all.
            	lastYaw = vx;
                lastPitch = vy;
            	return;
            }

            // A turn of angle30 (30 degrees) moves the cursor across the whole 0 to 1 range. For
            // example, dy = 0.03 rad adds about 0.057 to lastX.
            lastX += dy / angle30;
            lastY += dx / angle30;

            if (lastX < 0) {
                lastX = 0;
            }
            if (lastX > 1) {
                lastX = 1;
            }
            if (lastY < 0) {
                lastY = 0;
            } else if (lastY > 1) {
                lastY = 1;
            }

            lastYaw = vx;
            lastPitch = vy;

            // lastTime advances with every sample, so the next delta covers only the time since
            // this one. A position is sent at most once every INTERVAL ms.
            lastTime = curTime;
            if ((curTime - mLastSendTime) >= INTERVAL) {
                // Sends the position as an "x,y" string, for example 0.5,0.5 at the center.
                new GameControllerCommand(13)
                        .sendKeyEvent("mousemove", "mouse", lastX + "," + lastY);

                // 采样发送时间
                mLastSendTime = curTime;
            }

        }
    }
}
