/*
 * Shows a list of Candidate objects as a vertically scrolling grid of buttons and lets the user
 * page through it four rows at a time. setCandidates stores the list under mLock and rebuilds the
 * grid through updateCandidates. updateCandidates packs the candidates into rows five width units
 * wide and pads the grid to at least four rows. Scrolling and the page buttons share one row
 * height: a quarter of the frame or scroll view height. mCurrentLineIndex, the top visible row,
 * drives which page buttons are enabled. Clicks on candidates, delete and back go to the parent
 * InputFragment through KBInterface.
 */
package com.baidu.imesceneinput.fragment.input;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.customerview.FramelayoutCorner;
import com.baidu.imesceneinput.customerview.ObservablScrollView;
import com.baidu.imesceneinput.data.Candidate;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.utils.BDLog;

import java.util.LinkedList;

public class KBCandidateFragment extends SIBaseFragment implements View.OnClickListener {
    public static final String TAG = "KBCandidateFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Receiver for every user action. It is set to the parent fragment in onCreateView and cleared
     * in onDetach, so actions after detaching are dropped.
     */
    private KBInterface mKBInterface;
    /**
     * Number of rows built by the last rebuild. Only newLinearLayout increments it.
     */
    private int mLineCount;
    /**
     * Index of the row at the top of the visible area, kept in step with the scroll position.
     */
    private int mCurrentLineIndex;
    private LinkedList<Candidate> mCandidates;
    private View mRootView;
    /**
     * Guards reads and the replacement of mCandidates.
     */
    private final Object mLock = new Object();
    /**
     * Cursor into mCandidates while rows are being filled. It advances one step per placed
     * candidate.
     */
    private int mCandidateIndex = 0;
    /**
     * Allows one candidate pick per candidate list. setCandidates sets it and the first pick
     * clears it.
     */
    private boolean mCanClick = false;
    private FramelayoutCorner mFramelayoutCorner;
    private ObservablScrollView mScrollView;

    private View mPrePage;
    private View mNextPage;

    public static KBCandidateFragment newInstance(String param1, String param2) {
        KBCandidateFragment fragment = new KBCandidateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public void setKBInterface(KBInterface kbInterface) {
        this.mKBInterface = kbInterface;
    }

    public KBCandidateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Creates an empty list only if none exists, so a list set earlier is kept.
        if (null == mCandidates) {
            mCandidates = new LinkedList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated root view is kept and reused when the view is created again.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_kbcandidate, container, false);
        }
        // The reused view may still be attached to its old container, and a view cannot be added
        // to a second parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        mPrePage = mRootView.findViewById(R.id.kb_prepage);
        mNextPage = mRootView.findViewById(R.id.kb_nextpage);

        mFramelayoutCorner = (FramelayoutCorner) mRootView.findViewById(R.id.candidate_framelayout);
        mScrollView = (ObservablScrollView) mRootView.findViewById(R.id.candidate_scrollview);
        mScrollView.setScrollViewListener(new ObservablScrollView.ScrollViewListener() {

            @Override
            public void onScrollChanged(ObservablScrollView scrollView,
                                        int x, int y, int oldx, int oldy)
            {
                // The old index is kept so the buttons are refreshed only when the top row
                // changes.
                int preIndex = mCurrentLineIndex;
                // A row is a quarter of the viewport height. For example, a height of 400 gives a
                // unit of 100, and scrollY 250 gives row 2.
                int unit = mScrollView.getHeight() / 4;
                mCurrentLineIndex = scrollView.getScrollY() / unit;
                if(mCurrentLineIndex<0)
                    mCurrentLineIndex = 0;
                else if(mCurrentLineIndex>mLineCount)
                    mCurrentLineIndex = mLineCount-1;
                // Once the content bottom is visible, the index is pinned to the start of the last
                // four rows. This matches the target nextPage uses.
                if (mScrollView.getChildAt(0).getMeasuredHeight() <= scrollView.getHeight() + scrollView.getScrollY()) {
                    mCurrentLineIndex = mLineCount - 4;
                }
                BDLog.i(TAG, "scroll to index : %d", mCurrentLineIndex);

                if (mCurrentLineIndex != preIndex) {
                    updateNextAndPreBtn();
                }
            }
        });
        initListener();
        // The parent fragment must be an InputFragment, or this cast throws.
        setKBInterface((InputFragment) getParentFragment());
        return mRootView;
    }

    private void nextPage() {
        // Moves down four rows but never past the last full page. With 10 rows and the top at row
        // 4, 8 >= 6, so it scrolls to row 6.
        if (mCurrentLineIndex + 4 >= mLineCount - 4)
            scrollTo(mLineCount - 4);
        else
            scrollTo(mCurrentLineIndex + 4);
    }

    private void prePage() {
        // Moves up four rows and stops at row 0. For example, from row 3 it goes to row 0, and
        // from row 6 it goes to row 2.
        if (mCurrentLineIndex - 4 <= 0)
            scrollTo(0);
        else
            scrollTo(mCurrentLineIndex - 4);
    }

    private void updateNextAndPreBtn() {
        // Does nothing until onCreateView has found both buttons.
        if (mNextPage == null || mPrePage == null)
            return;

        // Next stays enabled while some row lies below the four visible ones. Previous is enabled
        // whenever the top row is not row 0.
        if (mCurrentLineIndex + 4 < mLineCount)
            mNextPage.setEnabled(true);
        else
            mNextPage.setEnabled(false);

        if (mCurrentLineIndex >= 1)
            mPrePage.setEnabled(true);
        else
            mPrePage.setEnabled(false);
    }

    private void scrollTo(int lineIndex) {
        if (mFramelayoutCorner == null || mScrollView == null)
            return;
        // Uses the same quarter-height unit as the rows built in newLinearLayout, so lineIndex
        // lands on a row boundary.
        int unit = mFramelayoutCorner.getMeasuredHeight() / 4;
        mScrollView.scrollTo(0, unit * lineIndex);
        return;
    }

    private void initListener() {
        ImageButton btnDelete = (ImageButton) mRootView.findViewById(R.id.kb_delete);
        btnDelete.setOnClickListener(this);
        // Tag 1 marks an ongoing long press, and the touch listener below clears it.
        btnDelete.setTag(0);
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mKBInterface) {
                    mKBInterface.onLongDelete();
                }
                v.setTag(1);
                return true;
            }
        });
        btnDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // When a long press ends, the repeat delete is stopped and the keyboard goes back.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if ((int) v.getTag() == 1) {
                        v.setTag(0);
                        if (null != mKBInterface) {
                            mKBInterface.onLongDeleteEnd();
                            mKBInterface.onBack();
                        }
                    }
                }
                // Returning false lets the button's normal click and long-click handling still
                // run.
                return false;
            }
        });
        mRootView.findViewById(R.id.kb_back).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_prepage).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_nextpage).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no receiver every button does nothing, including the paging buttons.
        if (null != mKBInterface) {
            if (v.getId() == R.id.kb_back) {
                mKBInterface.onBack();
            } else if (v.getId() == R.id.kb_delete) {
                mKBInterface.onDelete();
                mKBInterface.onBack();
            } else if (v.getId() == R.id.kb_prepage) {
                prePage();
            } else if (v.getId() == R.id.kb_nextpage) {
                nextPage();
            }
        }
    }

    /**
     * initialize key board
     *
     * @param candidates list of candidates
     */
    public void setCandidates(LinkedList<Candidate> candidates) {
        mLineCount = 0;
        mCurrentLineIndex = 0;
        mCandidateIndex = 0;
        // The new list starts at row 0, so there is no earlier page.
        if (mPrePage != null)
            mPrePage.setEnabled(false);
        // The list is kept by reference, not copied.
        synchronized (mLock) {
            mCandidates = candidates;
        }
        updateCandidates();
        // Clicks are enabled only after the grid holds the new candidates.
        mCanClick = true;
        scrollTo(0);
    }

    private void updateCandidates() {
        synchronized (mLock) {
            if (null == mCandidates) {
                return;
            }
        }

        // The cursor and row count restart because the table is rebuilt from scratch.
        mCandidateIndex = 0;
        mLineCount = 0;
        if (null != mRootView) {
            LinearLayout tableLayout = (LinearLayout) mRootView.findViewById(R.id.candidate_table);
            if (null != tableLayout) {
                tableLayout.removeAllViews();
                synchronized (mLock) {
                    // The outer index i is unused. The loop runs while candidates remain or fewer
                    // than four rows exist, so a short list is padded with blank rows. Each pass
                    // adds one new row.
                    numLoop:
                    for (int i = mCandidateIndex;
                         i < mCandidates.size() || mLineCount < 4; i++) {
                        LinearLayout row = newLinearLayout();
                        tableLayout.addView(row);
                        row.removeAllViews();
                        int rowWeight = 0;

                        // Each slot adds at least one unit and never more than what is left, so
                        // the row always sums to exactly five units within five slots.
                        for (int j = 0; j < 5; j++) {
                            if (mCandidateIndex >= mCandidates.size()) {
                                // When the candidates run out, blank one-unit buttons fill the
                                // rest of the row.
                                addButton(row, null, 1);
                                rowWeight++;
                                if (rowWeight != 5)
                                    continue;
                            } else if (mCandidateIndex < mCandidates.size()) {
                                int needCurWeight = getWeight(mCandidates.get(mCandidateIndex).getCandidate().length());
                                int needNextWeight = (mCandidateIndex + 1) >= mCandidates.size() ? 0
                                        : getWeight(mCandidates.get(mCandidateIndex + 1).getCandidate().length());
                                needCurWeight = (needCurWeight > 5) ? 5 : needCurWeight;
                                // If the current and next candidates do not both fit, the current
                                // one stretches to fill the row, so the next one starts a new row.
                                // For example, with 2 units used, a current weight of 1 and a next
                                // weight of 3, 1+3 > 3, so the current one takes 3 units.
                                int curWeight = (needCurWeight + needNextWeight) > (5 - rowWeight) ? (5 - rowWeight) : needCurWeight;
                                addButton(row, mCandidates.get(mCandidateIndex), curWeight);
                                rowWeight += curWeight;
                                mCandidateIndex++;
                                if (rowWeight != 5)
                                    continue;
                            }
                            // A full row ends here. The build stops only when every candidate is
                            // placed and at least four rows exist; otherwise a new row starts.
                            if (mCandidateIndex >= mCandidates.size() && mLineCount >= 4) {
                                break numLoop;
                            } else {
                                continue numLoop;
                            }
                        }
                    }// end for loop
                }
                updateNextAndPreBtn();
            }
        }// end if
    }

    /**
     * Two characters per unit, capped at a full row. For example, lengths 1–2 give 1, length 5
     * gives 3, and lengths of 9 or more give 5.
     */
    private int getWeight(int length) {
        int result = 1;
        if (length <= 2) {
            result = 1;
        } else if (length <= 4) {
            result = 2;
        } else if (length <= 6) {
            result = 3;
        } else if (length <= 8) {
            result = 4;
        } else {
            result = 5;
        }
        return result;
    }


    private LinearLayout newLinearLayout() {
        LinearLayout result = new LinearLayout(getActivity());
        // Row height is a quarter of the frame's measured height, so four rows fill it. Before the
        // frame has been laid out this height is 0.
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (mFramelayoutCorner.getMeasuredHeight() * 0.25f));
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setDividerDrawable(getResources().getDrawable(R.drawable.kb_candidate_v_divider));
        result.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        result.setLayoutParams(rowLayoutParams);
        // Each row built counts toward mLineCount, and the paging logic depends on that count.
        ++mLineCount;
        return result;
    }
    private void addButton(LinearLayout row, Candidate candidate, int weight) {

        Button button = new Button(getActivity());
        button.setSingleLine();
        // Only settings 0, 1 and 2 change the text size. Any other value keeps the button default.
        switch (GlobalData.INSTANCE.getCandidateFontSize()) {
            case 0:
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CommonDefine.FONT_SIZE_SMALL);
                break;
            case 1:
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CommonDefine.FONT_SIZE_MID);
                break;
            case 2:
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CommonDefine.FONT_SIZE_BIG);
                break;
        }
        button.setTextColor(getResources().getColor(R.color.colorCandidateFontColorNormal));
        if (null != candidate) {
            // The tag carries the candidate's own index for onCandidateClick. Blank buttons get 0,
            // but their empty text stops the click below.
            button.setTag(candidate.getIndex());
        } else {
            button.setTag(0);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String str = ((Button) v).getText().toString();
                // Empty buttons are ignored, and after one pick further clicks are ignored until
                // setCandidates runs again.
                if (str.length() > 0 && mCanClick) {
                    if (null != mKBInterface) {
                        mKBInterface.onCandidateClick((int) v.getTag(), true);
                    }
                    mCanClick = false;
                }
            }
        });
        LinearLayout.LayoutParams buttonLayout;
        // Width is one fifth of the frame width minus 4, times the weight, plus weight−1 pixels.
        // For example, a width of 504 and weight 2 give 500×2×0.2+1 = 201.
        buttonLayout = new LinearLayout.LayoutParams(
                (int)((mFramelayoutCorner.getMeasuredWidth() - 4) * weight * 0.2f + weight -1),
                LinearLayout.LayoutParams.MATCH_PARENT);
        button.setBackgroundResource(R.drawable.kb_candidate_btn_select);
        button.setLayoutParams(buttonLayout);
        button.setPadding(0, 0, 0, 0);
        // set text
        if (null != candidate) {
            button.setText(candidate.getCandidate());
        } else {
            button.setText("");
        }
        row.addView(button);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (null != mFramelayoutCorner) {
                // The rebuild is posted to the frame's queue rather than run inside the visibility
                // callback.
                mFramelayoutCorner.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCandidates();
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        // Dropping the parent reference means later clicks reach no receiver.
        mKBInterface = null;
        super.onDetach();
    }
}
