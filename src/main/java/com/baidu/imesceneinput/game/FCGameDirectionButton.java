/*
 * Cross-shaped D-pad view that maps a touch point to up, down, left or right. It swaps the
 * background image to match and reports down and up actions with the direction string to a
 * direction listener. The inner touch listener keeps the held direction as its state. A first
 * press computes it, a move into a new direction sends up for the old one before pressing the new
 * one, and UP or CANCEL sends up and clears it.
 */
package com.baidu.imesceneinput.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.imesceneinput.R;

/**
 * FC十字导航控件
 * 
 */
public class FCGameDirectionButton extends DirectionView {

	/**
	 * Created in init and installed as the view's touch listener. It holds the click listener, so
	 * the setter below forwards to it.
	 */
	private OnDirectionTouchListener mOnDirectionTouchListener;

	public FCGameDirectionButton(Context context) {
		super(context);
		init();
	}

	public FCGameDirectionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FCGameDirectionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public FCGameDirectionButton(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Every constructor calls this, so the touch listener exists before
	 * setOnDirectionClickListener forwards to it.
	 */
	private void init() {
		setBackgroundResource(R.mipmap.bg_gamepad_direction_normal);
		mOnDirectionTouchListener = new OnDirectionTouchListener(this);
		setOnTouchListener(mOnDirectionTouchListener);
	}

	/**
	 * Overrides the base setter, so the base class field stays unset and all callbacks go through
	 * the inner listener.
	 */
	public void setOnDirectionClickListener(OnDirectionClickListener l) {
		mOnDirectionTouchListener.setOnDirectionClickListener(l);
	}

	private static class OnDirectionTouchListener extends OnGameTouchListener {

		private static final double mPI = 3.14159;
		private View view;

		private static final String UP = "up";
		private static final String DOWN = "down";
		private static final String LEFT = "left";
		private static final String RIGHT = "right";

		/**
		 * The direction currently held; an empty string means no direction is pressed.
		 */
		private String direction = "";
		/**
		 * Geometry is computed from the view size on the first calculation and is never recomputed
		 * afterwards.
		 */
		private boolean isInited = false;

		private PointF upPoint;
		private PointF downPoint;
		private PointF leftPoint;
		private PointF rightPoint;
		private PointF centerPoint;// 中心

		private RectF centerRect;

		private OnDirectionClickListener onDirectionClickListener;

		public OnDirectionTouchListener(View view) {
			super();
			this.view = view;
		}

		public void setOnDirectionClickListener(OnDirectionClickListener l) {
			this.onDirectionClickListener = l;
		}

		/**
		 * Returns the direction for the event's first pointer. It returns an empty string in the
		 * central dead zone or on a line through the center.
		 */
		private String calcDirection(View v, MotionEvent event) {
			String strRes = "";
			if (!isInited) {
				float fw = v.getWidth() * 1.0f;
				float fh = v.getHeight() * 1.0f;

				upPoint = new PointF(fw / 2, 0);
				downPoint = new PointF(fw / 2, fh);
				leftPoint = new PointF(0, fh / 2);
				rightPoint = new PointF(fw, fh / 2);
				centerPoint = new PointF(downPoint.x, rightPoint.y);

				// The dead zone is a square whose half-side is a quarter of the half-width. For
				// example, a 200x200 view gives center (100,100) and a square from 75 to 125 on
				// both axes.
				float fRadius = centerPoint.x / 4;
				centerRect = new RectF(centerPoint.x - fRadius, centerPoint.y - fRadius,
						centerPoint.x + fRadius, centerPoint.y + fRadius);

				isInited = true;
			}

			float x = event.getX();
			float y = event.getY();
			// 中心区域
			if (centerRect.contains(x, y)) {
				return strRes;
			}

			// Quadrants use screen coordinates, where y grows downward, so 1 is upper right and 3
			// is lower left. A point exactly on a center line stays 0, matches no case, and
			// returns an empty string.
			int quadrant = 0;
			if (x > centerPoint.x && y < centerPoint.y) {
				quadrant = 1;
			} else if (x < centerPoint.x && y < centerPoint.y) {
				quadrant = 2;
			} else if (x < centerPoint.x && y > centerPoint.y) {
				quadrant = 3;
			} else if (x > centerPoint.x && y > centerPoint.y) {
				quadrant = 4;
			}

			double a = 0;
			double c = Math.sqrt(Math.pow(x - centerPoint.x, 2) + Math.pow(y - centerPoint.y, 2));
			switch (quadrant) {
			case 1:
			case 4: {
				// The acos of the horizontal offset divided by the distance gives the angle from
				// the horizontal axis, from 0 to 90 degrees here. Below 45 degrees counts as
				// horizontal, otherwise vertical. Example: offset (30, -40) gives c = 50, and
				// acos(0.6) is about 53 degrees, so the result is UP.
				a = Math.acos((x - centerPoint.x) / c);
				a = (180.0 * a) / mPI;
				if (a < 45.0) {
					strRes = RIGHT;
				} else if (a >= 45.0 && a < 90) {
					strRes = (quadrant == 1) ? UP : DOWN;
				}
			}
				break;
			case 2:
			case 3: {
				a = Math.acos((centerPoint.x - x) / c);
				a = (180.0 * a) / mPI;
				if (a < 45.0) {
					strRes = LEFT;
				} else if (a >= 45.0 && a < 90) {
					strRes = (quadrant == 2) ? UP : DOWN;
				}
			}
				break;
			}
			Log.i("gamedir", "角度=" + a + ";direction=" + strRes);
			return strRes;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 类型：移动
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (direction.length() == 0) {
					// 手指移动到方向按钮上(不改变原有指向)
					event.setAction(MotionEvent.ACTION_DOWN);
				} else {
					// 计算移动后的新指向
					String newDirection = calcDirection(v, event);
					// A move into the dead zone or within the same direction keeps the current key
					// held and consumes the event without any callbacks.
					if (newDirection.length() > 0 && !newDirection.equals(direction)) {
						// up
						sendKeyEvent(v, direction, "up");
						// down
						direction = newDirection;
						// The event is rewritten in place as DOWN, so onKeyTouch presses the new
						// direction. That direction is already stored, so it is not recomputed.
						event.setAction(MotionEvent.ACTION_DOWN);
					} else {
						return true;
					}
				}
			}
			return onKeyTouch(v, event);
		}

		@Override
		protected boolean onKeyTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (direction.length() == 0) {
					// 第一次按下
					direction = calcDirection(v, event);
				}
				// A press that lands in the dead zone leaves the direction empty, so nothing is
				// drawn or sent.
				if (direction.length() > 0) {
					if (UP.equals(direction)) {
						view.setBackgroundResource(R.mipmap.bg_gamepad_direction_top);
					} else if (LEFT.equals(direction)) {
						view.setBackgroundResource(R.mipmap.bg_gamepad_direction_left);
					} else if (RIGHT.equals(direction)) {
						view.setBackgroundResource(R.mipmap.bg_gamepad_direction_right);
					} else if (DOWN.equals(direction)) {
						view.setBackgroundResource(R.mipmap.bg_gamepad_direction_down);
					}
					sendKeyEvent(v, direction, "down");
					// 按键音
					super.onKeySound(v);
				}
			}
				break;
			// A cancelled gesture releases the held direction as a lift does.
			case MotionEvent.ACTION_CANCEL:
			// UP sends up even when nothing is held. sendKeyEvent ignores an empty direction, so
			// in that case only the background resets.
			case MotionEvent.ACTION_UP: {
				view.setBackgroundResource(R.mipmap.bg_gamepad_direction_normal);
				sendKeyEvent(v, direction, "up");
				direction = "";
			}
				break;
			}
			// Always reports the event as consumed, so the view's own onTouchEvent does not run
			// for it.
			return true;
		}

		@Override
		protected void onKeySound(View view) {
			if (onDirectionClickListener != null) {
				onDirectionClickListener.onKeySound(view);
			}
		}

		@Override
		protected void onKeyViberate(View view) {
			if (onDirectionClickListener != null) {
				onDirectionClickListener.onKeyViberate(view);
			}
		}

		/**
		 * Skips the call when no direction is held or no listener is set, so callers need no
		 * checks.
		 */
		private void sendKeyEvent(View v, String direction, String action) {
			if (direction != null && direction.length() > 0 && onDirectionClickListener != null) {
				onDirectionClickListener.onKeyTouch(v, direction, action);
				Log.d("gamedir", "direction=" + direction + ";action=" + action);
			}
		}
	}

}
