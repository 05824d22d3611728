/*
 * Runs the screen for a presentation in progress: it shows speaker notes, page numbers and an
 * elapsed-time clock, and turns touch gestures and phone motion into PowerPointCommand calls.
 * Vertical flings on the control zone send next-page or previous-page commands. In a UDP session,
 * a long press on that zone starts laser pointing: it sends laserDown, registers the accelerometer
 * and gyroscope, and each sensor event integrates the phone's rotation into the normalized
 * position lastX/lastY, which is sent as laserMove. Lifting the finger or a cancelled touch
 * unregisters the sensors and sends laserUp. Note and page updates arrive as EventBus events
 * between onCreate and onDestroy, and the clock runs while the fragment is shown.
 */
package com.baidu.imesceneinput.fragment.pptcontroler;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.PowerPointCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.LocalDisplay;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PPTPlayingFragment extends SIBaseFragment {
    public static final String TAG = "PPTPlayingFragment";
    
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final double factor = 1.909859317102744;
    /**
     * Angles in radians: angle30 is π/6, angle60 is π/3, and so on; caculateOrientation uses
     * angle30 as the turn that spans the whole 0–1 pointer range and angle60 as the largest
     * single-sample turn it accepts.
     */
    private static final float angle30 = 0.5235988F;
    private static final float angle60 = 1.0471976F;
    private static final float angle90 = 1.5707964F;
    private static final float angle120 = 2.0943952F;
    /**
     * Minimum gap in milliseconds between two laserMove sends.
     */
    private static final int INTERNAL = 16;
    
    private String mParam1;
    private String mParam2;

    private View mZoneWithNote;
    private View mZoneWithoutNote;
    private View mControlZone;
    private TextView mNoteZone;
    private TextView mTotalPageNum;
    private TextView mCurrentPageNum;
    private View mStopButton;

    private TextView mClock;

    /**
     * Seconds shown on the clock; setTime is its only writer, and the value is reported in
     * milliseconds when the fragment is hidden.
     */
    private int playedTime;

    // 加速度
    private Sensor mAccelerometer;
    // 角速度
    private Sensor mGyroscopeSensor;

    private SensorManager mSensorManager;
    private SensorEventListener mSensorEventListener;
    
    /**
     * lastTime marks the last sensor sample that was consumed; mLastSendTime marks the last
     * laserMove sent, for throttling.
     */
    private long lastTime;
    private long mLastSendTime;

    /**
     * Hold the latest reading of each sensor; each event replaces the array with the event's own
     * values array.
     */
    private float[] accelerometerValues = new float[3];
    private float[] gyroscopeValues = new float[3];

    private GestureDetector mDetector;

    private final float alpha = 0.8f;
    /**
     * -100 is a sentinel for "not seeded yet": the values stored later come from Math.acos, which
     * lie in 0..π, so once seeded lastPitch never drops below -90 again.
     */
    private float lastYaw = -100;
    private float lastPitch = -100;
    /**
     * Normalized pointer position in 0..1, starting at the centre; it is kept across presses, so a
     * new laserDown starts where the last stroke ended.
     */
    private float lastX = 0.5f;
    private float lastY = 0.5f;

    /**
     * True from an accepted long press until the next lift or cancel on the control zone.
     */
    private boolean bStart = false;

    /**
     * Low-pass filter state for the accelerometer; it persists across presses rather than being
     * reset on laserDown.
     */
    private float[] gravity = new float[3];
    private float[] motion = new float[3];

    private Handler mTimeHandler = new Handler();
    /**
     * Reschedules itself every second until removed in onHiddenChanged or onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Advances from the stored count rather than from a measured time, so the clock counts
            // scheduled ticks.
            setTime(playedTime + 1);
            mTimeHandler.postDelayed(this, 1000);
        }
    };

    public static PPTPlayingFragment newInstance(String param1, String param2) {
        PPTPlayingFragment fragment = new PPTPlayingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PPTPlayingFragment() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Paired with the unregister in onDestroy; note and page events posted outside that window
        // do not reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BDLog.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_ppt_playing,
                container, false);
        initView(view);
        setListener();
        initSensor();
        return view;
    }

    private void initView(View view) {
        mZoneWithNote = view.findViewById(R.id.ppt_zone_with_note);
        mZoneWithoutNote = view.findViewById(R.id.ppt_zone_without_note);
        mNoteZone = (TextView)view.findViewById(R.id.ppt_note);
        mTotalPageNum = (TextView)view.findViewById(R.id.ppt_total_pages);
        mCurrentPageNum = (TextView)view.findViewById(R.id.ppt_current_page);
        mControlZone = view.findViewById(R.id.ppt_control_zone);
        mStopButton = view.findViewById(R.id.ppt_btn_stop);

        mClock = (TextView)view.findViewById(R.id.ppt_clock);

        // Both note zones stay hidden until the first PPTNoteEvent picks one of them.
        mZoneWithNote.setVisibility(View.INVISIBLE);
        mZoneWithoutNote.setVisibility(View.INVISIBLE);
    }

    private void setListener() {
        // The detector receives events only through MyOntouchListener, which forwards every touch
        // on the control zone.
        mDetector = new GestureDetector(getActivity(), new MyGestureListener());

        mControlZone.setOnTouchListener(new MyOntouchListener());
        mControlZone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BDLog.i(TAG, "onLongClick");
                // Laser pointing works only over a UDP session; otherwise a toast asks for phone
                // and computer to share the same Wi-Fi.
                if (SINetWorkHelper.getInstance().getSessionType() == CommonDefine.SESSION_UDP) {
                    ReportHelper.reportPpt(6);
                    bStart = true;
                    // SENSOR_DELAY_GAME gives frequent samples; both sensors feed the same
                    // listener, and each event triggers a calculation.
                    mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(mSensorEventListener, mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);

                    new PowerPointCommand().laserDown(lastX, lastY);
                    // Resetting lastTime makes the first gyroscope interval start at the press
                    // instead of at the end of an earlier stroke.
                    lastTime = System.currentTimeMillis();
                } else {
                    ToastHelper.showToast(SceneInputApp.getApplicationCtx(), "手机和电脑在同一WIFI下才可使用", Toast.LENGTH_SHORT);
                }
                // Returning false leaves the long click unconsumed, so the view's normal handling
                // still runs.
                return false;
            }
        });
        mSensorEventListener = new MySensorEventListener();

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportPpt(3);
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(AlertDialogFragment.DIALOG_ALERT);
                alertDialogFragment.setParams("", "确定要终止放映吗？", "取消", "终止放映");
                alertDialogFragment.setCallBack(new AlertDialogFragment.OnDialogClickListener() {
                    @Override
                    public void onSure() {
                        ReportHelper.reportPpt(4);
                    }

                    @Override
                    public void onCancel() {
                        ReportHelper.reportPpt(5);
                        new PowerPointCommand().stop();
                    }
                });
                alertDialogFragment.show(getChildFragmentManager(), null);
            }
        });
    }

    private void initSensor() {
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        // 获取加速度传感器
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Missing sensors are only logged; registration later still uses whatever getDefaultSensor
        // returned.
        if (mAccelerometer == null || mGyroscopeSensor == null) {
            BDLog.i(TAG, "Sensor null");
        }
        mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /**
     * 显示PPT备注信息，无备注时显示无备注区域
     * @param note PPT备注信息
     */
    private void setNote(String note) {
        BDLog.i(TAG, "setNote:%s", note);
        // An empty note shows the no-note zone instead of an empty text area.
        if (note.isEmpty()) {
            mZoneWithNote.setVisibility(View.INVISIBLE);
            mZoneWithoutNote.setVisibility(View.VISIBLE);
        }else{
            mNoteZone.setText(note);
            // Height is zero before layout, so the line limit is set only once the view has been
            // measured.
            if (mNoteZone.getHeight() > 0 && mNoteZone.getLineHeight() > 0) {
                int height = mNoteZone.getHeight();
                int lineHeight = mNoteZone.getLineHeight();
                // Integer division drops a partial line, e.g. a 300 px view with 40 px lines gives
                // 7 lines.
                int maxLine = height / lineHeight;
                BDLog.i(TAG, "maxline : %d", maxLine);
                mNoteZone.setMaxLines(maxLine);
            }
            
            mZoneWithNote.setVisibility(View.VISIBLE);
            mZoneWithoutNote.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置当前页码
     * @param totalPages 总页数
     * @param current 当前页
     */
    private void setPageNum(int totalPages, int current) {
        if (mTotalPageNum != null && mCurrentPageNum != null) {
            mTotalPageNum.setText("/" + totalPages);
            // The displayed current page is capped at the total, e.g. current 12 of 10 shows
            // "10/10".
            mCurrentPageNum.setText(totalPages > current ? "" + current: "" + totalPages);
        }
    }

    /**
     * 设置计时，时、分、秒显示
     * @param timed 已放映秒数
     */
    private void setTime(int timed) {
        playedTime = timed;
       
        // Example: 3725 seconds gives hour 1, minute 2, second 5, shown as "01:02:05"; hours are
        // not wrapped, so 100 hours or more show three digits.
        int hour = timed / 3600;
        int minute = timed / 60 % 60;
        int second = timed % 60 % 60;
        String hourNum, minuteNum, secondNum;

        if (hour < 10) {
            hourNum = "0" + hour;
        } else {
            hourNum = "" + hour;
        }

        if (minute < 10) {
            minuteNum = "0" + minute;
        } else {
            minuteNum = "" + minute;
        }

        if (second < 10) {
            secondNum = "0" + second;
        } else {
            secondNum = "" + second;
        }
        mClock.setText(hourNum + ":" + minuteNum + ":" + secondNum);
    }

    public void startTimer() {
        // Restarts counting from zero each time the fragment is shown.
        setTime(0);
        mTimeHandler.postDelayed(runnable, 1000);
    }

    /**
     * 根据陀螺仪角速度更新激光笔位置
     */
    private void caculateOrientation() {
        BDLog.i(TAG, "startCalculating");

        final float[] values = accelerometerValues;
     
        long currentTime = System.currentTimeMillis();

        // Milliseconds since the last consumed sample; the gyroscope reports rad/s, so rate times
        // seconds gives the radians turned.
        long diff = currentTime - lastTime;

        float yaw = -gyroscopeValues[2] * (diff / 1000.0f);
        float pitch = -gyroscopeValues[0] * (diff / 1000.0f);

        // Turns under 0.0005 rad are dropped and their time discarded, so slow drift does not
        // build up into pointer motion.
        if (Math.abs(pitch) < 0.0005f && Math.abs(yaw) < 0.0005f) {
            lastTime = currentTime;
            return;
        }

        // This local alpha hides the 0.8 field; with weight 0.1 a reading of 9.8 into a zero
        // filter gives gravity 0.98, and motion keeps the remaining high-frequency part.
        final double alpha = 0.1;
        // 获取低频信号 提取重力加速度
        for (int i = 0; i < 3; i++) {
            gravity[i] = (float) (alpha * values[i] + (1-alpha) * gravity[i]);
            motion[i] = values[i] - gravity[i];
        }

        // Gravity is scaled to units of g, and the x and y parts are clamped to -1..1 so that
        // Math.acos gets a valid input.
        float tempGravity0 = gravity[0] / SensorManager.GRAVITY_EARTH;
        float tempGravity1 = gravity[1] / SensorManager.GRAVITY_EARTH;
        float tempGravity2 = gravity[2] / SensorManager.GRAVITY_EARTH;
        if (tempGravity1 > 1.0f) {
            tempGravity1 = 1.0f;
        }
        if (tempGravity1 < -1.0f) {
            tempGravity1 = -1.0f;
        }

        if (tempGravity0 < -1.0f) {
            tempGravity0 = -1.0f;
        }

        if (tempGravity0 > 1.0f) {
            tempGravity0 = 1.0f;
        }

        float deltaAngle0 = (float) Math.acos(tempGravity0);
        float deltaAngle1 = (float) Math.acos(tempGravity1);
        float deltaAngle2 = (float) Math.acos(tempGravity2);
        
        float deltaAngle0deg = (float) Math.toDegrees(deltaAngle0);
        float deltaAngle1deg = (float) Math.toDegrees(deltaAngle1);
        float deltaAngle2deg = (float) Math.toDegrees(deltaAngle2);

        // The gravity filter above still updates when no stroke is active; only the pointer update
        // below needs bStart.
        if (!bStart) {
            return;
        }

        // The first sample of a stroke only seeds lastYaw and lastPitch and moves nothing;
        // lastTime is left unchanged, so the next interval still counts from the press.
        if (lastPitch < -90) {
            lastYaw = deltaAngle0;
            lastPitch = deltaAngle1;
            return;
        }

        yaw = -gyroscopeValues[2] * (diff / 1000.0f);
        pitch = -gyroscopeValues[0] * (diff / 1000.0f);

        // A turn above 60° in one sample is treated as a jump and skipped without moving the
        // pointer.
        if (Math.abs(pitch) > angle60 || Math.abs(yaw) > angle60) {
            lastYaw = deltaAngle0;
            lastPitch = deltaAngle1;
            return;
        }
        // A 30° turn spans the full range. Example: z rate -1.0 rad/s over 20 ms gives yaw 0.02
        // rad, so lastX grows by 0.02 / 0.5236 ≈ 0.038.
        lastX += yaw / angle30;
        lastY += pitch / angle30;

        // Clamping keeps the position inside 0..1 and stops the pointer from overshooting past an
        // edge.
        if (lastX < 0) {
            lastX = 0;
        }
        
        if (lastX > 1) {
            lastX = 1;
        }

        if (lastY < 0) {
            lastY = 0;
        }

        if (lastY > 1) {
            lastY = 1;
        }

        lastYaw = deltaAngle0;
        lastPitch = deltaAngle1;

        // Sends at most one move every 16 ms. The position still accumulates between sends, each
        // sample adding only the turn since the one before.
        lastTime = currentTime;
        if (currentTime - mLastSendTime < INTERNAL) {
            return;
        }
        new PowerPointCommand().laserMove(lastX, lastY);
        mLastSendTime = currentTime;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment starts the clock; hiding it stops the ticks and reports the elapsed
        // time in milliseconds.
        if (!hidden) {
            BDLog.i(TAG, "onHiddenChanged not hide");
            startTimer();
        }else {
            BDLog.i(TAG, "onHiddenChanged hide");
            mTimeHandler.removeCallbacks(runnable);
            ReportHelper.reportPptUsingTime(playedTime * 1000);
        }
    }

    @Override
    public void onResume() {
        BDLog.i(TAG, "onResume");
        super.onResume();
    }
    
    public void lockScreenLight(boolean lock) {
        if (lock == true) {
            // pause and resume belong to SIBaseFragment; lock true maps to pause and false to
            // resume.
            super.pause();
            BDLog.i(TAG, "PPTPlayingFragment lock screen light");
        } else {
            super.resume();
            BDLog.i(TAG, "PPTPlayingFragment unlock screen light");
        }
    }

    @Override
    public void onPause() {
        BDLog.i(TAG, "onPause");
        super.onPause();
        // Leaving the screen always takes the lock path.
        lockScreenLight(true);
    }

    @Override
    public void onDestroy() {
        // Removing the runnable stops further ticks from reaching mClock after the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        mTimeHandler.removeCallbacks(runnable);
    }

    class MySensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            BDLog.i(TAG, "onSensorChanged");
            // Samples that arrive after the session stops being UDP are ignored.
            if (SINetWorkHelper.getInstance().getSessionType() != CommonDefine.SESSION_UDP) {
                return;
            }

            // Only the array of the reporting sensor is replaced; the calculation then uses the
            // newest values of both.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = event.values;
            }else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
                gyroscopeValues = event.values;
            }
            caculateOrientation();
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            BDLog.i(TAG, "onAccuracyChanged");
            BDLog.i(TAG, sensor.toString());
            BDLog.i(TAG, "%d", accuracy);
        }
    }


    /**
     * Static, so it cannot reach fragment state; its thresholds come from LocalDisplay and it
     * sends page commands directly.
     */
    private static class MyGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            BDLog.i(TAG, "onDown");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            BDLog.i(TAG, "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            BDLog.i(TAG, "onSingleTapUp");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
            BDLog.i(TAG, "onScroll");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            BDLog.i(TAG, "onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            BDLog.i(TAG, "onFling");
            // velocityY is the vertical fling velocity in px/s. The threshold is half the screen height
            // per second, for example 960 on a 1920 px screen. The horizontal speed may be at most
            // |velocityY| / 0.58, about 1.72 times the vertical speed.
            float minHeight = 0.5f * LocalDisplay.SCREEN_HEIGHT_PIXELS;
            // An upward fling (negative velocityY) goes to the next page. A downward fling goes to the
            // previous page.
            if ((velocityY < -minHeight ) && (Math.abs(velocityX)) <= Math.abs(velocityY) / (0.58f)) {
                new PowerPointCommand().nextPage();
                return false;
            }

            if ((velocityY > minHeight ) && (Math.abs(velocityX)) <= Math.abs(velocityY) / (0.58f)) {
                new PowerPointCommand().prePage();
                return false;
            }
            return false;
        }
    }

    class MyOntouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            BDLog.i(TAG, "onTouch");
            final int action = event.getAction();
            // Masking drops the pointer index bits, so secondary pointer events match their base
            // action.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    BDLog.i(TAG, "onTouch move");
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    BDLog.i(TAG, "onTouch cancel");
                    // A cancelled long press ends pointing as a lift does.
                case MotionEvent.ACTION_UP:
                    BDLog.i(TAG, "onTouch up");
                    // The bStart check sends laserUp only once per stroke, and only when a
                    // laserDown was sent.
                    if (SINetWorkHelper.getInstance().getSessionType() == CommonDefine.SESSION_UDP) {
                        if (bStart) {
                            bStart = false;
                            mSensorManager.unregisterListener(mSensorEventListener);
                            new PowerPointCommand().laserUp();
                        }
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    BDLog.i(TAG, "onTouch outside");
                    break;
            }

            // Every event, including up and cancel, is passed on, so flings are still detected;
            // returning false leaves the view's own handling, and with it the long click, in
            // place.
            mDetector.onTouchEvent(event);
            return false;
        }
    }

    /**
     * Delivered on the main thread, where the views may be updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNoteEvent(PPTNoteEvent event) {
        setNote(event.note);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePageEvent(PPTPageInfoEvent event) {
        setPageNum(event.totalPages, event.current);
    }

    /**
     * Posted with the current slide's notes; an empty string selects the no-note layout.
     */
    public static class PPTNoteEvent {
        public final String note;
        public PPTNoteEvent(String text) {
            note = text;
        }
    }

    /**
     * Page numbers are displayed as given, with only the cap to totalPages applied.
     */
    public static class PPTPageInfoEvent {
        public final int current;
        public final int totalPages;
        public PPTPageInfoEvent(int current, int totalPages) {
            this.current = current;
            this.totalPages = totalPages;
        }
    }
}
