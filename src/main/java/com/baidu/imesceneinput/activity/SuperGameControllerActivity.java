/*
 * Runs a full-screen game controller whose controls are built at runtime from the
 * joystick_super.json asset and reached through the GameViewHolder stored as the created view's
 * tag. Presses on the direction view and on the A, B, X, Y, start and select buttons become
 * GameKeyEvent posts on the default EventBus. handleGameKeyEvent turns each of these into a
 * SuperGameControllerCmd key send. Network callbacks are also turned into events, so reconnect
 * loading, timeouts and quits are handled on the main thread, mostly ending in finishGame.
 * Settings changes swap the visible controls in place, and a three-page help pager can be shown
 * over them.
 */
package com.baidu.imesceneinput.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avocarrot.json2view.DynamicView;
import com.avocarrot.json2view.DynamicViewId;
import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.LoadingDialogFragment;
import com.baidu.imesceneinput.fragment.game.SuperGameMenuFragment;
import com.baidu.imesceneinput.game.DirectionView;
import com.baidu.imesceneinput.game.GameButton;
import com.baidu.imesceneinput.game.OnGameClickListener;
import com.baidu.imesceneinput.net.INetCallBack;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.SuperGameControllerCmd;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.FileUtil;
import com.baidu.imesceneinput.utils.LocalDisplay;
import com.baidu.imesceneinput.utils.VersionHelper;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers both with EventBus and as an SINetWorkHelper callback handler in onCreate, and
 * unregisters both in onDestroy. OnTimeOutListener lets the reconnect loading dialog report its
 * 15000 ms timeout back to this activity.
 */
public class SuperGameControllerActivity extends SIBaseActivity implements INetCallBack,
        LoadingDialogFragment.OnTimeOutListener {


    /**
     * Tells which direction view is live: true picks the rocker from the holder and false picks
     * the direction pad. It is compared with GlobalData to detect a settings change.
     */
    private boolean mUseRocker = false;
    /**
     * True shows layout_abxy with the Min A/B buttons; false shows layout_ab with the Max A/B
     * buttons.
     */
    private boolean mFourBtn = false;
    /**
     * Set by onConnectLost and cleared by onConnecting, so the reconnect loading dialog is only
     * requested after a lost connection and not on a first connect.
     */
    private boolean mConnectLost = false;

    private ImageButton mGameBtnStart = null;
    private ImageButton mGameBtnSelect = null;
    private GameButton mGameBtnA = null;
    private GameButton mGameBtnB = null;
    private GameButton mGameBtnX = null;
    private GameButton mGameBtnY = null;
    private TextView mNoteView = null;
    private View mLayout2Btn = null;
    private View mLayout4Btn = null;
    private View mJoystickContentView = null;
    private DirectionView mGameBtnDirection = null;

    /**
     * Created only when the hint note is shown. It fires once after 3000 ms and is cancelled in
     * onDestroy if it exists.
     */
    private Timer mTimer = null;

    /**
     * Launched for a result with CommonDefine.GAME_REQUEST, so the setResult codes from finishGame
     * reach the calling activity's onActivityResult.
     */
    public static void startActivity(Activity activity){
        Intent intent = new Intent(activity, SuperGameControllerActivity.class);
        activity.startActivityForResult(intent, CommonDefine.GAME_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before setContentView, so the window setup comes first.
        // The screen is kept on only if the link is already connected when this screen opens.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);
        // Registered before the hint timer or the network callbacks can post anything to this
        // activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_supergamecontroler);
        SINetWorkHelper.INSTANCE.addCallBackHandler(this);
        // Order matters: initView fills the button fields that setListener reads, and initHelpView
        // must create mHelpViewPager before onBackPressed or onResume use it.
        initView();
        initHelpView();
        setListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity unhandled dismisses the connection hint early.
        if (mNoteView.getVisibility() == View.VISIBLE) {
            mNoteView.setVisibility(View.GONE);
        }
        return super.onTouchEvent(event);
    }

    private void initView() {
        mNoteView = (TextView) findViewById(R.id.tv_note);
        // The hint is shown only for a connected, non-UDP session. Tapping it consumes the touch
        // and hides it.
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED &&
                SINetWorkHelper.INSTANCE.getSessionType() != CommonDefine.SESSION_UDP) {
            mNoteView.setVisibility(View.VISIBLE);
            mNoteView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mNoteView.setVisibility(View.GONE);
                    return true;
                }
            });
            // Timer runs its task on a background thread, so the task posts HideHintEvent instead
            // of touching the view. handleHideHintEvent then hides the note on the main thread.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new HideHintEvent());
                }
            }, 3000);
        }
        FrameLayout fragmentContent = (FrameLayout) findViewById(R.id.fl_content);
        JSONObject jsonObject = null;
        try {
            // The layout is described in the asset JSON rather than XML. DynamicView builds it
            // into fragmentContent and attaches a GameViewHolder whose fields are matched by the
            // @DynamicViewId ids.
            jsonObject = new JSONObject(FileUtil.readAssetFile("joystick_super.json", this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJoystickContentView = DynamicView.createView(this, jsonObject, fragmentContent, GameViewHolder.class);

        fragmentContent.addView(mJoystickContentView);

        mGameBtnStart = (ImageButton) ((GameViewHolder)mJoystickContentView.getTag()).btnStart;
        mGameBtnSelect = (ImageButton) ((GameViewHolder)mJoystickContentView.getTag()).btnSelect;
        mLayout2Btn = ((GameViewHolder)mJoystickContentView.getTag()).layoutAB;
        mLayout4Btn = ((GameViewHolder)mJoystickContentView.getTag()).layoutABXY;

        // The initial layout follows the saved settings. The same branches are repeated in the two
        // change handlers below and must stay in step with this code.
        mFourBtn = GlobalData.INSTANCE.isFourBtn();
        mUseRocker = GlobalData.INSTANCE.isSuperGameRocker();

        if (mUseRocker) {
            // Both direction views live in the same layout; only the chosen one is made visible
            // and later gets a listener.
            mGameBtnDirection = (DirectionView) ((GameViewHolder)mJoystickContentView.getTag()).rocker;
        } else {
            mGameBtnDirection = (DirectionView) ((GameViewHolder)mJoystickContentView.getTag()).btnDirection;
        }

        if (mGameBtnDirection != null) {
            mGameBtnDirection.setVisibility(View.VISIBLE);
        }

        if (mFourBtn) {
            mLayout2Btn.setVisibility(View.INVISIBLE);
            mLayout4Btn.setVisibility(View.VISIBLE);
            mGameBtnA = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMinA;
            mGameBtnB = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMinB;
        } else {
            mLayout4Btn.setVisibility(View.INVISIBLE);
            mLayout2Btn.setVisibility(View.VISIBLE);
            mGameBtnA = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMaxA;
            mGameBtnB = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMaxB;
        }

        // X and Y exist only as Min buttons, so they are never swapped when the button count
        // changes.
        mGameBtnX = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMinX;
        mGameBtnY = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMinY;
    }

    /**
     * Each game control is null-checked before a listener is attached, so a holder field without a
     * view is skipped rather than dereferenced.
     */
    private void setListener() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportGamePadAction(1);
                SuperGameMenuFragment gameMenuFragment = SuperGameMenuFragment.newInstance();
                gameMenuFragment.setCancelable(true);
                gameMenuFragment.show(getSupportFragmentManager(), "superGameMenuFragment");
            }
        });
        findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportGamePadAction(3);
                showHelpView();
            }
        });

        if (mGameBtnStart != null) {
            // Start reports with 0, while select passes -1, which GameClickListener treats as no
            // report.
            mGameBtnStart.setOnClickListener(new GameClickListener("start", 0));
        }

        if (mGameBtnSelect != null) {
            mGameBtnSelect.setOnClickListener(new GameClickListener("select", -1));
        }

        if (mGameBtnA != null) {
            mGameBtnA.setOnGameKeyListener(new GameKeyClickListener("A"));
        }

        if (mGameBtnB != null) {
            mGameBtnB.setOnGameKeyListener(new GameKeyClickListener("B"));
        }

        if (mGameBtnX != null) {
            mGameBtnX.setOnGameKeyListener(new GameKeyClickListener("X"));
        }

        if (mGameBtnY != null) {
            mGameBtnY.setOnGameKeyListener(new GameKeyClickListener("Y"));
        }

        if (mGameBtnDirection != null) {
            mGameBtnDirection.setOnDirectionClickListener(new DirectionClickListener());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open help pager. Only when the pager is hidden does it report and
        // go through exitGame.
        if (mHelpViewPager.getVisibility() == View.VISIBLE) {
            closeHelpView();
        } else {
            ReportHelper.reportGamePadAction(2);
            exitGame();
        }
    }

    private void exitGame() {
        // With no connection there is nothing to interrupt, so the screen closes without asking
        // and without setting a result.
        if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            finish();
            return;
        }
        // The dialog is looked up by tag, so repeated back presses reuse one instance and show it
        // again only when it is not already added.
        AlertDialogFragment dialogFragment = (AlertDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("exitgame");

        if (dialogFragment == null) {
            dialogFragment = new AlertDialogFragment.Builder()
                    .setStyle(1)
                    .setCanCancel(true)
                    .setTitle("退出自定义手柄")
                    .setContent("当前操作可能中断对电脑上游戏的控制，是否要退出？")
                    .setSureText("退出")
                    .setCancelText("取消")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onSure() {
                            // Uses finish rather than finishGame, so no result code is set on this
                            // path.
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    })
                    .build();
            dialogFragment.show(getSupportFragmentManager(), "exitgame");
        } else {
            if (!dialogFragment.isAdded()) {
                dialogFragment.show(getSupportFragmentManager(), "exitgame");
            }
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDirViewChangeEvent(DirViewChangeEvent event) {
        // Nothing to do if the setting did not change or no direction view is live.
        if (mUseRocker == GlobalData.INSTANCE.isSuperGameRocker() || mGameBtnDirection == null) {
            return;
        }
        // The old view is hidden with GONE, and the new one gets a fresh DirectionClickListener
        // because setListener only wired the view chosen at startup.
        mGameBtnDirection.setVisibility(View.GONE);

        mUseRocker = GlobalData.INSTANCE.isSuperGameRocker();
        if (mUseRocker) {
            mGameBtnDirection = (DirectionView) ((GameViewHolder)mJoystickContentView.getTag()).rocker;
        } else {
            mGameBtnDirection = (DirectionView) ((GameViewHolder)mJoystickContentView.getTag()).btnDirection;
        }
        if (mGameBtnDirection != null) {
            mGameBtnDirection.setVisibility(View.VISIBLE);
            mGameBtnDirection.setOnDirectionClickListener(new DirectionClickListener());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBtnNumChangeEvent(BtnNumChangeEvent event) {
        // mFourBtn is a boolean that differs from the setting at this point, so flipping it gives
        // the same value as reading the new setting.
        if (mFourBtn == GlobalData.INSTANCE.isFourBtn()) {
            return;
        }
        mFourBtn = !mFourBtn;
        if (mFourBtn) {
            mLayout2Btn.setVisibility(View.INVISIBLE);
            mLayout4Btn.setVisibility(View.VISIBLE);
            mGameBtnA = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMinA;
            mGameBtnB = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMinB;
        } else {
            mLayout4Btn.setVisibility(View.INVISIBLE);
            mLayout2Btn.setVisibility(View.VISIBLE);
            mGameBtnA = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMaxA;
            mGameBtnB = (GameButton) ((GameViewHolder)mJoystickContentView.getTag()).btnMaxB;
        }
        // New listeners are attached because the swapped-in A and B buttons may never have been
        // wired.
        mGameBtnA.setOnGameKeyListener(new GameKeyClickListener("A"));
        mGameBtnB.setOnGameKeyListener(new GameKeyClickListener("B"));
    }

    /**
     * Posts an event only on the first connecting callback after a loss, so showLoading is
     * requested once per reconnect.
     */
    @Override
    public void onConnecting() {
        if (mConnectLost) {
            mConnectLost = false;
            EventBus.getDefault().post(new ConnectingEvent());
        }
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onRemoteMsg(JsonObject jsonObject) {

    }

    /**
     * Network callbacks only post events. The work runs in the MAIN-mode subscribers, so it is on
     * the UI thread whatever thread the callback came from.
     */
    @Override
    public void onConnectFailed() {
        EventBus.getDefault().post(new ConnectFailedEvent());
    }

    @Override
    public void onConnectLost() {
        mConnectLost = true;
    }

    @Override
    public void onConnectSuccess() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnecting(ConnectingEvent event) {
        // showLoading itself returns early if the activity is paused or the link is already back.
        showLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRemoteDisconnectEvent(RemoteDisconnectEvent event) {
        finish();
    }

    /**
     * Sets the result for the caller before closing: for example, GAME_RESULT_DISCONNECT after a
     * failed connect or CLIENT_QUIT after an error or quit.
     */
    private void finishGame(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onRemoteDisconnect() {
        EventBus.getDefault().post(new RemoteDisconnectEvent());
    }

    @Override
    public void onErrorMsg(String error) {
        // An error message is handled like a quit: QuitEvent ends the screen with CLIENT_QUIT.
        BDLog.i("Game", "Received error");
        EventBus.getDefault().post(new QuitEvent());
    }

    @Override
    public void onTimeOut() {
        // Called by the loading dialog when its 15000 ms run out.
        EventBus.getDefault().post(new LoadingTimeoutEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConnectFailedEvent(ConnectFailedEvent event) {
        dismissLoading();
        finishGame(CommonDefine.GAME_RESULT_DISCONNECT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoadingTimeoutEvent(LoadingTimeoutEvent event) {
        dismissLoading();
        // If the link came back in the meantime, only the dialog is dismissed and the controller
        // stays open.
        if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
            finishGame(CommonDefine.GAME_RESULT_DISCONNECT);
        }
    }

    /**
     * No thread mode is given, so the command is sent on whichever thread posted the event. Every
     * GameKeyEvent post in this class comes from a touch or click listener.
     */
    @Subscribe
    public void handleGameKeyEvent(GameKeyEvent event) {
        new SuperGameControllerCmd().sendKeyEvent(event.getKeyName(), event.getKeyAction());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleHideHintEvent(HideHintEvent event) {
        if (mNoteView.getVisibility() == View.VISIBLE) {
            mNoteView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleQuitEvent(QuitEvent event) {
        finishGame(CommonDefine.CLIENT_QUIT);
    }

    @Override
    public void onQuit() {
        EventBus.getDefault().post(new QuitEvent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINetWorkHelper is told of every resume. The help pager opens automatically only on the
        // first visit, after which the GlobalData flag is cleared.
        SINetWorkHelper.INSTANCE.onResume();
        if (GlobalData.INSTANCE.isFirstInGameSetPage()) {
            ReportHelper.reportGamePadAction(5);
            showHelpView();
            GlobalData.INSTANCE.setFirstInGameSetPage(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops event delivery to a destroyed activity. The timer is
        // cancelled, so a pending hint hide is dropped.
        EventBus.getDefault().unregister(this);
        SINetWorkHelper.INSTANCE.removeCallBackHandler(this);
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Game Help View
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private RadioGroup mHelpViewDots;
    private ViewPager mHelpViewPager;
    private HelpPageAdapter mHelpPageAdapter;

    /**
     * help page
     *
     */
    private class HelpPageAdapter extends PagerAdapter {
        /**
         * Holds the pages in add order, so pager position i is list index i. Pages are never
         * removed from the list.
         */
        private LinkedList<View> mViewPages =  new LinkedList<View>();
        void addView(View v) {
            mViewPages.add(v);
        }

        @Override
        public int getCount() {
            return mViewPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the View itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same stored View is added and removed as the pager scrolls, so pages are reused
            // rather than re-inflated.
            container.addView( mViewPages.get(position));
            return mViewPages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewPages.get(position));
        }
    }

    private void initHelpView() {
        mHelpViewDots = (RadioGroup) findViewById(R.id.helpview_dots);
        mHelpViewDots.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                // Maps the checked dot back to its index among the group's children and jumps the
                // pager there without animation.
                for(int i = 0; i < mHelpViewDots.getChildCount(); i++) {
                    if(mHelpViewDots.getChildAt(i).getId() == checkedId) {
                        mHelpViewPager.setCurrentItem(i, false);
                        break;
                    }
                }
            }
        });
        mHelpViewPager = (ViewPager) findViewById(R.id.vp_help);
        mHelpViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The reverse link: selecting page i checks dot i. getChildAt returns null while
                // no dots exist yet, hence the check.
                RadioButton btn = (RadioButton) mHelpViewDots.getChildAt(position);
                if(btn != null) {
                    btn.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mHelpPageAdapter = new HelpPageAdapter();

        // Inflated with a null parent, so layout params come from the pager when each page is
        // added.
        View view1 = this.getLayoutInflater().inflate(R.layout.game_helppage1, null);
        View view2 = this.getLayoutInflater().inflate(R.layout.game_helppage2, null);
        View view3 = this.getLayoutInflater().inflate(R.layout.game_helppage3, null);
        // Only the last page has the button that closes the help.
        View iKnowButton = view3.findViewById(R.id.btn_gamekown);
        iKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHelpView();
            }
        });

        mHelpPageAdapter.addView(view1);
        mHelpPageAdapter.addView(view2);
        mHelpPageAdapter.addView(view3);
        mHelpViewPager.setAdapter(mHelpPageAdapter);
    }

    private void showHelpView() {
        // Dots are created lazily on the first show, one per adapter page (three here). Each is 10
        // dp square with 10 dp left and right margins, and later shows reuse them.
        if(mHelpViewDots.getChildCount() == 0) {
            int margin = LocalDisplay.dp2px(10);
            for (int i = 0; i < mHelpPageAdapter.getCount(); i++) {
                RadioButton rb = (RadioButton) this.getLayoutInflater().inflate(R.layout.explan_dot_item, null);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(margin, margin);
                params.setMargins(margin, 0, margin, 0);
                rb.setLayoutParams(params);
                mHelpViewDots.addView(rb);
            }
        }
        // Checking the first dot also fires the dot listener, which selects page 0. The explicit
        // setCurrentItem covers the case where that dot was already checked and no change event
        // fires.
        if(mHelpViewDots.getChildCount() > 0) {
            ((RadioButton)mHelpViewDots.getChildAt(0)).setChecked(true);
            mHelpViewPager.setCurrentItem(0, false);
            mHelpViewDots.setVisibility(View.VISIBLE);
            mHelpViewPager.setVisibility(View.VISIBLE);
        }
    }

    private void closeHelpView() {
        // Uses INVISIBLE, which onBackPressed treats as closed since it tests for VISIBLE.
        // Resetting to page 0 makes the next show start at the first page.
        mHelpViewDots.setVisibility(View.INVISIBLE);
        mHelpViewPager.setVisibility(View.INVISIBLE);
        mHelpViewPager.setCurrentItem(0, false);
    }

    private class DirectionClickListener extends DirectionView.OnDirectionClickListener {

        @Override
        public void onKeyTouch(View v, String key, String action) {
            // On down, the key sound plays even when the press is then dropped by the network or
            // version check.
            if (action.compareTo("down") == 0) {
                onKeySound(v);
                if (!checkNetWork() || !VersionHelper.checkPCVersion("2.0.0.0")) {
                    return;
                }
            }
            // Up events are forwarded without any check, so a release is sent even if its down was
            // blocked. Other actions are ignored.
            if ("down".equals(action) || "up".equals(action)) {
                EventBus.getDefault().post(new GameKeyEvent(key, action));
            }
        }
    }

    private class GameClickListener extends OnGameClickListener {
        private String mKey;
        private int mReportNum;
        /**
         * A reportNum of -1 means the click is sent but not reported.
         */
        GameClickListener(String key, int reportNum) {
            mKey = key;
            mReportNum = reportNum;
        }

        @Override
        protected void onKeyClick(View v) {
            if (checkNetWork() && VersionHelper.checkPCVersion("2.0.0.0")) {
                // Only a down is sent for start and select; no matching up is posted.
                EventBus.getDefault().post(new GameKeyEvent(mKey, "down"));
                if (mReportNum != -1) {
                    ReportHelper.reportGamePadAction(mReportNum);
                }
            }
        }
    }

    private class GameKeyClickListener extends GameButton.OnGameKeyListener {
        private String mStrKey;

        GameKeyClickListener(String key) {
            mStrKey = key;
        }

        @Override
        public void onKeyTouch(View v, String action) {
            // Down is gated by the network and version checks and always returns here. The second
            // test below therefore only passes for up, which is forwarded unchecked.
            if ("down".equals(action)) {
                if (checkNetWork() && VersionHelper.checkPCVersion("2.0.0.0")) {
                    EventBus.getDefault().post(new GameKeyEvent(mStrKey, action));
                }
                return;
            }
            if ("down".equals(action) || "up".equals(action)) {
                EventBus.getDefault().post(new GameKeyEvent(mStrKey, action));
            }
        }
    }

    /**
     * Returns true when connected. Otherwise it shows a reused connfailed dialog and returns
     * false, so callers drop the key press.
     */
    private boolean checkNetWork() {
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            return true;
        }
        AlertDialogFragment dialogFragment = (AlertDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("connfailed");
        if (dialogFragment == null) {
            dialogFragment = new AlertDialogFragment.Builder()
                    .setStyle(1)
                    .setTitle("电脑未连接")
                    .setContent("请连接电脑后尝试该功能")
                    .setSureText("取消")
                    .setCancelText("连接电脑")
                    .setListener(new AlertDialogFragment.OnDialogClickListener() {
                        // The sure callback only logs; the cancel callback is the one that opens
                        // ConnectActivity.
                        @Override
                        public void onSure() {
                            Log.i("game", "cancel");
                        }

                        @Override
                        public void onCancel() {
                            Log.i("game", "conn to pc");
                            Intent intent = new Intent(SuperGameControllerActivity.this, ConnectActivity.class);
                            startActivity(intent);
                        }
                    })
                    .build();
            dialogFragment.show(getSupportFragmentManager(), "connfailed");
        } else {
            if (!dialogFragment.isAdded()) {
                dialogFragment.show(getSupportFragmentManager(), "connfailed");
            }
        }
        return false;
    }

    private void dismissLoading() {
        LoadingDialogFragment dialogFragment = (LoadingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("connect");
        // dismissAllowingStateLoss lets this run from an event after the state is saved without
        // throwing.
        if (dialogFragment != null && dialogFragment.isAdded()) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    private void showLoading() {
        if (isPause() || SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
            return;
        }
        LoadingDialogFragment dialogFragment = (LoadingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("connect");
        if (dialogFragment == null) {
            // The 15000 ms timeout calls back onTimeOut on this activity, which posts
            // LoadingTimeoutEvent.
            dialogFragment = LoadingDialogFragment.newInstance(getResources().getString(R.string.str_reconnecting), 15000);
            dialogFragment.setOnTimeOutListener(this);
            dialogFragment.show(getSupportFragmentManager(), "connect");
        } else {
            if (!dialogFragment.isAdded()) {
                dialogFragment.show(getSupportFragmentManager(), "connect");
            }
        }
    }

    /**
     * Holds an immutable key name and action. Key names are the DirectionView keys or A, B, X, Y,
     * start and select.
     */
    private static class GameKeyEvent {
        private final String keyName;
        private final String keyAction;

        GameKeyEvent(String keyName, String action) {
            this.keyName = keyName;
            this.keyAction = action;
        }

        public String getKeyName() {
            return keyName;
        }

        public String getKeyAction() {
            return keyAction;
        }
    }

    /**
     * Marker events carrying no data; only their type selects the subscriber. BtnNumChangeEvent
     * and DirViewChangeEvent are public and are not posted in this class.
     */
    private static class ConnectFailedEvent {}
    private static class RemoteDisconnectEvent {}
    private static class HideHintEvent {}
    private static class LoadingTimeoutEvent {}
    public static class BtnNumChangeEvent {}
    public static class DirViewChangeEvent {}
    public static class ConnectingEvent {}
    private static class QuitEvent {}

    public static class GameViewHolder {
        @DynamicViewId(id = "btn_select")
        public View btnSelect;
        @DynamicViewId(id = "btn_direction")
        public View btnDirection;
        @DynamicViewId(id = "btn_rocker_direction")
        public View rocker;
        @DynamicViewId(id = "btn_start")
        public View btnStart;

        @DynamicViewId(id = "layout_abxy")
        public View layoutABXY;
        @DynamicViewId(id = "layout_ab")
        public View layoutAB;

        @DynamicViewId(id = "btn_MinA")
        public View btnMinA;
        @DynamicViewId(id = "btn_MinB")
        public View btnMinB;
        @DynamicViewId(id = "btn_MinX")
        public View btnMinX;
        @DynamicViewId(id = "btn_MinY")
        public View btnMinY;

        @DynamicViewId(id = "btn_MaxA")
        public View btnMaxA;
        @DynamicViewId(id = "btn_MaxB")
        public View btnMaxB;
    }

}
