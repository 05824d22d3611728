/*
 * Image button for game keys. Its touch listener reports down and up to a game-key listener and
 * forwards sound and vibration requests to it. The listener's default sound and vibration methods
 * act only when the matching global setting is on. Subclasses extend construction by overriding
 * init.
 */
package com.baidu.imesceneinput.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.utils.KeySoundManager;
import com.baidu.imesceneinput.utils.VibratorUtil;

/**
 * 点击等操作后有图片背景切换的游戏按键
 * 
 */
public class GameButton extends ImageButton {

	private OnGameKeyTouchListener onGameKeyTouchListener;

	public GameButton(Context context) {
		super(context);
		init(context, null);
	}

	public GameButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GameButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(21)
	public GameButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	/**
	 * Every constructor calls this before subclass field initializers run. Overrides must call
	 * super, or the touch listener is never installed.
	 */
	protected void init(Context context, AttributeSet attrs) {
		onGameKeyTouchListener = new OnGameKeyTouchListener();
		setOnTouchListener(onGameKeyTouchListener);
	}

	/**
	 * 设置Drawable
	 * 
	 * @param drawable
	 */
	protected void setDrawable(Drawable drawable) {
		// setBackground exists from API 16 on; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			setBackground(drawable);
		} else {
			setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Safe to call any time after construction, because every constructor creates the touch
	 * listener through init.
	 */
	public void setOnGameKeyListener(OnGameKeyListener onGameKeyListener) {
		onGameKeyTouchListener.setOnGameKeyListener(onGameKeyListener);
	}

	private class OnGameKeyTouchListener extends OnGameTouchListener {

		private OnGameKeyListener onGameKeyListener;

		public void setOnGameKeyListener(OnGameKeyListener onGameKeyListener) {
			this.onGameKeyListener = onGameKeyListener;
		}

		@Override
		protected boolean onKeyTouch(View view, MotionEvent event) {
			// getAction keeps the pointer-index bits, so only single-pointer DOWN and UP match.
			// Extra fingers going down or up send nothing.
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				if (onGameKeyListener != null) {
					onGameKeyListener.onKeyTouch(view, "down");
				}
			} else if (action == MotionEvent.ACTION_UP) {
				if (onGameKeyListener != null) {
					onGameKeyListener.onKeyTouch(view, "up");
				}
			}
			// Returns false, so this method never reports the event as consumed.
			return false;
		}

		@Override
		protected void onKeySound(View view) {
			if (onGameKeyListener != null) {
				onGameKeyListener.onKeySound(view);
			}
		}

		@Override
		protected void onKeyViberate(View view) {
			if (onGameKeyListener != null) {
				onGameKeyListener.onKeyViberate(view);
			}
		}
	}

	/**
	 * 游戏按键事件监听器
	 * 
	 */
	public static abstract class OnGameKeyListener {

		public abstract void onKeyTouch(View view, String action);

		/**
		 * 按键震动
		 * 
		 * @param view
		 */
		public void onKeyViberate(View view) {
			// Reads the global setting on each call, so a change applies to the next press without
			// registering the listener again.
			boolean isEnable = GlobalData.INSTANCE.getGameKeyViberate();
			if (isEnable) {
				VibratorUtil.vibrateShort(view.getContext());
			}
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
