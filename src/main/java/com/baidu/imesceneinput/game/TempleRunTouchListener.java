/*
 * Turns a swipe on the view into a single up, down, left or right click event on the EventBus, and
 * hides an optional hint view on the first touch. ACTION_DOWN records the start point and arms the
 * listener. Move and up events then measure the offset from that point and post at most one swipe
 * before disarming until the next press.
 */
package com.baidu.imesceneinput.game;

import android.view.MotionEvent;
import android.view.View;

import com.baidu.imesceneinput.activity.GameActivity;
import com.baidu.imesceneinput.utils.LocalDisplay;

import org.greenrobot.eventbus.EventBus;

/**
 * 神庙滑屏实现
 */
public class TempleRunTouchListener implements View.OnTouchListener {
    /**
     * Armed on press and cleared once a swipe is posted, so a long drag fires only once.
     */
    private boolean isCanFling = false;
    /**
     * Minimum travel in pixels for a swipe: 30% of LocalDisplay.SCREEN_WIDTH_DP, converted from
     * dp. It is fixed when the listener is built.
     */
    private float flipHeight = LocalDisplay.dp2px(LocalDisplay.SCREEN_WIDTH_DP * 0.3f);
    private float startX, startY;
    private View mHint = null;

    public TempleRunTouchListener(View view) {
        mHint = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isCanFling = true;
                startX = event.getX();
                startY = event.getY();

                if (mHint != null && mHint.getVisibility() == View.VISIBLE) {
                    mHint.setVisibility(View.INVISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            // ACTION_UP runs the same check, so a quick flick with few or no move events still
            // registers.
            case MotionEvent.ACTION_MOVE:
                if (isCanFling) {
                    float moveX = event.getX() - startX;
                    float moveY = event.getY() - startY;
                    // The larger axis wins, and a tie goes to the horizontal branch. With a 300px
                    // threshold, a move of (50, -400) is vertical and posts up, while (320, 310)
                    // is horizontal and posts right.
                    if (Math.abs(moveX) < Math.abs(moveY)) {
                        if (moveY < -flipHeight) {
                            System.err.println("上滑");
                            EventBus.getDefault().post(new GameActivity.GameKeyEvent("up", "key", "click"));
                            isCanFling = false;
                        } else if (moveY > flipHeight) {
                            System.err.println("下滑");
                            EventBus.getDefault().post(new GameActivity.GameKeyEvent("down", "key", "click"));
                            isCanFling = false;
                        }
                    } else {
                        if (moveX > flipHeight) {
                            System.err.println("右滑");
                            EventBus.getDefault().post(new GameActivity.GameKeyEvent("right", "key", "click"));
                            isCanFling = false;
                        } else if (moveX < -flipHeight) {
                            System.err.println("左滑");
                            EventBus.getDefault().post(new GameActivity.GameKeyEvent("left", "key", "click"));
                            isCanFling = false;
                        }
                    }
                }
                break;
        }
        // Returning true consumes ACTION_DOWN, so the view keeps receiving the move and up events
        // of the gesture.
        return true;
    }
}
