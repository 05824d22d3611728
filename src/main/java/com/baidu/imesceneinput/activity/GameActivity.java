/*
 * Runs a touch game-controller screen. It builds a button layout from a JSON asset chosen by the
 * game's type and wires each control to post GameKeyEvent on EventBus. handleGameKeyEvent reports
 * each event and forwards it to the host through GameControllerCommand, and motion sensors feed
 * per-game listeners. Network callbacks from SINetWorkHelper are re-posted as events so their UI
 * work runs in MAIN-thread handlers. EventBus and the network callback are registered in onCreate
 * and removed in onDestroy, while sensor listeners follow onResume and onPause. The screen
 * finishes with a result code for the caller when the connection fails or the host closes the
 * game.
 */
package com.baidu.imesceneinput.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.avocarrot.json2view.DynamicView;
import com.avocarrot.json2view.DynamicViewId;
import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.Pojo;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.LoadingDialogFragment;
import com.baidu.imesceneinput.fragment.game.GameMenuFragment;
import com.baidu.imesceneinput.game.DirectionView;
import com.baidu.imesceneinput.game.FruitNinjaSensorEventListener;
import com.baidu.imesceneinput.game.GameButton;
import com.baidu.imesceneinput.game.OnGameClickListener;
import com.baidu.imesceneinput.game.RoadRashSensorEventListener;
import com.baidu.imesceneinput.game.SimpleMouseTouchListener;
import com.baidu.imesceneinput.game.TempleRunSensorEventListener;
import com.baidu.imesceneinput.game.TempleRunTouchListener;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.GameControllerCommand;
import com.baidu.imesceneinput.utils.AnimationUtil;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.FileUtil;
import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public final class GameActivity extends SIBaseActivity implements INetCallBack, LoadingDialogFragment.OnTimeOutListener {

    /**
     * Holds either the rocker or the cross-pad view from the holder, depending on mUseRocker.
     * handleDirectionViewChangeEvent swaps it at runtime.
     */
    private DirectionView mGameBtnDirection;
    private ImageButton mGameBtnStart;
    private GameButton mGameBtnA;
    private GameButton mGameBtnB;
    private View mJoystickContentView;
    private ImageView mIvDirection;
    /**
     * Read from saved state or from the launching intent in onCreate. Nearly every method branches
     * on its type or id, so it must be set before initView runs.
     */
    private Pojo.GameInfo mGameInfo;
    /**
     * Long-lived command object for sound and refresh. Key events and close requests build a fresh
     * GameControllerCommand per send instead.
     */
    private GameControllerCommand mGameControllerCommand;
    private ImageButton mGameBtnSelect;
    private View mTouchZone;
    private ImageButton mGameBtnProp;
    /**
     * True when the rocker, rather than the cross pad, is the active direction control. It starts
     * from GlobalData and is forced true for game id 14.
     */
    private boolean mUseRocker;
    private View mMouseControlBtn;
    private View mLaserClose;
    private TextView mHint;
    private View mButtonM;
    private FrameLayout mFragmentContent;
    private View mActionBarCover;
    private GameButton mGameBtnY;

    /**
     * Stores the game info under its class name, which is the key onCreate reads when there is no
     * saved state. The result comes back to the caller under CommonDefine.GAME_REQUEST.
     */
    public static void startActivityForResult(Activity activity, Pojo.GameInfo gameInfo) {
        Intent intent = new Intent(activity.getApplicationContext(), GameActivity.class);
        intent.putExtra(Pojo.GameInfo.class.getName(), gameInfo);
        activity.startActivityForResult(intent, CommonDefine.GAME_REQUEST);
    }

    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private Sensor mGyroscopeSensor = null;
    /**
     * Created once by initSensor and kept across pause and resume. Only its registration is
     * toggled.
     */
    private SensorEventListener mSensorEventListener = null;
    /**
     * Non-null only after the user confirmed exit. handleGameClosedEvent uses that to tell a user
     * exit from a host-side close.
     */
    private Timer mGameCloseTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because
        // Android rejects requestWindowFeature once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // A recreated activity takes the game info from the "gameinfo" entry written by
        // onSaveInstanceState; a fresh start takes it from the intent extra.
        if (null != savedInstanceState) {
            mGameInfo = (Pojo.GameInfo) savedInstanceState.getSerializable("gameinfo");
        } else {
            mGameInfo = (Pojo.GameInfo) this.getIntent().getSerializableExtra(Pojo.GameInfo.class.getName());
        }

        // Types 3 and 4 use the portrait layout; onResume locks the orientation to match.
        if (mGameInfo.getType() == 3 || mGameInfo.getType() == 4) {
            setContentView(R.layout.activity_game_protrait);
        } else {
            setContentView(R.layout.activity_game);
        }
        // initView must run before setListener, since setListener wires the views that initView
        // pulls from the JSON layout.
        initView();
        mGameControllerCommand = new GameControllerCommand(mGameInfo.getId());
        setListener();
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);
        // The one-shot timer fires on a background thread after 3000 ms. It posts an event instead
        // of touching mHint, so handleHideHintEvent hides the hint on the main thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new HideHintEvent());
            }
        }, 3000);
        // Silences the host's game sound at start when the global setting has it off. SoundEvent
        // can toggle it later.
        if(!GlobalData.INSTANCE.getGamePCSound()){
            mGameControllerCommand.closeSound();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same "gameinfo" key that onCreate reads back on recreation.
        outState.putSerializable("gameinfo", mGameInfo);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
        super.onDestroy();
        // Close retries still running stop with the activity.
        if (mGameCloseTimer != null) {
            mGameCloseTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensors are unregistered on pause and re-registered by initSensor in onResume, so the
        // listeners get no readings while the screen is in the background.
        SINetWorkHelper.INSTANCE.onPause();
        if (mSensorManager != null && mSensorEventListener != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @Override
    protected void onResume() {
        SINetWorkHelper.INSTANCE.onResume();
        // A resume without a live connection ends the screen with GAME_RESULT_DISCONNECT.
        if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            finishGame(CommonDefine.GAME_RESULT_DISCONNECT);
        }
        // The orientation is only re-requested when it differs, so a matching orientation causes
        // no extra request.
        int type = mGameInfo.getType();
        if (type == 3 || type == 4) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        super.onResume();
        // Runs after super.onResume and on every resume, because onPause always unregisters the
        // sensor listener.
        initSensor();
    }

    private void initView() {
        mActionBarCover = findViewById(R.id.action_bar_cover);
        mHint = (TextView) findViewById(R.id.tv_title);
        // Games 13 and 14 get a wider hint with a different text. Touching the hint hides it and
        // consumes the touch.
        if (mGameInfo.getId() == 14 || mGameInfo.getId() == 13) {
            mHint.setEms(13);
            mHint.setText(R.string.str_usectrlnote);
        }
        mHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHint.setVisibility(View.GONE);
                return true;
            }
        });

        mFragmentContent = (FrameLayout) findViewById(R.id.fl_content);
        JSONObject jsonObject = null;
        try {
              /*initialize view depend on  game's Type*/
            switch (mGameInfo.getType()) {
                case 1:
                    jsonObject = new JSONObject(FileUtil.readAssetFile("joystick_fc.json", this));
                    break;
                case 2:
                    jsonObject = new JSONObject(FileUtil.readAssetFile("joystick_roadrash.json", this));
                    break;
                case 3:
                    findViewById(R.id.rootLayout).setBackgroundResource(R.mipmap.game_temple_run_bg);
                    jsonObject = new JSONObject(FileUtil.readAssetFile("joystick_templerun.json", this));
                    break;
                case 4:
                    findViewById(R.id.rootLayout).setBackgroundResource(R.mipmap.game_temple_run_bg);
                    jsonObject = new JSONObject(FileUtil.readAssetFile("joystick_fruitninja.json", this));
                    break;
                case 5:
                    jsonObject = new JSONObject(FileUtil.readAssetFile("joystick_tank.json", this));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        // DynamicView builds the controls from the JSON into mFragmentContent. It fills a
        // SampleViewHolder, read back here through the view's tag. Holder fields can be null for
        // ids the chosen layout lacks, which is why setListener null-checks each view before use.
        mJoystickContentView = DynamicView.createView(this, jsonObject, mFragmentContent, SampleViewHolder.class);
        mFragmentContent.addView(mJoystickContentView);
        mGameBtnStart = (ImageButton) ((SampleViewHolder) mJoystickContentView.getTag()).btnStart;
        mGameBtnSelect = (ImageButton) ((SampleViewHolder) mJoystickContentView.getTag()).btnSelect;
        mGameBtnA = (GameButton) ((SampleViewHolder) mJoystickContentView.getTag()).btnA;
        mGameBtnB = (GameButton) ((SampleViewHolder) mJoystickContentView.getTag()).btnB;
        mTouchZone = ((SampleViewHolder) mJoystickContentView.getTag()).zoneTouch;
        mGameBtnProp = (ImageButton) ((SampleViewHolder) mJoystickContentView.getTag()).btnProp;
        mIvDirection = (ImageView) ((SampleViewHolder) mJoystickContentView.getTag()).ivDirection;
        mMouseControlBtn = ((SampleViewHolder) mJoystickContentView.getTag()).mouseControl;
        mLaserClose = ((SampleViewHolder) mJoystickContentView.getTag()).touchpadClose;
        mButtonM = ((SampleViewHolder) mJoystickContentView.getTag()).buttonM;
        mGameBtnY = (GameButton) ((SampleViewHolder) mJoystickContentView.getTag()).buttonY;
        mUseRocker = GlobalData.INSTANCE.isUseRocker();

        // Game 14 always uses the rocker, whatever the global setting says.
        if (mGameInfo.getId() == 14) {
            mUseRocker = true;
        }
        if (mUseRocker) {
            mGameBtnDirection = (DirectionView) ((SampleViewHolder) mJoystickContentView.getTag()).rocker;
        } else {
            mGameBtnDirection = (DirectionView) ((SampleViewHolder) mJoystickContentView.getTag()).btnDirection;
        }
        // Only the chosen direction control is made visible; the other one keeps whatever
        // visibility the JSON gave it.
        if (null != mGameBtnDirection) {
            mGameBtnDirection.setVisibility(View.VISIBLE);
        }
        // The select button is hidden for games whose info does not ask for it.
        if (!mGameInfo.isSelect() && null != mGameBtnSelect) {
            mGameBtnSelect.setVisibility(View.GONE);
        }

    }

    /**
     * Attaches input handlers to every view initView found. Each handler turns a press into a
     * GameKeyEvent, which handleGameKeyEvent forwards to the host. The name, type and value
     * strings sent differ by game id.
     */
    private void setListener() {
        // For game 13, a finger down on the whole content area sends a mouse left-button down and
        // starts the sensor listener. Lifting the finger stops it, unregisters it and sends the
        // matching up. Sensor input therefore flows only while the finger is down.
        if (null != mFragmentContent && mGameInfo.getId() == 13) {
            mFragmentContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            EventBus.getDefault().post(new GameKeyEvent("lbutton", "mouse", "down"));
                            ((FruitNinjaSensorEventListener) mSensorEventListener).start();
                            registerSensorListener();
                            hideHint();
                            break;
                        case MotionEvent.ACTION_UP:
                            ((FruitNinjaSensorEventListener) mSensorEventListener).stop();
                            mSensorManager.unregisterListener(mSensorEventListener);
                            EventBus.getDefault().post(new GameKeyEvent("lbutton", "mouse", "up"));
                            break;
                    }
                    return true;
                }
            });
        }

        // Back goes through onBackPressed, so it shows the exit confirmation rather than finishing
        // directly.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportGameClick(5);
                onBackPressed();
            }
        });
        findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportGameClick(1);
                GameMenuFragment gameMenuFragment = GameMenuFragment.newInstance(mGameInfo.getId());
                gameMenuFragment.setCancelable(true);
                gameMenuFragment.show(getSupportFragmentManager(), "gameMenuFragment");
            }
        });
        // Replay calls refreshGame directly instead of posting an event, so reportKeyEvent does
        // not see it; it is reported here with code 2 instead.
        findViewById(R.id.iv_replay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportGameClick(2);
                mGameControllerCommand.refreshGame();
            }
        });
        if (null != mGameBtnStart) {
            mGameBtnStart.setOnClickListener(new OnGameClickListener() {

                @Override
                protected void onKeyClick(View v) {
                    int id = mGameInfo.getId();
                    // Games 2 and 3 send start as a mouse click, and game 18 sends only a key
                    // down. All other games send a key click.
                    if (id == 2 || id == 3) {
                        EventBus.getDefault().post(new GameKeyEvent("start", "mouse", "click"));
                    } else if (id == 18) {
                        EventBus.getDefault().post(new GameKeyEvent("start", "key", "down"));
                    } else {
                        EventBus.getDefault().post(new GameKeyEvent("start", "key", "click"));
                    }
                }
            });
        }
        if (null != mGameBtnSelect) {
            mGameBtnSelect.setOnClickListener(new OnGameClickListener() {
                @Override
                protected void onKeyClick(View v) {
                    EventBus.getDefault().post(new GameKeyEvent("select", "key", "click"));
                }
            });
        }
        if (null != mGameBtnA) {
            mGameBtnA.setOnGameKeyListener(new GameButton.OnGameKeyListener() {

                @Override
                public void onKeyTouch(View v, String upOrDown) {
                    GameKeyEvent gameKeyEvent;
                    // Game 2 maps A to the up key; every other game sends A.
                    if (mGameInfo.getId() == 2) {
                        gameKeyEvent = new GameKeyEvent("up", "key", upOrDown);
                    } else {
                        gameKeyEvent = new GameKeyEvent("A", "key", upOrDown);
                    }
                    // Both branches post the same event. Only the values "down" and "up" are
                    // forwarded; any other value from GameButton is dropped.
                    if ("down".equals(upOrDown)) {
                        EventBus.getDefault().post(gameKeyEvent);
                    } else if ("up".equals(upOrDown)) {
                        EventBus.getDefault().post(gameKeyEvent);
                    }
                }
            });
        }
        if (null != mGameBtnB) {
            mGameBtnB.setOnGameKeyListener(new GameButton.OnGameKeyListener() {
                @Override
                public void onKeyTouch(View v, String upOrDown) {
                    int id = mGameInfo.getId();
                    GameKeyEvent gameKeyEvent;
                    // B maps to down for game 2 and to M for game 14; other games send B. As with
                    // A, only "down" and "up" values are forwarded.
                    if (id == 2) {
                        gameKeyEvent = new GameKeyEvent("down", "key", upOrDown);
                    } else if (id == 14) {
                        gameKeyEvent = new GameKeyEvent("M", "key", upOrDown);
                    } else {
                        gameKeyEvent = new GameKeyEvent("B", "key", upOrDown);
                    }
                    if ("down".equals(upOrDown)) {
                        EventBus.getDefault().post(gameKeyEvent);
                    } else if ("up".equals(upOrDown)) {
                        EventBus.getDefault().post(gameKeyEvent);
                    }
                }
            });
        }
        if (null != mGameBtnDirection) {
            mGameBtnDirection.setOnDirectionClickListener(new DirectionView.OnDirectionClickListener() {
                @Override
                public void onKeyTouch(View v, String key, String upOrDown) {
                    // The key sound plays once per press, on the down edge only. The key event is
                    // posted for every value, so the host sees both edges.
                    if (upOrDown.compareTo("down") == 0) {
                        onKeySound(v);
                    }
                    EventBus.getDefault().post(new GameKeyEvent(key, "key", upOrDown));
                }
            });
        }
        if (null != mTouchZone) {
            int type = mGameInfo.getType();
            // Type 3 leaves the touch zone visible with a listener that also gets the hint view.
            // Types 4 and 5 start with the zone hidden; the mouse-control button later slides it
            // in.
            if (type == 3) {
                mTouchZone.setOnTouchListener(new TempleRunTouchListener(mHint));
            } else if (type == 4 || type == 5) {
                mTouchZone.setVisibility(View.GONE);
                mTouchZone.setOnTouchListener(new SimpleMouseTouchListener());
            }
        }
        if (null != mGameBtnProp) {
            mGameBtnProp.setOnClickListener(new OnGameClickListener() {
                @Override
                protected void onKeyClick(View v) {
                    EventBus.getDefault().post(new GameKeyEvent("space", "key", "click"));
                }
            });
        }

        // Sends a click (up for game 14, M otherwise) and then, if a touch zone exists, slides it
        // in. The action bar cover is shown along with the zone so touches cannot reach the bar
        // underneath.
        if (null != mMouseControlBtn) {
            mMouseControlBtn.setOnClickListener(new OnGameClickListener() {
                @Override
                protected void onKeyClick(View v) {
                    hideHint();
                    ReportHelper.reportGameClick(8);
                    if (mGameInfo.getId() == 14) {
                        EventBus.getDefault().post(new GameKeyEvent("up", "key", "click"));
                    } else {
                        EventBus.getDefault().post(new GameKeyEvent("M", "key", "click"));
                    }
                    if (null != mTouchZone) {
                        mTouchZone.setVisibility(View.VISIBLE);
                        mTouchZone.setAnimation(AnimationUtil.moveToViewLocation());
                        if (mActionBarCover != null) {
                            mActionBarCover.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
        // Hides the zone on finger down rather than on click. Returning true consumes the whole
        // touch sequence, so nothing under the close view reacts.
        if (null != mLaserClose) {
            mLaserClose.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (null != mTouchZone) {
                            mTouchZone.setVisibility(View.GONE);
                            mTouchZone.setAnimation(AnimationUtil.moveToViewBottom());
                            if (mActionBarCover != null) {
                                mActionBarCover.setVisibility(View.GONE);
                            }
                        }
                    }
                    return true;
                }
            });
        }
        // Only acts when a touch zone exists. It hides the zone and cover, and only then sends the
        // M click.
        if (null != mButtonM) {
            mButtonM.setOnClickListener(new OnGameClickListener() {
                @Override
                protected void onKeyClick(View v) {
                    ReportHelper.reportGameClick(9);
                    if (null != mTouchZone) {
                        mTouchZone.setVisibility(View.GONE);
                        EventBus.getDefault().post(new GameKeyEvent("M", "key", "click"));
                        if (mActionBarCover != null) {
                            mActionBarCover.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // Y only sends a key for game 14, mapped to down. Other games ignore it.
        if (null != mGameBtnY) {
            mGameBtnY.setOnGameKeyListener(new GameButton.OnGameKeyListener() {
                @Override
                public void onKeyTouch(View v, String upOrDown) {
                    if (upOrDown.compareTo("down") == 0 || upOrDown.compareTo("up") == 0) {
                        if (mGameInfo.getId() == 14) {
                            EventBus.getDefault().post(new GameKeyEvent("down", "key", upOrDown));
                        }
                    }
                }
            });
        }
        // The cover swallows every touch so the toolbar beneath cannot be pressed while the touch
        // zone is open.
        if (null != mActionBarCover) {
            mActionBarCover.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Type 1 uses no sensors. For the others the sensor manager and accelerometer are looked up,
     * and a listener is created on the first call only: type 2 with threshold 4 and the direction
     * image, type 3, or type 4, which also takes the gyroscope. The listener is then registered.
     * This runs from onResume and when the host sends "max".
     */
    private void initSensor() {
        int type = mGameInfo.getType();
        if (type == 1) {//FC
            return;
        }
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (null == mSensorEventListener) {
            if (type == 2) {
                RoadRashSensorEventListener listener = new RoadRashSensorEventListener(mIvDirection);
                listener.setThresHold(4);
                mSensorEventListener = listener;
            } else if (type == 3) {
                mSensorEventListener = new TempleRunSensorEventListener();
            } else if (type == 4) {
                mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                mSensorEventListener = new FruitNinjaSensorEventListener();
            }
        }

        registerSensorListener();
    }

    /**
     * Type 4 registers both the accelerometer and the gyroscope at SENSOR_DELAY_GAME. Other sensor
     * types register only the accelerometer at SENSOR_DELAY_NORMAL.
     */
    private void registerSensorListener() {
        int type = mGameInfo.getType();
        if (type == 1) {
            return;
        }
        if (type == 4) {
            mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(mSensorEventListener, mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the screen directly; it only opens the exit confirmation.
        showExitGame();
    }

    /**
     * Runs when the rocker setting may have changed. If GlobalData now differs from mUseRocker, it
     * hides the current control, switches to the other holder view, shows it and re-attaches the
     * same direction listener that setListener uses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDirectionViewChangeEvent(DirectionViewChangeEvent event) {
        if (mUseRocker != GlobalData.INSTANCE.isUseRocker() && null != mGameBtnDirection) {
            mGameBtnDirection.setVisibility(View.GONE);
            mUseRocker = GlobalData.INSTANCE.isUseRocker();
            if (mUseRocker) {
                mGameBtnDirection = (DirectionView) ((SampleViewHolder) mJoystickContentView.getTag()).rocker;
            } else {
                mGameBtnDirection = (DirectionView) ((SampleViewHolder) mJoystickContentView.getTag()).btnDirection;
            }
            if (null != mGameBtnDirection) {
                mGameBtnDirection.setVisibility(View.VISIBLE);
                mGameBtnDirection.setOnDirectionClickListener(new DirectionView.OnDirectionClickListener() {
                    @Override
                    public void onKeyTouch(View v, String key, String upOrDown) {
                        //For direction press
                        if (upOrDown.compareTo("down") == 0) {
                            onKeySound(v);
                        }
                        EventBus.getDefault().post(new GameKeyEvent(key, "key", upOrDown));
                    }
                });
            }
        }
    }

    public static class ConnectingEvent {
    }

    public static class DirectionViewChangeEvent {

    }

    @Override
    public void onConnecting() {
        // The callback only posts an event; handleConnecting shows the loading dialog on the main
        // thread.
        EventBus.getDefault().post(new ConnectingEvent());
    }

    /**
     * DynamicView fills each field from the JSON view whose id matches the annotation. initView
     * and handleDirectionViewChangeEvent read the filled holder back from the created view's tag.
     */
    public static class SampleViewHolder {
        @DynamicViewId(id = "view_touchpad")
        public View zoneTouch;
        @DynamicViewId(id = "view_touchpad_close")
        public View touchpadClose;
        @DynamicViewId(id = "btn_A")
        public View btnA;
        @DynamicViewId(id = "btn_B")
        public View btnB;
        @DynamicViewId(id = "btn_M")
        public View buttonM;
        @DynamicViewId(id = "btn_Y")
        public View buttonY;
        @DynamicViewId(id = "btn_direction")
        public View btnDirection;
        @DynamicViewId(id = "btn_rocker_direction")
        public View rocker;
        @DynamicViewId(id = "btn_start")
        public View btnStart;
        @DynamicViewId(id = "btn_select")
        public View btnSelect;
        @DynamicViewId(id = "btn_prop")
        public View btnProp;
        @DynamicViewId(id = "btn_mouse_control")
        public View mouseControl;
        @DynamicViewId(id = "ivDirection")
        public View ivDirection;
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onRemoteMsg(JsonObject jsonObject) {
        try {
            // Only game-control messages for this game's id are handled. A missing field or wrong
            // type throws, and the exception is caught and printed below.
            if (jsonObject.get("pid").getAsInt() == CommonDefine.PID_GAMECONTROL && jsonObject.get("gid").getAsInt() == mGameInfo.getId()) {
                // A "close" value ends the screen through GameClosedEvent. "min" unregisters the
                // sensors and "max" re-registers them through initSensor.
                if (jsonObject.get("value").getAsString().compareTo("close") == 0) {
                    EventBus.getDefault().post(new GameClosedEvent());
                }
                if (jsonObject.get("value").getAsString().compareTo("min") == 0) {
                    EventBus.getDefault().post(new GameMinimizeEvent());
                } else if (jsonObject.get("value").getAsString().compareTo("max") == 0) {
                    initSensor();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnecting(ConnectingEvent event) {
        showLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleQuitEvent(ConnectQuitEvent event) {
        // Host quits and error messages both end the screen with CLIENT_QUIT.
        finishGame(CommonDefine.CLIENT_QUIT);
    }

    private static class ConnectFailedEvent {
    }

    @Override
    public void onConnectFailed() {
        EventBus.getDefault().post(new ConnectFailedEvent());
    }

    @Override
    public void onConnectLost() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectFailedEvent(ConnectFailedEvent event) {
        // A failed reconnect closes the loading dialog and returns GAME_RESULT_DISCONNECT.
        dismissLoading();
        finishGame(CommonDefine.GAME_RESULT_DISCONNECT);
    }

    private static class ConnectSuccessEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectSuccessEvent(ConnectSuccessEvent event) {
        dismissLoading();
    }

    @Override
    public void onConnectSuccess() {
        EventBus.getDefault().post(new ConnectSuccessEvent());
    }

    private static class RemoteDisconnectEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRemoteDisconnectEvent(RemoteDisconnectEvent event) {
        // A remote disconnect finishes without calling setResult, unlike the other exit paths.
        finish();
    }

    @Override
    public void onRemoteDisconnect() {
        EventBus.getDefault().post(new RemoteDisconnectEvent());
    }

    private static class ConnectQuitEvent {
    }

    @Override
    public void onErrorMsg(String errCode) {
        BDLog.i("Game", "Received error");
        EventBus.getDefault().post(new ConnectQuitEvent());
    }

    @Override
    public void onQuit() {
        EventBus.getDefault().post(new ConnectQuitEvent());
    }

    /**
     * Immutable key message: a key or button name, an input kind such as "key" or "mouse", and an
     * action such as "down", "up" or "click".
     */
    public static class GameKeyEvent {
        private final String name;
        private final String type;
        private final String value;

        public GameKeyEvent(String name, String type, String value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Uses EventBus's default posting mode, so it runs on whichever thread posted the event. Game
     * id 0 sends nothing. Each send uses a new GameControllerCommand for the current game id.
     */
    @Subscribe
    public void handleGameKeyEvent(GameKeyEvent event) {
        if (mGameInfo.getId() != 0) {
            reportKeyEvent(event);
            new GameControllerCommand(mGameInfo.getId()).sendKeyEvent(event.getName(), event.getType(), event.getValue());
        }
    }

    /**
     * Only start, refresh, voice and close are reported, with codes 0, 2, 3 and 4. Other key names
     * are sent without a report.
     */
    private void reportKeyEvent(GameKeyEvent event) {
        if (event.getName().compareTo("start") == 0) {
            ReportHelper.reportGameClick(0);
        } else if (event.getName().compareTo("refresh") == 0) {
            ReportHelper.reportGameClick(2);
        } else if (event.getName().compareTo("voice") == 0) {
            ReportHelper.reportGameClick(3);
        } else if (event.getName().compareTo("close") == 0) {
            ReportHelper.reportGameClick(4);
        }
    }

    private static class GameClosedEvent {
    }

    public static class GameCloseEvent {
    }

    public static class SoundEvent {
        private final boolean isOpen;

        public SoundEvent(boolean isOpen) {
            this.isOpen = isOpen;
        }

        public boolean isOpen() {
            return isOpen;
        }
    }

    /**
     * Sends closeGame at once and then every 1000 ms; a second request while the timer exists is
     * ignored. mTimes runs 0 to 3 without cancelling, and on the fifth run it is 4, so the timer
     * is cancelled. That run still sends, giving five sends in total.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGameCloseEvent(GameCloseEvent event) {
        if (mGameCloseTimer == null) {
            mGameCloseTimer = new Timer();
            mGameCloseTimer.schedule(new TimerTask() {
                int mTimes = 0;

                @Override
                public void run() {
                    if (mTimes > 3) {
                        mGameCloseTimer.cancel();
                    }
                    mTimes++;
                    new GameControllerCommand(mGameInfo.getId()).closeGame();
                }
            }, 0, 1000);
        }
    }

    /**
     * With a close timer running, the user asked to exit, so the retries stop and the screen
     * finishes. Without one, the host closed the game and the caller gets GAME_RESULT_CLOSED.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGameClosedEvent(GameClosedEvent event) {
        if (mGameCloseTimer != null) {
            mGameCloseTimer.cancel();
            finish();
        } else {
            finishGame(CommonDefine.GAME_RESULT_CLOSED);
        }
    }

    private void finishGame(int result) {
        // setResult must come before finish for the code to reach the caller's onActivityResult.
        setResult(result);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed, so any tap on an
        // empty area hides the hint.
        hideHint();
        return super.onTouchEvent(event);
    }

    @Override
    public void onTimeOut() {
        EventBus.getDefault().post(new LoadingTimeoutEvent());
    }

    private static class LoadingTimeoutEvent {

    }

    /**
     * dismissAllowingStateLoss lets this run even after the activity state has been saved, for
     * example when a failure or timeout event arrives late.
     */
    private void dismissLoading() {
        LoadingDialogFragment oldFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("connect");
        if (oldFragment != null && oldFragment.isAdded()) {
            oldFragment.dismissAllowingStateLoss();
        }
    }

    private void showExitGame() {
        // The dialog is looked up by its "exitgame" tag and reused, and it is shown only when not
        // already added, so repeated back presses never stack dialogs. Confirming posts
        // GameCloseEvent, which starts the close retries.
        AlertDialogFragment oldFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("exitgame");
        if (null == oldFragment) {
            oldFragment = new AlertDialogFragment.Builder()
                    .setStyle(1)
                    .setCanCancel(true)
                    .setTitle("\u9000\u51fa\u6e38\u620f")
                    .setContent("\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f")
                    .setSureText("\u9000\u51fa\u6e38\u620f")
                    .setCancelText("\u53d6\u6d88")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {

                        @Override
                        public void onSure() {
                            EventBus.getDefault().post(new GameCloseEvent());
                        }

                        @Override
                        public void onCancel() {

                        }
                    })
                    .build();
            oldFragment.show(getSupportFragmentManager(), "exitgame");
        } else if (!oldFragment.isAdded()) {
            oldFragment.show(getSupportFragmentManager(), "exitgame");
        }
    }

    /**
     * Default posting mode, so the sound command is sent on the poster's thread. It does nothing
     * if the command has not been created yet.
     */
    @Subscribe
    public void handleSoundEvent(SoundEvent event) {
        if (null != mGameControllerCommand) {
            if (event.isOpen()) {
                mGameControllerCommand.openSound();
            } else {
                mGameControllerCommand.closeSound();
            }
        }
    }

    private static class HideHintEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleHideHintEvent(HideHintEvent event) {
        hideHint();
    }

    private void hideHint() {
        // Safe to call repeatedly; it only changes the hint while it is visible.
        if (mHint.getVisibility() == View.VISIBLE) {
            mHint.setVisibility(View.GONE);
        }
    }

    static class GameRefreshEvent {
    }

    /**
     * Posted from outside this file's handlers. It refreshes through a fresh command object, in
     * the posting thread.
     */
    @Subscribe
    public void handleGameRefreshEvent(GameRefreshEvent event) {
        new GameControllerCommand(mGameInfo.getId()).refreshGame();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoadingTimeoutEvent(LoadingTimeoutEvent event) {
        dismissLoading();
        if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            finishGame(CommonDefine.GAME_RESULT_DISCONNECT);
        }
    }

    private static class GameMinimizeEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleGameMinimizeEvent(GameMinimizeEvent event) {
        // Besides unregistering, a type 2 listener is reset, so input held before minimising is
        // not carried over when "max" re-registers it.
        if (mSensorManager != null && mSensorEventListener != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        if (mSensorEventListener instanceof RoadRashSensorEventListener) {
            ((RoadRashSensorEventListener) mSensorEventListener).reset();
        }
    }

    private void showLoading() {
        // The reconnecting dialog appears only while the screen is in the foreground and the
        // connection is down. It is reused by its "connect" tag, as in showExitGame.
        if (!isPause() && SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            LoadingDialogFragment oldFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("connect");
            if (null == oldFragment) {
                // The 15000 ms timeout reports back through onTimeOut on this activity.
                oldFragment = LoadingDialogFragment.newInstance(getResources().getString(R.string.str_reconnecting), 15000);
                oldFragment.setOnTimeOutListener(this);
                oldFragment.show(getSupportFragmentManager(), "connect");
            } else if (!oldFragment.isAdded()) {
                oldFragment.show(getSupportFragmentManager(), "connect");
            }
        }
    }
}
