/*
 * Wires the keys of one inflated number layout to a KBInterface, which is the parent
 * InputFragment. All key presses pass through onClick except the long-press delete, which is
 * driven by a long-click listener and a touch listener that share the delete key's tag. The root
 * view outlives onCreateView calls, so initListener runs again on the same views and replaces the
 * earlier listeners. The interface is set on each onCreateView and cleared on detach, and every
 * callback checks it for null.
 */
package com.baidu.imesceneinput.fragment.input;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.fragment.SIBaseFragment;

/**
 * Number keyboard. Digit and symbol keys share the id kb_self and send their own label text;
 * delete (with long-press repeat), space, return and back go to the host through KBInterface.
 */
public class KBNumberFragment extends SIBaseFragment implements View.OnClickListener {
    public static final String TAG = "KBNumberFragment";
    /**
     * Set from the parent fragment in onCreateView. It is null before that and after onDetach, and
     * key presses are then dropped.
     */
    private KBInterface mKBInterface;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View mRootView;

    /**
     * Arguments travel in a Bundle so they come back when the framework recreates the fragment.
     */
    public static KBNumberFragment newInstance(String param1, String param2) {
        KBNumberFragment fragment = new KBNumberFragment();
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

    public KBNumberFragment() {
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
        // The root view is reused across onCreateView calls and detached from any old parent
        // before being returned.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_kbnumber, container, false);
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        initListener();
        // Throws ClassCastException if the parent fragment is not an InputFragment; with no parent
        // fragment at all, the interface becomes null and the keys do nothing.
        setKBInterface((InputFragment) getParentFragment());
        return mRootView;
    }

    private void initListener() {
        mRootView.findViewById(R.id.kb_return).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_space).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_back).setOnClickListener(this);
        ImageButton btnDelete = (ImageButton) mRootView.findViewById(R.id.kb_delete);
        btnDelete.setOnClickListener(this);
        // Tag 1 marks an ongoing long press. It is cleared on ACTION_UP, which also ends the
        // repeat delete.
        btnDelete.setTag(0);
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mKBInterface) {
                    // Called once, when the hold is recognised; onLongDeleteEnd follows on
                    // release.
                    mKBInterface.onLongDelete();
                }
                v.setTag(1);
                // Consumed, so no single delete follows on release.
                return true;
            }
        });
        btnDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Only a press that became a long press ends the repeat. A short tap leaves
                    // the tag at 0 and reaches onDelete through onClick.
                    if ((int) v.getTag() == 1) {
                        v.setTag(0);
                        if (null != mKBInterface) {
                            mKBInterface.onLongDeleteEnd();
                        }
                    }
                }
                // Returns false so click and long-click handling still receive the event.
                return false;
            }
        });

        TableLayout tableLayout = (TableLayout) mRootView.findViewById(R.id.number_table);
        // Only the direct children of each TableRow are scanned, so every child of the table must
        // be a TableRow, or the cast throws.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View button = row.getChildAt(j);
                // Only kb_self keys get this listener. The other keys are wired by id above.
                if (button.getId() == R.id.kb_self) {
                    button.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (null == mKBInterface) {
            return;
        }
        // Keys are told apart by view id. kb_self keys send their label, so a key labelled 7 calls
        // onTextClick with "7".
        int id = v.getId();
        if (id == R.id.kb_back) {
            mKBInterface.onBack();
        } else if (id == R.id.kb_return) {
            mKBInterface.onReturn();
        } else if (id == R.id.kb_delete) {
            mKBInterface.onDelete();
        } else if (id == R.id.kb_space) {
            mKBInterface.onSpace();
        } else if (id == R.id.kb_self) {
            // Every kb_self view must be a Button for this cast to work.
            mKBInterface.onTextClick(((Button) v).getText().toString());
        }
    }

    @Override
    public void onDetach() {
        // Stops callbacks to the parent after detach. Every caller null-checks this.
        mKBInterface = null;
        super.onDetach();
    }
}
