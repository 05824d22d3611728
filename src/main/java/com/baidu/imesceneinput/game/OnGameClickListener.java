/*
 * Base click listener for game keys: it plays a key sound and a short vibration, each only when
 * its GlobalData setting is on, and then hands the click to the subclass's onKeyClick.
 */
package com.baidu.imesceneinput.game;

import android.view.View;

import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.utils.KeySoundManager;
import com.baidu.imesceneinput.utils.VibratorUtil;

public abstract class OnGameClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // The settings are read on every click, so a change takes effect on the next press.
        boolean isGameKeySound = GlobalData.INSTANCE.getGameKeySound();
        if (isGameKeySound) {
            onKeySound(v);
        }

        boolean isGameKeyViberate = GlobalData.INSTANCE.getGameKeyViberate();
        if (isGameKeyViberate) {
            onKeyViberate(v);
        }

        onKeyClick(v);
    }

    /**
     * Overrides are reached only when the sound setting is on, because the check happens in
     * onClick.
     */
    protected void onKeySound(View v) {
        KeySoundManager.INSTANCE.play(1);
    }

    protected void onKeyViberate(View v) {
        VibratorUtil.vibrateShort(v.getContext());
    }

    protected abstract void onKeyClick(View v);

}
