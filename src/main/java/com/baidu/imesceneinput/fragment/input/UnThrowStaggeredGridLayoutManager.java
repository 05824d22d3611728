/*
 * Wraps the layout pass of StaggeredGridLayoutManager in a try/catch; everything else is inherited
 * unchanged.
 */
package com.baidu.imesceneinput.fragment.input;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.baidu.imesceneinput.utils.BDLog;

/**
 * The candidate list is changed while a layout may be running, and RecyclerView then throws an
 * IndexOutOfBoundsException ("Inconsistency detected"). This manager logs it instead of crashing;
 * the next layout pass shows the current data.
 */
public class UnThrowStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    private static final String TAG = "UnThrowSGLayoutManager";

    public UnThrowStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            BDLog.e(TAG, "layout failed", e);
        }
    }
}
