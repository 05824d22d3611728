/*
 * Passes each change of the scroll position on to a single listener after ScrollView has handled
 * it. Setting a new listener replaces the old one, and null stops the reports.
 */
package com.baidu.imesceneinput.customerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every change of its scroll position to a listener.
 */
public class ObservablScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ObservablScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener mScrollViewListener;

    public ObservablScrollView(Context context) {
        super(context);
    }

    public ObservablScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservablScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The parent is called first, so the view's scroll state is already updated when the
        // listener runs.
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
