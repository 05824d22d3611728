/*
 * Turns an ImageButton into a round remote pad for a player on the connected computer.
 * getControlRegion maps each touch to one of five regions, the background image follows the
 * pressed region, and lifting the finger in the same region sends a PlayerCommand. A long press
 * starts a Timer that posts PlayerClickEvent through EventBus every 150 ms, and the main-thread
 * subscriber repeats the held direction until resetBtn ends the hold. Before any command,
 * onPlayerClick may show a one-time guide video dialog or a player notice instead.
 * setFragmentManager and setFatherFragment must be called before touches, and onDestroy
 * unregisters from EventBus.
 */
package com.baidu.imesceneinput.customerview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.fragment.AlertDialogFragment;
import com.baidu.imesceneinput.fragment.controler.VideoControllerFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.PlayerCommand;
import com.baidu.imesceneinput.utils.BDLog;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerControllerView extends ImageButton {

  public static final String TAG = "PlayerControllerView";
  /**
   * Region codes returned by getControlRegion, stored in mCurBtn and carried by PlayerClickEvent.
   */
  public static final int NONE_BTN = 0x00;
  public static final int UP_BTN = 0x01;
  public static final int DOWN_BTN = 0x02;
  public static final int LEFT_BTN = 0x03;
  public static final int RIGHT_BTN = 0x04;
  public static final int MID_BTN = 0x05;

  /**
   * Repeat timer of the current long press; resetBtn cancels it and each long press replaces it.
   */
  private Timer mTimer;
  private FragmentManager mFragmentManager;
  /**
   * Counts player notices in the current gesture; resetBtn sets it back to 0, so the notice shows
   * at most once per gesture.
   */
  private int mToastCount = 0;
  /**
   * Set from outside; when false, onPlayerClick may show the player notice instead of sending a
   * command.
   */
  private boolean isPcPlayerOk = false;
  /**
   * When true and the guide bit of the show-guide mask is clear, the next press opens the guide
   * video dialog.
   */
  private boolean isPcRadioOk = false;
  /**
   * True from the long press until resetBtn; while set, setCurBtn ignores region changes and
   * repeats are accepted.
   */
  private boolean isLongClick = false;
  private int mCurBtn = NONE_BTN;
  private VideoControllerFragment mFragment;

  public PlayerControllerView(Context context) {
    super(context);
    init();
  }

  public PlayerControllerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PlayerControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public PlayerControllerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  public boolean isPcPlayerOk() {
    return isPcPlayerOk;
  }

  public void setPcPlayerOk(boolean pcPlayerOk) {
    BDLog.i(TAG, "set pcplayer ok : %d", pcPlayerOk ? 1 : 0);
    isPcPlayerOk = pcPlayerOk;
  }

  public boolean isPcRadioOk() {
    return isPcRadioOk;
  }

  public void setPcRadioOk(boolean pcRadioOk) {
    isPcRadioOk = pcRadioOk;
  }

  public int getCurBtn() {
    return mCurBtn;
  }

  public void setCurBtn(int curBtn) {
    // While a long press is active the call returns before mCurBtn is assigned, so the held region
    // stays fixed; resetBtn clears isLongClick first so its reset to NONE_BTN still applies.
    if (curBtn != mCurBtn) {
      //长按的图标不变回来,避免闪烁
      if (isLongClick) return;
      onBtnChange(curBtn);
    }
    mCurBtn = curBtn;
  }

  public void setFragmentManager(FragmentManager mFragmentManager) {
    this.mFragmentManager = mFragmentManager;
  }

  public void setFatherFragment(Fragment mFragment) {
    // The cast fails unless the fragment is a VideoControllerFragment, which onPlayerClick and
    // showConnectFailed rely on.
    this.mFragment = (VideoControllerFragment) mFragment;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Without a connection the event is consumed without reaching super, so no click or long press
    // fires.
    if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
      showConnectFailed();
      return true;
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_HOVER_EXIT:
        BDLog.i(TAG, "ACTION_HOVER_EXIT");
        resetBtn();
        break;
      case MotionEvent.ACTION_CANCEL:
        BDLog.i(TAG, "ACTION_CANCEL");
        resetBtn();
        break;
      case MotionEvent.ACTION_DOWN:
        int btn = getControlRegion(event.getX(), event.getY());
        setCurBtn(btn);
        break;
      case MotionEvent.ACTION_UP:
        // A hold has already sent its repeats, so lifting only ends it.
        if (isLongClick) {
          resetBtn();
          break;
        }
        btn = getControlRegion(event.getX(), event.getY());
        // Lifting in a different region from the pressed one cancels the press without a command.
        if (btn != mCurBtn) {
          resetBtn();
          break;
        }
        setCurBtn(btn);
        if (mCurBtn != NONE_BTN) {
          BDLog.i(TAG, "press : %d", mCurBtn);
          onPlayerClick(mCurBtn);
        }
        resetBtn();
        break;
      case MotionEvent.ACTION_MOVE:
        btn = getControlRegion(event.getX(), event.getY());
        // Leaving the region resets to NONE_BTN, and every later move then differs or stays
        // NONE_BTN, so sliding back cannot regain the press; only a fresh touch starts one.
        if (btn != mCurBtn) {
          resetBtn();
          break;
        }
        setCurBtn(btn);
        break;
    }
    // super.onTouchEvent lets the base view detect the long press that runs the listener set in
    // init.
    return super.onTouchEvent(event);
  }

  /**
   * Distances are measured from the view centre, with outer radius half the width. Example: width
   * 200 gives inner radius about 46.2 and band depth about 53.8. Point (100,20) is 80 from
   * centre, with y < 53.8, so it is UP. Square corners of that size give NONE.
   */
  private int getControlRegion(float x, float y) {
    // Both radii come from half the width, which matches the height because onMeasure makes the
    // view square.
    float yuanxinx = getWidth() / 2f;
    float yuanxiny = getHeight() / 2f;

    //内外半径之比
    float neiwaibanjingRatio = 0.46183205f;

    float neiyuanR = yuanxinx * neiwaibanjingRatio;//内圆半径
    float waiyuanR = yuanxinx;//外圆半径
    //算到圆心的距离
    float distanceX = Math.abs(yuanxinx - x);
    float distanceY = Math.abs(yuanxiny - y);
    float distance = (float) Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));
    if (distance < neiyuanR) return MID_BTN;
    if (distance < waiyuanR) {
      float bandDepth = waiyuanR - neiyuanR;
      // Ring points on the diagonals can miss every edge band: with width 200, (60,60) is about
      // 56.6 from centre, inside the ring, yet both coordinates lie between 53.8 and 146.2, so it
      // returns NONE_BTN.
      if (y < bandDepth && x < bandDepth // 左上角
          || y < bandDepth && x > getWidth() - bandDepth // 右上角
          || y > getHeight() - bandDepth && x < bandDepth    // 左下角
          || y > getHeight() - bandDepth && x > getWidth() - bandDepth) return NONE_BTN;//右下角
      if (y < bandDepth) return UP_BTN;
      if (y > getHeight() - bandDepth) return DOWN_BTN;
      if (x < bandDepth) return LEFT_BTN;
      if (x > getWidth() - bandDepth) return RIGHT_BTN;
    }
    return NONE_BTN;
  }

  private void resetBtn() {
    BDLog.i(TAG, "reset");
    // Clearing isLongClick before setCurBtn lets the idle image return and makes onPlayerEvent
    // drop repeats already queued.
    if (mTimer != null) mTimer.cancel();
    isLongClick = false;
    mToastCount = 0;
    setCurBtn(NONE_BTN);
  }

  public void onDestroy() {
    EventBus.getDefault().unregister(this);
  }

  private void init() {
    // Registration lasts until onDestroy calls unregister.
    EventBus.getDefault().register(this);
    setLongClickable(true);
    setOnLongClickListener(new OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        if (SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED) {
          // The timer fires at once and then every 150 ms on its own thread, reading mCurBtn each
          // time; the middle region is skipped so play/pause never repeats.
          isLongClick = true;
          //长按上下左右有效，中间按钮无效
          if (mTimer != null) mTimer.cancel();
          mTimer = new Timer();
          mTimer.schedule(new TimerTask() {
            @Override public void run() {
              if (mCurBtn == MID_BTN) return;
              EventBus.getDefault().post(new PlayerClickEvent(mCurBtn));
            }
          }, 0, 150);
          return false;
        } else {
          return true;
        }
      }
    });
  }

  /**
   * Both dimensions are measured with the height spec, so the width follows the height and the pad
   * stays square.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // 宽度跟高度一样
    super.onMeasure(heightMeasureSpec, heightMeasureSpec);
  }

  //长按响应函数
  @Subscribe(threadMode = ThreadMode.MAIN) public void onPlayerEvent(PlayerClickEvent e) {
    // Repeats still queued when the hold ends (resetBtn clears isLongClick) are dropped.
    if (isLongClick) onPlayerClick(e.mId);
  }

  private void onPlayerClick(int btn) {
    // Branches are tried in order and at most one runs, so a press that shows the guide dialog or
    // the player notice sends no command.
    if (btn == NONE_BTN) return;
    if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
      return;
    }
    int mask = GlobalData.INSTANCE.getShowGuidMask();
    // The guide dialog shows only once, because its bit is saved in the mask right after showing
    // it.
    if ((mask & GlobalData.VIDEO_MASK) == 0 && isPcRadioOk) {
      AlertDialogFragment alertDialogFragment = new AlertDialogFragment.Builder().setStyle(AlertDialogFragment.DIALOG_ALERT)
          .setTitle("演示视频")
          .setContent("袋鼠将在您的电脑上打开一个演示视频")
          .setSureText("观看视频")
          .setCancelText("取消")
          .setListener(new AlertDialogFragment.OnDialogClickListener() {
            @Override public void onSure() {
              ReportHelper.reportVideoDemoTip(0);
              PlayerCommand command = new PlayerCommand();
              command.playguide();
            }

            @Override public void onCancel() {
              ReportHelper.reportVideoDemoTip(1);
            }
          })
          .build();
      // The tag lets the player-notice branch below hold back while the guide dialog is still
      // attached.
      alertDialogFragment.show(mFragmentManager, "showguidevideo");
      mask |= GlobalData.VIDEO_MASK;
      GlobalData.INSTANCE.setShowGuidMask(mask);
    } else if (!isPcPlayerOk() && mToastCount == 0
        && mFragmentManager.findFragmentByTag("showguidevideo") == null) {//player不正确，提示一次

      // Counting the notice means later calls in the same gesture, such as long-press repeats,
      // skip this branch and reach the command branches even while the player is not ok.
      mToastCount++;
      ReportHelper.reportVedioError(1);
      mFragment.onHiddenCanNotUseView(false);
    } else if (btn == UP_BTN) {
      //上
      PlayerCommand command = new PlayerCommand();
      command.voladd();
    } else if (btn == DOWN_BTN) {
      //下
      PlayerCommand command = new PlayerCommand();
      command.voldec();
    } else if (btn == LEFT_BTN) {
      //左
      PlayerCommand command = new PlayerCommand();
      command.kt();
    } else if (btn == RIGHT_BTN) {
      //右
      PlayerCommand command = new PlayerCommand();
      command.kj();
    } else if (btn == MID_BTN && !isLongClick) {
      //中
      ReportHelper.reportVideoControlPage(0);
      // Play/pause is sent only for a plain tap of the middle region, never from a hold.
      PlayerCommand command = new PlayerCommand();
      command.playpause();
    }
  }

  /**
   * A code other than the six region constants leaves the background unchanged.
   */
  private void onBtnChange(int button) {
    if (button == UP_BTN) {
      this.setBackgroundResource(R.mipmap.player_btn_upper);
    } else if (button == DOWN_BTN) {
      this.setBackgroundResource(R.mipmap.player_btn_down);
    } else if (button == LEFT_BTN) {
      this.setBackgroundResource(R.mipmap.player_btn_left);
    } else if (button == RIGHT_BTN) {
      this.setBackgroundResource(R.mipmap.player_btn_right);
    } else if (button == MID_BTN) {
      this.setBackgroundResource(R.mipmap.player_btn_play);
    } else if (button == NONE_BTN) {
      this.setBackgroundResource(R.mipmap.player_btn_player);
    }
  }

  private void showConnectFailed() {
    // Reuses the dialog found by its tag and shows it only when not already added, so repeated
    // touches do not stack dialogs.
    AlertDialogFragment fragment =
        (AlertDialogFragment) mFragmentManager.findFragmentByTag("NotConnect");
    if (fragment == null) {
      // The button with the cancel text opens ConnectActivity through onCancel, while onSure does
      // nothing.
      AlertDialogFragment alertDialogFragment = new AlertDialogFragment.Builder().setStyle(AlertDialogFragment.DIALOG_ALERT)
          .setTitle("电脑未连接")
          .setContent("请连接电脑后尝试该功能")
          .setSureText("取消")
          .setCancelText("连接电脑")
          .setListener(new AlertDialogFragment.OnDialogClickListener() {
            @Override public void onSure() {
            }

            @Override public void onCancel() {
              Intent intent = new Intent(mFragment.getContext(), ConnectActivity.class);
              mFragment.getActivity().startActivity(intent);
            }
          })
          .build();
      alertDialogFragment.showAllowingStateLoss(mFragmentManager, "NotConnect");
    } else if (!fragment.isAdded()) {
      fragment.showAllowingStateLoss(mFragmentManager, "NotConnect");
    }
  }

  /**
   * Carries the region read on the timer thread to the main-thread subscriber.
   */
  private class PlayerClickEvent {
    private int mId;

    public PlayerClickEvent(int btnId) {
      mId = btnId;
    }
  }
}
