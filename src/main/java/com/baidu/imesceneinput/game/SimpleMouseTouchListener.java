/*
 * Turns touches on a view into PC mouse commands: a tap with no move sent gives a left click, and
 * a drag sends relative moves at half the finger's pixel distance. mPriorX and mPriorY hold the
 * last point a move was sent from, and bMoved marks whether the current gesture sent any move.
 */
package com.baidu.imesceneinput.game;

import android.view.MotionEvent;
import android.view.View;

import com.baidu.imesceneinput.net.command.MouseCommand;
import com.baidu.imesceneinput.utils.LocalDisplay;

public class SimpleMouseTouchListener implements View.OnTouchListener {

    private boolean bMoved;
    private float mPriorX;
    private float mPriorY;


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_UP:
                mPriorY = 0;
                mPriorX = 0;
                // A gesture counts as a tap only if no move was sent, so a drag that never crossed
                // the threshold still clicks.
                if (!bMoved){
                    //touch click
                    MouseCommand cmd = new MouseCommand();
                    cmd.leftClick();

                }


                break;
            case MotionEvent.ACTION_DOWN:
                mPriorX = event.getX();
                mPriorY = event.getY();
                bMoved = false;
                break;

            case MotionEvent.ACTION_MOVE:

                float offsetX = event.getX() - mPriorX;
                float offsetY = event.getY() - mPriorY;

                // Moves whose px2dp value is under 1 on both axes are dropped without updating the
                // prior point, so small motions add up until one axis crosses the threshold.
                if((Math.abs(LocalDisplay.px2dp(offsetX)) <1) && (Math.abs(LocalDisplay.px2dp(offsetY)) < 1)){
                    break;
                }
                mPriorX = event.getX();
                mPriorY = event.getY();
                MouseCommand cmd = new MouseCommand();
                // The cast truncates before halving with integer division. Example: offsets 10.7
                // and -3.6 become 10 and -3, then moves of 5 and -1.
                cmd.mouseMove((int)offsetX / 2, (int)offsetY /2);
                bMoved = true;
                break;

            default:
                break;
        }
        // Returning true for every event, the down included, keeps the rest of the gesture coming
        // to this listener.
        return true;
    }
}
