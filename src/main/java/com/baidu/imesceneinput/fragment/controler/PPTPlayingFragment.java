/*
 * Runs the remote-control screen for a slide show: page buttons, a page counter, speaker notes, an
 * elapsed-time clock and a laser pointer driven by turning the phone. A long press on a control
 * zone in a UDP session registers the accelerometer and gyroscope, sends laserDown and sets
 * bStart. Each sensor reading then runs caculateOrientation, which turns gyroscope rates into a
 * point kept in 0..1 and sends laserMove at most every INTERNAL ms. Lifting or cancelling the
 * touch unregisters the sensors and sends laserUp. Note and page updates arrive as EventBus events
 * on the main thread, from onCreate until onDestroy.
 */
package com.baidu.imesceneinput.fragment.controler;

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
import com.baidu.imesceneinput.data.GlobalData;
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

/**
 * ppt播放界面
 */
public class PPTPlayingFragment extends SIBaseFragment {
    public static final String TAG = "PPTPlayingFragment";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View mZoneWithoutNote; // 不带备注页面
    private View mZoneWithNote; //带备注页面
    private View mClickZoneWithoutNote;  //点击区域
    private View mControlZone; // 备注和激光笔区域
    private TextView mNoteZone; // ppt的备注区域
    private View mClickControlZone; //光标画笔区域

    private View mUpButton; // 上一页按钮
    private View mDownButton; // 下一页按钮

    private TextView mTotalPageNum; // 总页数
    private TextView mCurrentPageNum; // 当前播放页码

    private View mStopButton; // 结束播放按钮

    private TextView mClock; //计时器

    private static final int INTERNAL = 16; // 发送数据间隔ms
    /**
     * Start of the interval the next gyroscope reading is integrated over; it is reset at laser
     * start, on readings inside the dead zone, and after each applied move.
     */
    private long lastTime; // 上一次计算时间
    /**
     * Starts at zero, so the first computed move is always sent at once.
     */
    private long mLastSendTime; // 上一次发送时间

    /**
     * Each holds the array object from the latest event of its sensor type; caculateOrientation
     * reads both, whichever sensor fired.
     */
    private float[] accelerometerValues = new float[3]; // 加速度传感器数值
    private float[] gyroscopeValues = new float[3]; // 陀螺仪传感器数值
    private GestureDetector mDetector; // 手势识别

    /**
     * The point is normalized to the presentation area, starts at the centre and is not reset when
     * the laser stops, so the next laserDown resumes where the last session ended.
     */
    private float lastX = 0.5F, lastY = 0.5F;//手机端记录的x坐标值,y坐标值
    /**
     * -100 marks "no angle recorded yet"; acos results lie in 0..π, so any lastPitch below -90 can
     * only be this marker.
     */
    private float lastYaw = -100, lastPitch = -100; // 上一次的手机方向水平夹角和垂直夹角的值

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mGyroscopeSensor;
    /**
     * Low-pass filtered accelerometer vector; it starts at zero and moves 10% toward each new
     * reading.
     */
    private float gravity[] = new float[3];
    private float motion[] = new float[3];

    private boolean bStart = false; // 激光笔是否已开始工作

    /**
     * angle30 sets the gain, so a turn of π/6 rad moves the point across the whole area; angle60
     * caps the turn accepted from a single reading.
     */
    private static final float angle30 = (float) Math.PI / 6;
    private static final float angle60 = (float) Math.PI / 3;
    private static final float angle90 = (float) Math.PI / 2;
    private static final float angle120 = (float) Math.PI * 2 / 3;

    private final float alpha = 0.8F;

    private static final double factor = 1.909859317102744;

    private SensorEventListener mSensorEventListener;// 传感器监听

    /**
     * Seconds since startTimer, written only through setTime.
     */
    private int playedTime;//所用播放时间
    private Handler mTimeHandler = new Handler();
    /**
     * Ticks once per second and re-posts itself; the chain is stopped by removeCallbacks in
     * onHiddenChanged or removeCallbacksAndMessages in onDestroy.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            setTime(playedTime + 1);
            mTimeHandler.postDelayed(this, 1000);
        }
    };

    /**
     * @return A new instance of fragment PPTPlayingFragment.
     */
    public static PPTPlayingFragment newInstance(String param1, String param2) {
        PPTPlayingFragment fragment = new PPTPlayingFragment();
        // The parameters go into the argument bundle, which the framework restores when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PPTPlayingFragment() {
        super(true);
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Registration starts before any view exists and lasts until onDestroy, so the event
        // handlers must tolerate views that are still null.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BDLog.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_ppt_playing, container, false);
        // initView must run first, because setListener attaches listeners to the views it looks
        // up.
        initView(view);
        setListener();
        initSensor();// 传感器初始化
        return view;
    }

    private void initView(View view) {
        mZoneWithNote = view.findViewById(R.id.ppt_zone_with_note);
        mZoneWithoutNote = view.findViewById(R.id.ppt_zone_without_note);
        mNoteZone = (TextView) view.findViewById(R.id.ppt_note);
        mClickZoneWithoutNote = view.findViewById(R.id.ppt_click_zone_without_note);
        mUpButton = view.findViewById(R.id.btn_ppt_up);
        mDownButton = view.findViewById(R.id.btn_ppt_down);
        mTotalPageNum = (TextView) view.findViewById(R.id.ppt_total_pages);
        mCurrentPageNum = (TextView) view.findViewById(R.id.ppt_current_page);
        mControlZone = view.findViewById(R.id.ppt_control_zone);
        mClickControlZone = view.findViewById(R.id.ppt_click_zone_without_note);
        mStopButton = view.findViewById(R.id.ppt_btn_stop);
        mClock = (TextView) view.findViewById(R.id.ppt_clock);
        // All three zones start hidden; setNote later shows one of them, depending on the page
        // mode in GlobalData.
        mZoneWithNote.setVisibility(View.INVISIBLE);
        mZoneWithoutNote.setVisibility(View.INVISIBLE);
        mClickZoneWithoutNote.setVisibility(View.INVISIBLE);
    }

    private void setListener() {
        // The detector only sees events that mControlZone's touch listener forwards to it, so
        // fling paging works only in that zone.
        mDetector = new GestureDetector(getActivity(), new PPTPlayingFragment.MyGestureListener());
        mControlZone.setOnTouchListener(new PPTPlayingFragment.MyOntouchListener());
        // Starts the laser: both sensors are registered at game rate, so readings from either one
        // trigger a recalculation, and lastTime is set after laserDown so the first integration
        // interval starts at the press. Outside a UDP session only a toast is shown.
        mControlZone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BDLog.i(TAG, "onLongClick");
                if(SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP){
                    ReportHelper.reportPpt(6);
                    bStart = true;
                    mSensorManager.registerListener(mSensorEventListener,
                            mAccelerometer, SensorManager.SENSOR_DELAY_GAME);//获取加速度传感器数值
                    mSensorManager.registerListener(mSensorEventListener,
                            mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);//获取陀螺仪数值
                    new PowerPointCommand().laserDown(lastX,lastY);
                    lastTime = System.currentTimeMillis();
                }else {
                    ToastHelper.showToast(SceneInputApp.getApplicationCtx(),"手机和电脑在同一WIFI下才可使用", Toast.LENGTH_SHORT);
                }
                return false;
            }
        });
        mClickControlZone.setOnTouchListener(new PPTPlayingFragment.MyOnclickListener());
        // Same laser start sequence as the control zone's long press.
        mClickControlZone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BDLog.i(TAG, "onLongClick");
                if(SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP){
                    ReportHelper.reportPpt(6);
                    bStart = true;
                    mSensorManager.registerListener(mSensorEventListener,
                            mAccelerometer, SensorManager.SENSOR_DELAY_GAME);//获取加速度传感器数值
                    mSensorManager.registerListener(mSensorEventListener,
                            mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);//获取陀螺仪数值
                    new PowerPointCommand().laserDown(lastX,lastY);
                    lastTime = System.currentTimeMillis();
                }else {
                    ToastHelper.showToast(SceneInputApp.getApplicationCtx(),"手机和电脑在同一WIFI下才可使用", Toast.LENGTH_SHORT);
                }
                return false;
            }
        });
        // Created here, before any long press can fire; the long-press handlers read the field
        // only when they run.
        mSensorEventListener = new MySensorEventListener();
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportPpt(3);
                // Only the onCancel callback sends stop(); onSure merely reports.
                AlertDialogFragment alertDialogFragment = new AlertDialogFragment.Builder()
                        .setStyle(AlertDialogFragment.DIALOG_ALERT)
                        .setContent("确定要终止放映吗？")
                        .setSureText("取消")
                        .setCancelText("终止放映")
                        .setListener(new AlertDialogFragment.OnDialogClickListener() {
                            @Override
                            public void onSure() {
                                ReportHelper.reportPpt(4);
                            }

                            @Override
                            public void onCancel() {
                                ReportHelper.reportPpt(5);
                                new PowerPointCommand().stop();
                            }
                        })
                        .build();
                alertDialogFragment.showAllowingStateLoss(getChildFragmentManager(), null);
            }
        });

        // Each tap builds a new command object; no command state is kept between taps.
        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { new PowerPointCommand().prePage(); }
        });
        mDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { new PowerPointCommand().nextPage(); }
        });
    }

    private void initSensor() {
        // 获取传感器管理服务
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Missing sensors are only logged; the long-press handlers still register whatever
        // getDefaultSensor returned.
        if (mAccelerometer == null || mGyroscopeSensor == null) {
            BDLog.i(TAG, "Sensor null");
        }
        mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    // 传感器监听器
    class MySensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            BDLog.i(TAG, "onSensorChanged");
            if(SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP){
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = sensorEvent.values;
                } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    // 手机坐标系和电脑坐标系不一致，x、y轴反向
                    gyroscopeValues = sensorEvent.values;
                }
                caculateOrientation();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            BDLog.i(TAG, "onAccuracyChanged");
            BDLog.i(TAG, sensor.toString());
            BDLog.i(TAG, "%d", accuracy);
        }
    }

    /**
     * Integrates gyroscope rates (rad/s) over the time since lastTime: the negated z rate gives
     * yaw and the negated x rate gives pitch, each scaled by 1/angle30 into a step of the
     * normalized point. For example, a z rate of -0.5 rad/s over 20 ms gives yaw 0.01 rad, dx =
     * 0.01 / 0.5236 ≈ 0.019, so lastX moves from 0.5 to about 0.519.
     */
    private void caculateOrientation() {
        BDLog.i(TAG, "startCalculating");
        float[] values = accelerometerValues;
        long curTime = System.currentTimeMillis();
        long timePassed = curTime - lastTime;
        float yawValue = -gyroscopeValues[2] * (timePassed / 1000F);    //单位换算成弧度，时间经过timePassed
        float pitchValue = -gyroscopeValues[0] * (timePassed / 1000F);  //pitch的值和上面设计的正好反着，手机端旋转角和电脑端旋转角向反
        // Dead zone: 0.02 rad/s over 16 ms gives 0.00032 rad, under 0.0005, so the reading is
        // skipped and lastTime is reset, which means slow drift below the threshold never
        // accumulates across readings.
        if(Math.abs(pitchValue) < 0.0005F && Math.abs(yawValue) < 0.0005F){
            lastTime = curTime;
            return;
        }
        for (int i = 0; i < 3; i++) {    //平滑重力分量
            // Example: starting from zero, one reading of 9.81 brings the component to 0.981;
            // later readings keep pulling it 10% of the way toward the new value.
            gravity[i] = (float) (0.1 * values[i] + 0.9 * gravity[i]);
            motion[i] = values[i] - gravity[i];
        }
        float xz = gravity[0] / SensorManager.GRAVITY_EARTH;    //数字归一
        float yz = (gravity[1]) / SensorManager.GRAVITY_EARTH;
        float zz = gravity[2] / SensorManager.GRAVITY_EARTH;
        float angleXZ = 0;
        float angleYZ = 0;
        float angleZZ = 0;

        // acos is only defined on [-1, 1], and filtered readings can exceed one g, so xz and yz
        // are clamped before acos.
        if(yz > 1.0f){
            yz = 1.f;
        }
        if(yz < -1.0f){
            yz = -1.f;
        }
        if(xz < -1.0f){
            xz = -1.f;
        }
        if(xz > 1.0f){
            xz = 1.f;
        }
        angleXZ = (float)Math.acos(xz);
        angleYZ = (float)Math.acos(yz);
        angleZZ = (float)Math.acos(zz);
        float degreeXZ = (float) Math.toDegrees(angleXZ);      //换算成角度值
        float degreeYZ = (float) Math.toDegrees(angleYZ);
        float degreeZZ = (float) Math.toDegrees(angleZZ);
        // The filtering above runs on every reading that passes the dead zone; the pointer only
        // moves while bStart is set.
        if (bStart) {
            // The first reading only records the angles; lastTime is not reset here, so the next
            // reading integrates from the previous reset.
            if(lastPitch < -90){//首次计算，记录当前角度
                lastYaw = angleXZ;
                lastPitch = angleYZ;
            } else{
                yawValue = -gyroscopeValues[2] * (timePassed / 1000F);
                pitchValue = -gyroscopeValues[0] * (timePassed / 1000F);    //在处理时间前加负号保证正向
                // angle60 is about 1.047 rad. For example, 3 rad/s over 400 ms gives 1.2 rad, so
                // that reading is dropped: only the angles are stored, and lastTime stays put, so
                // the next interval also spans this one.
                if (Math.abs(pitchValue)>angle60 || Math.abs(yawValue)>angle60) {//激光点修正，该角速度对应手机偏移角度也太大
                    lastYaw = angleXZ;
                    lastPitch = angleYZ;
                } else {
                    float dx = yawValue / angle30;
                    float dy = pitchValue / angle30;
                    lastX += dx;
                    lastY += dy;
                    // Clamping keeps the point inside the area; for example, 0.99 + 0.019 = 1.009
                    // becomes 1.0.
                    if (lastX < 0.0f) {    //判断是否到了界面边界，限定手机激光笔显示在界面内部，而不出界
                        lastX = 0.0f;
                    }
                    if (lastX > 1.0f) {
                        lastX = 1.0f;
                    }
                    if (lastY < 0.0f) {
                        lastY = 0.0f;
                    }
                    if (lastY > 1.0f) {
                        lastY = 1.0f;
                    }
                    lastYaw = angleXZ;    //当前偏角赋给上一次的值
                    lastPitch = angleYZ;

                    // Each reading adds only the turn since the one before. Moves are sent at most
                    // once every INTERNAL ms, which is about 60 per second.
                    lastTime = curTime;
                    // Skipped sends lose nothing, because lastX and lastY keep accumulating and
                    // the next send carries the latest point.
                    if((curTime - mLastSendTime) >= INTERNAL){
                        new PowerPointCommand().laserMove(lastX, lastY);
                        mLastSendTime = curTime;
                    }
                }
            }
        }
    }

    /**
     * 手势识别
     */
    private static class MyGestureListener implements GestureDetector.OnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            BDLog.i(TAG, "onDown");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            BDLog.i(TAG, "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            BDLog.i(TAG, "onSingleTapUp");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            BDLog.i(TAG, "onScroll");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            BDLog.i(TAG, "onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            BDLog.i(TAG, "onFling");
            // Both velocities are in pixels per second. A fling counts only if its vertical speed
            // exceeds half the screen height per second and its horizontal speed is at most |vy| /
            // 0.58. On a 1920 px screen the threshold is 960; vy = -1500 with vx = 2000 passes,
            // since 2000 ≤ 2586, and an upward fling (negative vy) goes to the next page.
            float totalDistance = 0.5f * LocalDisplay.SCREEN_HEIGHT_PIXELS;
            if(velocityY < -totalDistance
                    && (Math.abs(velocityX) <= Math.abs(velocityY) / 0.58f) ){
                new PowerPointCommand().nextPage();
            } else if(velocityY > totalDistance
                    && (Math.abs(velocityX) <= Math.abs(velocityY) / 0.58f) ){
                new PowerPointCommand().prePage();
            }
            return false;
        }
    }

    /**
     * 激光笔
     */
    class MyOntouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            BDLog.i(TAG, "onTouch");
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_MOVE:
                    BDLog.i(TAG, "onTouch move");
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    BDLog.i(TAG, "onTouch outside");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    BDLog.i(TAG, "onTouch cancel");
                    // A cancelled press ends the laser as a lift does.
                case MotionEvent.ACTION_UP:
                    BDLog.i(TAG, "onTouch up");
                    if(SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP && bStart){
                        bStart = false;
                        mSensorManager.unregisterListener(mSensorEventListener);
                        new PowerPointCommand().laserUp();
                    }
                    break;
            }
            mDetector.onTouchEvent(event);
            return false;
        }
    }

    /**
     * 激光笔
     */
    class MyOnclickListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            BDLog.i(TAG, "onTouch");
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_MOVE:
                    BDLog.i(TAG, "onTouch move");
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    BDLog.i(TAG, "onTouch outside");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    BDLog.i(TAG, "onTouch cancel");
                    // A cancelled press ends the laser as a lift does.
                case MotionEvent.ACTION_UP:
                    BDLog.i(TAG, "onTouch up");
                    if(SINetWorkHelper.INSTANCE.getSessionType() == CommonDefine.SESSION_UDP && bStart){
                        bStart = false;
                        mSensorManager.unregisterListener(mSensorEventListener);
                        new PowerPointCommand().laserUp();
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * 设置备注
     *
     * @param note
     */
    private void setNote(String note) {
        BDLog.i(TAG, "setNote:%s", note);
        // Note events can arrive before onCreateView has looked up the views.
        if (mNoteZone == null) {
            return;
        }
        // Mode 1 shows the note layout, or the plain layout when the note is empty; mode 2 shows
        // only the click zone; any other value leaves visibility unchanged.
        if (1 == GlobalData.INSTANCE.getPPTChangePage()) {
            ReportHelper.reportPPTSetting(0);
            mClickZoneWithoutNote.setVisibility(View.INVISIBLE);
            if (!note.isEmpty()) {
                mNoteZone.setText(note);
                // Height is zero before layout; the guard also prevents division by a zero line
                // height. Example: 600 px / 48 px per line = 12 lines, with integer division
                // dropping the half line.
                if (mNoteZone.getHeight() > 0 && mNoteZone.getLineHeight() > 0) {
                    int heightTotal = mNoteZone.getHeight();
                    int heightOneLine = mNoteZone.getLineHeight();
                    int maxLine = heightTotal / heightOneLine;
                    BDLog.i(TAG, "maxline : %d", maxLine);
                    mNoteZone.setMaxLines(maxLine);
                }
                mZoneWithNote.setVisibility(View.VISIBLE);
                mZoneWithoutNote.setVisibility(View.INVISIBLE);
            } else {
                mZoneWithNote.setVisibility(View.INVISIBLE);
                mZoneWithoutNote.setVisibility(View.VISIBLE);
            }
        } else if (2 == GlobalData.INSTANCE.getPPTChangePage()) {
            ReportHelper.reportPPTSetting(1);
            mZoneWithNote.setVisibility(View.INVISIBLE);
            mZoneWithoutNote.setVisibility(View.INVISIBLE);
            mClickZoneWithoutNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化页数
     *
     * @param total 总页数
     * @param current 当前页码
     */
    private void setPageNum(int total, int current) {
        if(mTotalPageNum == null || mCurrentPageNum == null){
            return;
        }
        mTotalPageNum.setText("/" + total);
        // The current page is capped at the total: total 10 and current 3 shows "3", while current
        // 12 shows "10".
        mCurrentPageNum.setText(total > current ? (current + "") : (total + ""));
    }

    /**
     * 设置计时器的时间
     * @param time 时间秒数
     */
    private void setTime(int time){
        // Example: 3725 s gives 1 h, 62 % 60 = 2 min and 5 s, shown as "01:02:05"; more than 99
        // hours gives three hour digits.
        playedTime = time;
        int hour = time / 60 / 60;
        int minute = time / 60 % 60;
        int second = time % 60;
        String strHour = hour < 10 ? ("0" + hour) : ("" + hour);
        String strMinute = minute < 10 ? ("0" + minute) : ("" + minute);
        String strSecond = second < 10 ? ("0" + second) : ("" + second);
        mClock.setText(strHour + ":" + strMinute + ":" + strSecond);
    }

    /**
     * 开始计时
     */
    public void startTimer(){
        // Resets the clock to zero and posts the first tick one second later; onHiddenChanged
        // calls this each time the fragment is shown.
        setTime(0);
        mTimeHandler.postDelayed(runnable, 1000);
    }

    /**
     * hide or show
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        // Showing restarts the clock from zero; hiding stops the ticks and reports the elapsed
        // time in milliseconds.
        if(!hidden){
            BDLog.i(TAG, "onHiddenChanged not hide");
            startTimer();
        }else{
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

    /**
     * 锁屏
     * @param lock true 锁屏 false 唤醒屏幕
     */
    public void lockScreenLight(boolean lock){
        // true maps to the base class's pause() and false to its resume().
        if(lock) {
            super.pause();
            BDLog.i(TAG, "PPTPlayingFragment lock screen light");
        }
        else{
            super.resume();
            BDLog.i(TAG, "PPTPlayingFragment unlock screen light");
        }
    }

    @Override
    public void onPause() {
        BDLog.i(TAG, "onPause");
        super.onPause();
        // Runs after super.onPause, so every pause goes through the base class's pause() as well.
        lockScreenLight(true);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops note and page events before teardown;
        // removeCallbacksAndMessages(null) then clears every pending clock tick.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        if(mTimeHandler != null){
            mTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * MAIN delivery lets the handlers touch views whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNoteEvent(PPTNoteEvent event){ setNote(event.note); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePageEvent(PPTPageInfoEvent event){ setPageNum(event.totalPages, event.current); }

    /**
     * Immutable carrier posted through EventBus and consumed by handleNoteEvent.
     */
    public static class PPTNoteEvent{
        public final String note;

        public PPTNoteEvent(String note){
            this.note = note;
        }
    }

    /**
     * The constructor takes (current, total) while setPageNum takes (total, current); the handler
     * maps the fields by name.
     */
    public static class PPTPageInfoEvent{
        public final int current;
        public final int totalPages;

        public PPTPageInfoEvent(int current, int total){
            this.current = current;
            this.totalPages = total;
        }
    }
}
