/*
 * RelativeLayout that briefly dims itself to 40% opacity and then returns to full opacity each
 * time flash() is called, giving a visible blink when it updates.
 */
package com.baidu.imesceneinput.customerview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.baidu.imesceneinput.utils.BDLog;

/**
 * Description : 自带渐变效果的RelativeLayout
 */
public class FlashRelativeLayout extends RelativeLayout {
    public FlashRelativeLayout(Context context) {
        super(context);
    }

    public FlashRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlashRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //for api >= 21
    @TargetApi(value = 21)
    public FlashRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public void flash() {
        BDLog.i("View", "flash");
        //每次刷新之前，清空之前的渐变动画，避免累加导致界面View不可见
        this.clearAnimation();
        Animation alphaAnimation;
        // Fades from 1.0 to 0.4 over 500 ms, then repeats once in REVERSE from 0.4 back to 1.0, so
        // one flash lasts about 1000 ms. With no fill-after, the view ends at its normal alpha.
        alphaAnimation = new AlphaAnimation(1, 0.4f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());//先慢-后快-慢
        alphaAnimation.setRepeatCount(1);
        alphaAnimation.setRepeatMode(Animation.REVERSE); // 动画结束后 逆向回去
        this.startAnimation(alphaAnimation);
    }
}
