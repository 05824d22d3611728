/*
 * Base touch listener for game keys: it gives sound and vibration feedback when a finger goes down
 * and leaves all handling, and the return value, to onKeyTouch.
 */
package com.baidu.imesceneinput.game;

import android.view.MotionEvent;
import android.view.View;

import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.utils.KeySoundManager;
import com.baidu.imesceneinput.utils.VibratorUtil;

public abstract class OnGameTouchListener implements View.OnTouchListener{

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // getAction is compared unmasked, so only the first finger down gives feedback; moves, ups
        // and extra pointers go straight to onKeyTouch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onKeySound(v);
                onKeyViberate(v);
                break;
            default:
                break;
        }

        // This result decides whether the view consumes the event; returning false on the down
        // event stops the rest of that gesture from being delivered here.
        return onKeyTouch(v, event);
    }

    /**
     * Unlike the click listener, the setting is checked inside the hook, so an override replaces
     * the check too.
     */
    protected void onKeySound(View v) {
        boolean isGameKeySound = GlobalData.INSTANCE.getGameKeySound();
        if (isGameKeySound) {
            KeySoundManager.INSTANCE.play(1);
        }
    }

    protected void onKeyViberate(View v) {
        boolean isGameKeyViberate = GlobalData.INSTANCE.getGameKeyViberate();
        if (isGameKeyViberate) {
            VibratorUtil.vibrateShort(v.getContext());
        }
    }

    protected abstract boolean onKeyTouch(View v, MotionEvent event);

}
