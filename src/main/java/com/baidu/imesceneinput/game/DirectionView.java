/*
 * Base class for a four-way control view that stores a direction listener. The listener receives a
 * direction string and an action string for each touch. Its vibration hook does nothing by
 * default, and its sound hook plays key sound 1 only when the global game-key-sound setting is on.
 */
package com.baidu.imesceneinput.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.utils.KeySoundManager;

/**
 * 四向导航控件泛用类
 * 
 */
public abstract class DirectionView extends View {

	/**
	 * Subclasses that override the setter to pass the listener elsewhere leave this field null, as
	 * the D-pad subclass does.
	 */
	protected OnDirectionClickListener mOnDirectionClickListener;

	public DirectionView(Context context) {
		super(context);
	}

	public DirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DirectionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public DirectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public void setOnDirectionClickListener(
			OnDirectionClickListener onDirectionClickListener) {
		this.mOnDirectionClickListener = onDirectionClickListener;
	}

	/**
	 * 方向触摸操作监听器
	 * 
	 */
	public static abstract class OnDirectionClickListener {

		public abstract void onKeyTouch(View v, String direction, String action);

		/**
		 * Empty by default, so no vibration happens unless an implementation overrides it.
		 */
		public void onKeyViberate(View view) {
		}

		/**
		 * 按键声音
		 * 
		 * @param view
		 */
		public void onKeySound(View view) {
			boolean isEnable = GlobalData.INSTANCE.getGameKeySound();
			if (isEnable) {
				KeySoundManager.INSTANCE.play(1);
			}
		}
	}
}
