/*
 * A/B game button that treats a finger sliding off as a release and a finger sliding on as a
 * press. dispatchTouchEvent finds the first pointer inside the view bounds widened by the system
 * touch slop. It compares that result with the pressed state and forwards a DOWN or UP copy of the
 * event to the superclass. onTouchEvent then sets the pressed state from DOWN and UP and consumes
 * MOVE without change.
 */
package com.baidu.imesceneinput.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * FC的A/B按键
 * 
 */
public class FCGameButton extends GameButton {

	/**
	 * Scaled touch slop in pixels, added to every side of the hit area.
	 */
	private float mTouchSlop;

	public FCGameButton(Context context) {
		super(context);
	}

	public FCGameButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FCGameButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public FCGameButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		// init runs from the superclass constructors, and this field has no initializer to
		// overwrite it afterwards, so the slop is set before any touch arrives.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = false;
		int pointerCount = event.getPointerCount();
		// 查找第一根在按键内的手指
		int index = -1;
		for (int i = 0; i < pointerCount; i++) {
			float x = event.getX(i);
			float y = event.getY(i);
			// Example: on a 100x60 view with slop 8, a pointer at (105, -3) still counts as
			// inside.
			if (pointInWidenedBounds(x, y, mTouchSlop)) {
				index = i;
				break;
			}
		}
		// 是否按下
		boolean isPressed = isPressed();
		// 是否在范围内
		boolean inBounds = false;
		if (index > -1) {
			inBounds = true;
		}
		// 按下的手指拖出按键区域，视为松开
		if (isPressed && !inBounds) {
			event = MotionEvent.obtain(event);
			event.setAction(MotionEvent.ACTION_UP);
			handled = super.dispatchTouchEvent(event);
		}
		// 按下手指拖进按键区域
		else if (!isPressed && inBounds) {
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				event = MotionEvent.obtain(event);
				event.setAction(MotionEvent.ACTION_DOWN);
			}
			handled = super.dispatchTouchEvent(event);
		}
		// 保持按下不放且在按键区域内
		else if (isPressed && inBounds) {
			// While the button is held, an UP copy is made only for an action that is neither MOVE
			// nor DOWN and whose action index is the pointer found inside. Every other event keeps
			// the button pressed and returns false.
			if (index == event.getActionIndex() && event.getAction() != MotionEvent.ACTION_MOVE
					&& event.getAction() != MotionEvent.ACTION_DOWN) {
				event = MotionEvent.obtain(event);
				event.setAction(MotionEvent.ACTION_UP);
				handled = super.dispatchTouchEvent(event);
			}
		}
		// Stays false when no branch dispatched, for example a pointer outside the bounds while
		// the button is not pressed.
		return handled;
	}
	
	private boolean pointInWidenedBounds(float x,float y,float slop){
		// The event's points are in this view's own coordinates, so the bounds start at 0.
		float left = -slop;
		float right = getWidth() + slop;
		float top = -slop;
		float bottom = getHeight() + slop;
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			setPressed(true);
			break;
		}

		case MotionEvent.ACTION_UP:
			setPressed(false);
			break;
		case MotionEvent.ACTION_MOVE:
			break;

		default:
			handled = super.onTouchEvent(event);
		}

		return handled;
	}
}
