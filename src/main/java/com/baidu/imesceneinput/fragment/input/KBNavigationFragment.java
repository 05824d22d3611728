/*
 * Shows the navigation keyboard panel and forwards each tap to a KBInterface taken from the parent
 * fragment. The panel is a horizontal strip of candidate words plus keys for punctuation, letters,
 * numbers, return, delete, space and a grid of text keys. Callers push candidates through
 * setCandidates or clearCandidate, which change the shared list under mLock and refresh the strip.
 * The inner GalleryAdapter reads that same list under the same lock when the RecyclerView binds or
 * counts items. The root view is inflated once and reused, and mCanClick lets one candidate tap
 * through per candidate update.
 */
package com.baidu.imesceneinput.fragment.input;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.data.Candidate;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.utils.BDLog;

import java.util.LinkedList;

public class KBNavigationFragment extends SIBaseFragment implements View.OnClickListener {

    public static final String TAG = "KBNavigationFragment";

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private RecyclerView mRecyclerView;
    private GalleryAdapter mAdapter;
    // candidate recycler view

    private LinkedList<Candidate> mCandidates;

    private KBInterface mKBInterface;

    private View mRootView;

    /**
     * Guards mCandidates. The setters and the adapter's bind and count methods all synchronize on
     * it, so the adapter does not read the list while a setter is replacing or clearing it.
     */
    private final Object mLock = new Object();

    /**
     * Starts false. It is set true by each setCandidates or clearCandidate that finds the root
     * view, and set false by any tap on a candidate item. So only the first candidate tap after an
     * update reaches onCandidateClick: after an update, tap A is forwarded and tap B is ignored
     * until the next update.
     */
    private boolean mCanClick = false;

    public KBNavigationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment KBNavigationFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static KBNavigationFragment newInstance(String param1, String param2) {
        KBNavigationFragment fragment = new KBNavigationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public void setKBInterface(KBInterface kbInterface) {
        this.mKBInterface = kbInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the list only if none exists, so a list already assigned to this instance is
        // kept.
        if (mCandidates == null) {
            mCandidates = new LinkedList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the view and wires the recycler only on the first call. Later calls reuse the
        // same view tree and adapter, so the adapter and its candidate list carry over when the
        // fragment's view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_kbnavigation, container, false);
            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.gallery);
            // One span laid out horizontally gives a single scrolling row of candidates.
            UnThrowStaggeredGridLayoutManager slManager = new
                    UnThrowStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
            mRecyclerView.setLayoutManager(slManager);
            mAdapter = new GalleryAdapter(getActivity());
            mRecyclerView.setAdapter(mAdapter);
        }
        // A reused root may still be attached to the previous container. Android allows a view
        // only one parent, so it is detached here before the framework adds it to the new one.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        // Listeners are reattached on each view creation. Each setter replaces the previous
        // listener, so repeating the calls does not stack them.
        initListener();
        // The parent fragment must be an InputFragment, or the cast throws. With no parent the
        // interface is null, and the null checks drop every forwarded event.
        setKBInterface((InputFragment) getParentFragment());

        return mRootView;
    }

    /**
     * Installs the caller's own list object, not a copy, and refreshes the strip. One or more
     * candidates show the expand button and separator, hide the help text and scroll to the first
     * item; an empty list does the reverse. Before the view exists the method returns early and
     * leaves mCanClick unchanged.
     */
    public void setCandidates(LinkedList<Candidate> candidates) {
        // for candidate recycle view
        synchronized (mLock) {
            // 当输入法destroy后，存在该函数被调用
            if (mRootView == null) {
                return;
            }

            mCandidates = candidates;
            mAdapter.notifyDataSetChanged();
            // show/hide view
            if (mCandidates.size() > 0) {
                // show show candidates button
                mRootView.findViewById(R.id.show_candidate_btn).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.navig_sep).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.help_text).setVisibility(View.INVISIBLE);
                mRecyclerView.smoothScrollToPosition(0);
            } else {
                mRootView.findViewById(R.id.show_candidate_btn).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.navig_sep).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            }
        }
        // Re-arms candidate clicks only after the new list and visibility are in place.
        mCanClick = true;
    }

    /**
     * Empties the current list in place, which is the same object last passed to setCandidates,
     * and hides the expand button and separator. Like setCandidates, it does nothing before the
     * view exists.
     */
    public void clearCandidate() {
        synchronized (mLock) {
            if (mRootView == null) {
                return;
            }
            mCandidates.clear();
            mAdapter.notifyDataSetChanged();
            // hide show candidates button
            mRootView.findViewById(R.id.show_candidate_btn).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.navig_sep).setVisibility(View.INVISIBLE);
        }
        mCanClick = true;
    }

    /**
     * Wires the keys in the inflated layout to this fragment's onClick, plus a long-press and
     * touch pair on delete. It must run after mRootView exists, since every lookup is made on it.
     */
    private void initListener() {
        mRootView.findViewById(R.id.kb_punctuation).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_letter).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_number).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_letter).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_return).setOnClickListener(this);
        ImageButton btnDelete = (ImageButton) mRootView.findViewById(R.id.kb_delete);
        btnDelete.setOnClickListener(this);
        // The tag is 0 normally and 1 while a long press is running. ACTION_UP or ACTION_CANCEL
        // uses it to end a long delete only after onLongDelete started one.
        btnDelete.setTag(0);
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mKBInterface != null) {
                    mKBInterface.onLongDelete();
                }
                // Returning true consumes the long press, so the ordinary onClick single delete
                // does not also fire when the finger lifts.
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
                // Returning false lets the touch go on to click and long-click detection; this
                // listener only watches for the release.
                return false;
            }
        });
        mRootView.findViewById(R.id.kb_space).setOnClickListener(this);
        mRootView.findViewById(R.id.show_candidate_btn).setOnClickListener(this);
        // for table
        TableLayout tableLayout = (TableLayout) mRootView.findViewById(R.id.navigation_table);
        // Each table child is cast to TableRow, so the table may hold only rows. Within them, only
        // views with id kb_self get a listener, and onClick sends their label as text.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View view = row.getChildAt(j);
                if (view.getId() == R.id.kb_self) {
                    view.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every key is ignored while no interface is set, for example after onDetach.
        if (mKBInterface != null) {
            if (view.getId() == R.id.kb_punctuation) {
                mKBInterface.onPunctuationClick();
            } else if (view.getId() == R.id.kb_letter) {
                mKBInterface.onLetterClick();
            } else if (view.getId() == R.id.kb_number) {
                mKBInterface.onNumberClick();
            } else if (view.getId() == R.id.show_candidate_btn) {
                mKBInterface.onCandidate();
            } else if (view.getId() == R.id.kb_return) {
                mKBInterface.onReturn();
            } else if (view.getId() == R.id.kb_delete) {
                mKBInterface.onDelete();
            } else if (view.getId() == R.id.kb_space) {
                mKBInterface.onSpace();
            } else if (view.getId() == R.id.kb_self) {
                // kb_self views are cast to Button, so the layout must use Button for them; the
                // visible label is what gets typed.
                Button button = (Button) view;
                mKBInterface.onTextClick(button.getText().toString());
            }
        }
    }

    @Override
    public void onDetach() {
        // Cleared before the base detach, so callbacks arriving later find null and do nothing.
        mKBInterface = null;
        super.onDetach();
    }

    /**
     * Adapter for candidate recycler
     */

    public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

        private LayoutInflater mInflater;

        GalleryAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Holds the candidate text view, found once when the holder is created so binding needs no
         * lookup.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            TextView mBtn;
            // 在RecyclerView复用控件时使用

            ViewHolder(View arg0) {
                super(arg0);
            }

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = mInflater.inflate(
                    R.layout.candidate_recycler_item, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.mBtn = (TextView) view
                    .findViewById(R.id.text_btn);
            // Maps the stored font size setting: 0, 1 and 2 give small, mid and big; any other
            // value keeps the size from the layout.
            switch (GlobalData.INSTANCE.getCandidateFontSize()) {
                case 0:
                    viewHolder.mBtn.setTextSize(CommonDefine.FONT_SIZE_SMALL);
                    break;
                case 1:
                    viewHolder.mBtn.setTextSize(CommonDefine.FONT_SIZE_MID);
                    break;
                case 2:
                    viewHolder.mBtn.setTextSize(CommonDefine.FONT_SIZE_BIG);
                    break;
                default:
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            synchronized (KBNavigationFragment.this.mLock) {
                // Skips binding when the position is past the end of the current list, which can
                // happen if the list shrank after layout asked for that position.
                if (position < mCandidates.size()) {
                    // Applied again on every bind because holders are recycled and the setting may
                    // have changed since the holder was created.
                    switch (GlobalData.INSTANCE.getCandidateFontSize()) {
                        case 0:
                            viewHolder.mBtn.setTextSize(CommonDefine.FONT_SIZE_SMALL);
                            break;
                        case 1:
                            viewHolder.mBtn.setTextSize(CommonDefine.FONT_SIZE_MID);
                            break;
                        case 2:
                            viewHolder.mBtn.setTextSize(CommonDefine.FONT_SIZE_BIG);
                            break;
                        default:
                            break;
                    }
                    viewHolder.mBtn.setText(mCandidates.get(position).getCandidate());
                    // Logs only the first two candidates.
                    if (position == 0 || position == 1) {
                        BDLog.i(TAG, "text is : %s ,length is : %d",
                                mCandidates.get(position).getCandidate(),
                                mCandidates.get(position).getCandidate().length());
                    }
                    // The tag carries the candidate's own index, not the adapter position. That
                    // index is what onCandidateClick receives, with true as its second argument.
                    viewHolder.mBtn.setTag(mCandidates.get(position).getIndex());
                    // A new listener is set on each bind, replacing the one left from the holder's
                    // previous candidate.
                    viewHolder.mBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mCanClick) {
                                BDLog.i(TAG, "on candidate recycler item click,item is : %s", (int) view.getTag());
                                if (mKBInterface != null) {
                                    mKBInterface.onCandidateClick((int) view.getTag(), true);
                                }
                            }
                            // Cleared even when the tap was ignored, so further taps are dropped
                            // until the next setCandidates or clearCandidate.
                            mCanClick = false;
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counted under the lock so the count matches the list the setters last installed.
            synchronized (KBNavigationFragment.this.mLock) {
                return mCandidates.size();
            }
        }

    }

}
