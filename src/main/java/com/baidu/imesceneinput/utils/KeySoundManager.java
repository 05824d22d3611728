/*
 * Holds one SoundPool with two click sounds loaded from raw resources and plays one of them on
 * request. As an enum singleton, the pool is built and both sounds are loaded the first time
 * INSTANCE is touched. The application context from SceneInputApp must be available by then.
 */
package com.baidu.imesceneinput.utils;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.application.SceneInputApp;

public enum KeySoundManager {
    INSTANCE;

    private SoundPool mSoundPool;
    private int mMouseSoundId;
    private int mGameSoundId;

    KeySoundManager() {
        BDLog.i("KeySoundManager", "KeySoundManager Init");
        // SoundPool.Builder and AudioAttributes exist only from Lollipop onward, so older releases
        // use the stream-type constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            // Only one stream plays at a time, so a new play can cut off a sound that is still
            // playing.
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        } else {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }
        // Loading is asynchronous, so a play right after construction may be silent until loading
        // finishes.
        mMouseSoundId = mSoundPool.load(SceneInputApp.getApplicationCtx(), R.raw.click, 1);
        mGameSoundId = mSoundPool.load(SceneInputApp.getApplicationCtx(), R.raw.game_click, 1);
    }

    public void play(int place) {
        if (mSoundPool == null) {
            BDLog.w("KeySoundManager", "mSoundPool is null!");
        } else {
            // 0 plays the mouse click and 1 plays the game click; any other value plays nothing.
            switch (place)  {
                case 0:
                    // Plays at full volume on both channels, with priority 1, no loop and normal
                    // speed.
                    mSoundPool.play(mMouseSoundId, 1, 1, 1, 0, 1);
                    break;
                case 1:
                    mSoundPool.play(mGameSoundId, 1, 1, 1, 0, 1);
                    break;
            }
        }
    }

}
