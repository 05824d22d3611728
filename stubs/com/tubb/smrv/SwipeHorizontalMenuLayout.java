// Stand-in for the swipe-menu library's row layout (the library is not served by any registry).
// A row whose first child is the content and whose second child is a menu on its right; a
// horizontal swipe slides the content left to show the menu.
package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * The first child fills the row as the content; the second child, the menu, is laid out just
 * past the right edge at its measured width. Swiping left scrolls the row by up to the menu's
 * width; on release it settles open or closed (by fling direction, else by how far it is open).
 * Taps reach the children as usual; a tap on the content while the menu is open only closes it.
 */
public class SwipeHorizontalMenuLayout extends FrameLayout {
    private static final int DEFAULT_DURATION = 250;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;
    /** Set when a down on the open row's content is to close the menu instead of clicking. */
    private boolean mCloseOnUp;

    public SwipeHorizontalMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** Slides the menu shut over {@code duration} ms. */
    public void smoothCloseMenu(int duration) {
        smoothScrollTo(0, duration);
    }

    /**
     * Content and menu are taken by child position, unlike the library, which finds them by the
     * ids smContentView, smMenuViewLeft and smMenuViewRight and so also supports a menu on the
     * left.
     */
    private View getContentView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getMenuView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getMenuWidth() {
        View menu = getMenuView();
        return menu == null || menu.getVisibility() == GONE ? 0 : menu.getMeasuredWidth();
    }

    private boolean isMenuOpen() {
        return getScrollX() > 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = right - left - getPaddingRight();
        View content = getContentView();
        if (content != null && content.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int cl = l + lp.leftMargin;
            int ct = t + lp.topMargin;
            content.layout(cl, ct, cl + content.getMeasuredWidth(),
                    ct + content.getMeasuredHeight());
        }
        View menu = getMenuView();
        if (menu != null && menu.getVisibility() != GONE) {
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            int mt = t + lp.topMargin;
            menu.layout(r, mt, r + menu.getMeasuredWidth(), mt + menu.getMeasuredHeight());
        }
        for (int i = 2; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
            }
        }
        int max = getMenuWidth();
        if (getScrollX() > max) {
            scrollTo(max, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                // While open, a touch on the visible part of the content closes the menu.
                mCloseOnUp = isMenuOpen() && ev.getX() < getWidth() - getScrollX();
                return mCloseOnUp;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                return checkStartDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getMenuWidth() == 0) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the down: follow the gesture here.
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    checkStartDrag(ev);
                }
                if (mDragging) {
                    float x = ev.getX();
                    int target = getScrollX() + Math.round(mLastX - x);
                    scrollTo(Math.max(0, Math.min(getMenuWidth(), target)), 0);
                    mLastX = x;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settle(mVelocityTracker.getXVelocity());
                } else if (mCloseOnUp) {
                    smoothCloseMenu(DEFAULT_DURATION);
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    settle(0);
                }
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        removeCallbacks(mScrollStep);
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        } else {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    /** Starts a drag once the finger has moved past the slop, more sideways than up or down. */
    private boolean checkStartDrag(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        if (getMenuWidth() == 0) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mCloseOnUp = false;
            mLastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    /** Opens on a fling left, closes on a fling right, else goes to the nearer end. */
    private void settle(float velocityX) {
        int menuWidth = getMenuWidth();
        boolean open;
        if (velocityX <= -mMinFlingVelocity) {
            open = true;
        } else if (velocityX >= mMinFlingVelocity) {
            open = false;
        } else {
            open = getScrollX() * 2 >= menuWidth;
        }
        smoothScrollTo(open ? menuWidth : 0, DEFAULT_DURATION);
    }

    private void endGesture() {
        mDragging = false;
        mCloseOnUp = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void smoothScrollTo(int x, int duration) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        removeCallbacks(mScrollStep);
        int dx = x - getScrollX();
        if (dx == 0) {
            return;
        }
        if (!isAttachedToWindow() || duration <= 0) {
            scrollTo(x, 0);
            return;
        }
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        postOnAnimation(mScrollStep);
    }

    /** One frame of a settle: moves to the scroller's place and asks for the next frame. */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                if (!mScroller.isFinished()) {
                    postOnAnimation(this);
                }
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row comes back closed.
        mScroller.abortAnimation();
        removeCallbacks(mScrollStep);
        scrollTo(0, 0);
        endGesture();
        super.onDetachedFromWindow();
    }
}
