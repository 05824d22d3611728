/*
 * Draws handwriting strokes while the network state is connected and, on every finger lift, sends
 * the points of all kept strokes through HandInputCommand. A touch starting above
 * mWriteBottomBondary (half the view height) enters write mode and calls onBeginWrite. Each lift
 * dims the kept strokes by one fade step and restarts a Timer. After the recognition speed delay,
 * that Timer hides all strokes, leaves write mode and calls onEndWrite on the timer thread.
 * mLinesLock guards mLines against that thread, and the kept strokes are cleared by the next
 * upper-half touch made outside write mode.
 */
package com.baidu.imesceneinput.customerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.input.InputFragment;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.command.HandInputCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.LocalDisplay;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HandInputSurface extends View {

  private static final String TAG = "HandInputSurface";
  /**
   * Held by the methods below that change or walk mLines, since forceFadeAllStrokes also runs on
   * the timer thread.
   */
  private final Object mLinesLock = new Object();
  private WriteListener mWriteListener;
  private InputFragment mInputFragment;
  private Timer mFadeAllTimer;
  private LinkedList<Line> mLines;
  private Line mCurrentLine;
  private boolean misWriteMode;// 书写模式
  /**
   * Set in onLayout to half the view height; a touch whose y is less than this lies in the upper
   * half and may start write mode.
   */
  private float mWriteBottomBondary;

  public HandInputSurface(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public WriteListener getWriteListener() {
    return mWriteListener;
  }

  /**
   * 添加捕捉手写的监听器
   *
   * @param fragment 手写界面
   */
  public void setHandInputFragment(InputFragment fragment) {
    mInputFragment = fragment;
    // Only a fragment implementing WriteListener becomes the listener; otherwise a listener set
    // earlier is kept.
    if (mInputFragment instanceof WriteListener) {
      mWriteListener = (WriteListener) mInputFragment;
    }
  }

  private void init() {
    mFadeAllTimer = new Timer();
    mLines = new LinkedList<>();
    misWriteMode = false;
  }

  /**
   * Kept strokes are drawn first, then the stroke still under the finger; faded strokes are drawn
   * with their current paint alpha.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    for (Line item : mLines) {
      canvas.drawPath(item.path, item.mPaint);
    }
    if (mCurrentLine != null) {
      canvas.drawPath(mCurrentLine.path, mCurrentLine.mPaint);
    }
  }

  @Override public boolean onTouchEvent(final MotionEvent e) {
    float eventX = e.getX();
    float eventY = e.getY();
    // Without a connection the touch is not consumed and no stroke starts, so nothing is drawn or
    // sent.
    if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_CONNECTED) {
      return false;
    }
    if (e.getAction() == MotionEvent.ACTION_DOWN) {
      synchronized (mLinesLock) {
        // A new upper-half touch after write mode has ended drops the kept strokes and calls
        // onCandidateClick with AUTO_INDEX before the new writing starts.
        if (!misWriteMode && mLines.size() > 0 && e.getY() < mWriteBottomBondary) {
          mLines.clear();
          if (mInputFragment != null) {
            mInputFragment.onCandidateClick(InputFragment.AUTO_INDEX, true);
          }
        }
      }
      // Stops a pending end-of-write timer so write mode is not ended during this stroke; a
      // cancelled Timer cannot schedule again, which is why ACTION_UP creates a new one.
      mFadeAllTimer.cancel();
      mCurrentLine = new Line(getResources().getColor(
          CommonDefine.COLORS[GlobalData.INSTANCE.getHandInputColorIndex()]),
          GlobalData.INSTANCE.getHandInputTextSize());
      mCurrentLine.initPoint(new Point((int) eventX, (int) eventY));
      // A touch in the lower half outside write mode makes onTouchEvent return false, so Android
      // sends no further events of that gesture and the stroke is never kept.
      if (e.getY() < mWriteBottomBondary) {
        misWriteMode = true;
        if (mWriteListener != null) {
          getWriteListener().onBeginWrite();
        }
      }
    } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
      // Points batched since the last move event are drawn in order before the current one, so
      // fast motion still yields a smooth path; coordinates are truncated to int.
      int historySize = e.getHistorySize();
      LinkedList<Point> pass = new LinkedList<>();
      for (int i = 0; i < historySize; i++) {
        float historicalX = e.getHistoricalX(i);
        float historicalY = e.getHistoricalY(i);
        pass.add(new Point((int) historicalX, (int) historicalY));
      }
      if (mCurrentLine != null) {
        mCurrentLine.lineTo(new Point((int) eventX, (int) eventY), pass);
      }
      invalidate();
    } else if (e.getAction() == MotionEvent.ACTION_UP) {
      synchronized (mLinesLock) {
        // A tap has only its down point, so isLine rejects it and nothing is kept or faded.
        if (mCurrentLine != null && mCurrentLine.isLine()) {
          mLines.add(mCurrentLine);
          // The new stroke starts its 15-step fade at step 0, then fadeStrokes advances every kept
          // stroke one step, so the newest drops to alpha 205 and older ones dim further with each
          // lift.
          mCurrentLine.startFadeOut();
          fadeStrokes();
        }
        mFadeAllTimer.cancel();
        mFadeAllTimer = new Timer();
        mFadeAllTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            // Runs on the timer thread, so the redraw is posted to the UI thread.
            forceFadeAllStrokes();
            post(new Runnable() {
              @Override
              public void run() {
                invalidate();
              }
            });
            misWriteMode = false;
            if (mWriteListener != null) {
              getWriteListener().onEndWrite();
            }
            mFadeAllTimer.cancel();
          }
        }, GlobalData.INSTANCE.getRecognitionSpeed());
        mCurrentLine = null;
        BDLog.i(TAG, "action_up send strokes");
        // All kept strokes are sent, not only the new one, so each message carries the whole
        // writing so far.
        sendStrokes();
      }
    }
    // Events are consumed only in write mode; otherwise the gesture is left to other views.
    if (misWriteMode) {
      return true;
    } else {
      return false;
    }
  }

  public void clearLines() {
    synchronized (mLinesLock) {
      mLines.clear();
    }
  }

  //把所有的笔画数据放到一个 list 然后扔出去
  private void sendStrokes() {
    // Flattens each stroke to x,y pairs followed by -1,0 and sends them with the view size; for
    // example strokes (10,20),(30,40) and (5,6),(7,8) become 10,20,30,40,-1,0,5,6,7,8,-1,0.
    synchronized (mLinesLock) {
      if (mLines.size() != 0) {
        LinkedList<Integer> strokes = new LinkedList<>();
        for (Line mLine : mLines) {
          strokes.addAll(mLine.toIntegerList());
        }
        HandInputCommand command = new HandInputCommand();
        command.sendStrokes(strokes, getWidth(), getHeight());
      }
    }
  }

  private void fadeStrokes() {
    synchronized (mLinesLock) {
      if (mLines.size() == 0) {
        return;
      }
      for (Line mLine : mLines) {
        mLine.fadeOut();
      }
    }
  }

  public void forceFadeAllStrokes() {
    // Can run on the UI thread or the timer thread; strokes are only made transparent, not
    // removed, so they are still sent on the next lift until an upper-half touch or clearLines
    // clears them.
    if (mFadeAllTimer != null) {
      mFadeAllTimer.cancel();
    }
    misWriteMode = false;
    if (mWriteListener != null) {
      getWriteListener().onEndWrite();
    }
    synchronized (mLinesLock) {
      if (mLines.size() == 0) {
        return;
      }
      for (Line line : mLines) {
        line.forceFade();
      }
    }
    postInvalidate();
    BDLog.i(TAG, "force fade all strokes");
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The cast truncates, for example a height of 801 gives 400.
    mWriteBottomBondary = (int) ((bottom - top) * 0.5f);
  }

  /**
   * Holds one stroke: the sampled points to send, the Path that is drawn and a paint whose alpha
   * steps down to 0.
   */
  public static class Line {
    private final Object mLock = new Object();
    //存放点的数据
    private LinkedList<Point> mPoints;
    private int mAlpha;
    /**
     * Once true, neither fadeOut nor forceFade changes the alpha again.
     */
    private boolean mIsFadeOutOver = false;
    private int mTimers;
    private int mSumTimerCount;
    //实际显示的路径
    Path path;
    /**
     * Width is given in dp and converted to pixels; round joins keep sharp turns of the path
     * smooth.
     */
    Paint mPaint;

    /**
     * 初始化一条笔画
     *
     * @param color 画笔颜色
     * @param width 画笔宽度(dp)
     */
    public Line(int color, int width) {
      mPoints = new LinkedList<>();
      mPaint = new Paint();
      path = new Path();
      mAlpha = 255;
      mPaint.setColor(color);
      mPaint.setStrokeWidth(LocalDisplay.dp2px(width));
      mPaint.setAntiAlias(true);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeJoin(Paint.Join.ROUND);
      mPaint.setAlpha(mAlpha);
      mTimers = 0;
    }

    public boolean isLine() {
      synchronized (mLock) {
        return mPoints.size() > 1;
      }
    }

    /**
     * Points are emitted in the order they were recorded, each as x then y.
     */
    public LinkedList<Integer> toIntegerList() {
      LinkedList<Integer> points = new LinkedList<>();

      for (Point point : mPoints) {
        points.add(point.x);
        points.add(point.y);
      }
      //一个 -1 后跟一个 0 表示一个笔画结束
      points.add(-1);
      points.add(0);
      return points;
    }

    private void initPoint(Point point) {
      path.moveTo(point.x, point.y);
      mPoints.add(point);
    }

    //连接pass中其他的点
    private void lineTo(Point current, List<Point> pass) {
      // Historical points only extend the drawn path; mPoints keeps just the point of each move
      // event, so the sent stroke is sparser than the drawn one.
      for (Point point : pass) {
        path.lineTo(point.x, point.y);
      }
      //经过pass中的点后再到达当前点
      path.lineTo(current.x, current.y);
      mPoints.add(current);
    }

    private void startFadeOut() {
      // fadeOut reads mSumTimerCount both for the ratio and to decide when the fade ends.
      mTimers = 0;//已淡化次数
      mSumTimerCount = 15;//淡化总次数
    }

    private void forceFade() {
      if (!mIsFadeOutOver) {
        synchronized (mLock) {
          mPaint.setAlpha(0);//画笔透明度
        }
        mIsFadeOutOver = true;
      }
    }

    private void fadeOut() {
      if (!mIsFadeOutOver) {
        // Example with 15 steps: steps 1 to 4 give 205, 155, 105, 55; step 5 gives 50*(1-5/15)=33,
        // step 10 gives 16, and step 15 gives 0 and ends the fade.
        mTimers++;
        int alpha;
        if (mTimers <= 4) {
          //前四次每次降低50
          alpha = 255 - (int) (mTimers * 50f);
        } else {
          //之后按已淡化次数的比例从50降到0
          alpha = 50;
          alpha = (int) (alpha * (1 - (float) mTimers / mSumTimerCount));
        }
        BDLog.i(TAG, "fadeout ++");
        synchronized (mLock) {
          mPaint.setAlpha(alpha);
        }
        if (mTimers >= mSumTimerCount) {
          mIsFadeOutOver = true;
        }
      }
    }
  }

  /**
   * Implemented by the fragment given to setHandInputFragment; onEndWrite is called from the timer
   * thread as well as from whatever thread calls forceFadeAllStrokes.
   */
  public interface WriteListener {

    /**
     * 当从一个新的手写字体被触摸到, 回调
     */
    void onBeginWrite();

    /**
     * 当手写字体经过一段时间已经脱离监视, 回调
     */
    void onEndWrite();
  }
}
