/*
 * Shows a paged grid of punctuation keys plus previous, next, delete and back keys. Typed marks
 * and commands go to a KBInterface taken from the parent fragment. mCurrentPage selects which
 * slice of PUNCTUATION fills the grid. updatePunctuation redraws that slice and the paging keys'
 * enabled state; it runs when the view is created, on each page change and when the fragment is
 * hidden. The root view is inflated once and reused.
 */
package com.baidu.imesceneinput.fragment.input;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.fragment.SIBaseFragment;

public class KBPunctuationFragment extends SIBaseFragment implements
        View.OnClickListener {
    public static final String TAG = "KBPunctuationFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private KBInterface mKBInterface;

    private View mRootView;

    /**
     * Zero-based page index, kept between 0 and the last page by the checks in onClick.
     */
    private int mCurrentPage;
    /**
     * Must equal the number of buttons in punctuation_table, with COLUMN_COUNT buttons per row,
     * because updatePunctuation turns row and column into an array index with these two values.
     */
    private static final int PUNCTUATION_NUM_PER_PAGE = 16;
    private static final int COLUMN_COUNT = 4;
    /**
     * With 70 entries at 16 per page there are five pages, numbered 0 to 4; page 4 shows the last
     * 6 marks.
     */
    private static final String[] PUNCTUATION = new String[]{"，", "。", "？", "！",
            "：", "、", "@", "；", "……", "-", "“", "”", "（", "）", "《", "》",
            ".", "～", "‘", "’", "〈", "〉", "〔", "〕", "*", "&", "［", "］",
            "【", "】", "｛", "｝", "——", "·", "｀", "#", "￥", "%", "ˇ",
            "•", "+", "=", "ˉ", "¨", "．", "｜", "〃", "‖", "「", "」",
            "『", "』", "〖", "〗", "々", "∶", "＇", "＂", "／", "＊", "＼",
            "＃", "＄", "％", "︿", "＿", "＋", "－", "＝", "＜"};

    public static KBPunctuationFragment newInstance(String param1, String param2) {
        KBPunctuationFragment fragment = new KBPunctuationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public KBInterface getKBInterface() {
        return mKBInterface;
    }

    public void setKBInterface(KBInterface kbInterface) {
        this.mKBInterface = kbInterface;
    }

    public KBPunctuationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated only once. Later calls reuse the same tree, detaching it first from any old
        // parent, since a view may have only one parent.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_kbpunctuation, container, false);
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        initListener();
        // Each newly created view starts on the first page.
        mCurrentPage = 0;
        updatePunctuation();
        // The parent must be an InputFragment or the cast throws; with no parent the interface
        // stays null and events are dropped.
        setKBInterface((InputFragment) getParentFragment());
        return mRootView;
    }

    private void initListener() {

        mRootView.findViewById(R.id.kb_prepage).setOnClickListener(this);
        ImageButton btnDelete = (ImageButton) mRootView.findViewById(R.id.kb_delete);
        btnDelete.setOnClickListener(this);
        // Tag 0 means idle and 1 means a long delete is running. The long-click handler sets 1 and
        // returns true, so onClick does not also delete once. The touch listener ends the long
        // delete on release or cancel only while the tag is 1.
        btnDelete.setTag(0);
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mKBInterface != null) {
                    mKBInterface.onLongDelete();
                }
                view.setTag(1);
                return true;
            }
        });

        btnDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && (Integer) view.getTag() == 1) {
                    view.setTag(0);
                    if (mKBInterface != null) {
                        mKBInterface.onLongDeleteEnd();
                    }
                }
                // Returning false leaves click and long-click detection to the view.
                return false;
            }
        });
        mRootView.findViewById(R.id.kb_nextpage).setOnClickListener(
                this);
        mRootView.findViewById(R.id.kb_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.kb_delete) {
            if (mKBInterface != null) {
                mKBInterface.onDelete();
            }
        } else if (view.getId() == R.id.kb_prepage) {
            if (mCurrentPage != 0) {
                mCurrentPage--;
                updatePunctuation();
            }
        } else if (view.getId() == R.id.kb_nextpage) {
            // Advances only if the next page would start inside the array. On page 3, 4 × 16 = 64
            // < 70, so page 4 opens; on page 4, 80 is not below 70, so the page stays.
            if ((mCurrentPage + 1) * PUNCTUATION_NUM_PER_PAGE < PUNCTUATION.length) {
                mCurrentPage++;
                updatePunctuation();
            }
        } else if (view.getId() == R.id.kb_back) {
            if (mKBInterface != null) {
                mKBInterface.onBack();
            }
        }
    }

    private void updatePunctuation() {
        if (mRootView != null) {
            View prePage = mRootView.findViewById(R.id.kb_prepage);
            View nextPage = mRootView.findViewById(R.id.kb_nextpage);
            // Page 0 disables previous and always enables next, which relies on the array filling
            // more than one page.
            if (mCurrentPage == 0) {
                prePage.setEnabled(false);
                nextPage.setEnabled(true);
            } else if ((mCurrentPage + 1) * PUNCTUATION_NUM_PER_PAGE >= PUNCTUATION.length) {
                nextPage.setEnabled(false);
                prePage.setEnabled(true);
            } else {
                nextPage.setEnabled(true);
                prePage.setEnabled(true);
            }
            TableLayout tableLayout = (TableLayout) mRootView.findViewById(R.id.punctuation_table);
            for (int i = 0; i < tableLayout.getChildCount(); i++) {
                TableRow row = (TableRow) tableLayout.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    TextView btn = (TextView) row.getChildAt(j);
                    // The listener is reattached on each redraw and reads the button's current
                    // text at tap time, so it sends whatever mark the shown page put there.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TextView btn = (TextView) view;
                            if (mKBInterface != null) {
                                mKBInterface.onTextClick(btn.getText().toString());
                            }
                        }
                    });
                    // Example: page 4, row 1, column 1 gives 64 + 4 + 1 = 69, the last entry;
                    // column 2 gives 70, so that button is hidden.
                    int location = mCurrentPage * PUNCTUATION_NUM_PER_PAGE + i * COLUMN_COUNT + j;
                    if (location >= PUNCTUATION.length) {
                        // INVISIBLE keeps the empty slot's space, so the grid keeps its shape.
                        btn.setVisibility(View.INVISIBLE);
                    } else {
                        btn.setText(PUNCTUATION[location]);
                        btn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding resets to page 0, so the panel reopens on the first page.
        if (hidden) {
            mCurrentPage = 0;
            updatePunctuation();
        }
    }

    @Override
    public void onDetach() {
        // Cleared before the base detach, so later key events find null and do nothing.
        mKBInterface = null;
        super.onDetach();
    }
}
