/*
 * Builds the two 500 ms slide animations used to hide and show a view. Both are measured in
 * fractions of the view's own height, so they fit a view of any size.
 */
package com.baidu.imesceneinput.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
    private static final String TAG = "AnimationUtil";

    /**
     * Y moves from 0 to 1.0 of the view's height, so a 200 px tall view ends 200 px below its
     * place.
     */
    public static TranslateAnimation moveToViewBottom() {
        TranslateAnimation hiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        hiddenAction.setDuration(500);
        return hiddenAction;
    }

    /**
     * This is the reverse path: the view starts one height below its place and slides up into it.
     */
    public static TranslateAnimation moveToViewLocation() {
        TranslateAnimation showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        showAction.setDuration(500);
        return showAction;
    }
}
