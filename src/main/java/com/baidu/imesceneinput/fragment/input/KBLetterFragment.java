/*
 * Shows a letter keyboard from a layout and forwards each key press to the parent InputFragment
 * through KBInterface. Every letter key shares one id, and the handler sends the key's current
 * label text. A shift toggle rewrites all letter labels to upper or lower case. Delete supports a
 * single tap and a long press, whose end is reported when the finger lifts or the touch is
 * cancelled. Going back or hiding the fragment always returns the keys to lower case.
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
import android.widget.ToggleButton;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.fragment.SIBaseFragment;

public class KBLetterFragment extends SIBaseFragment implements View.OnClickListener {
    public static final String TAG = "KBLetterFragment";
    private KBInterface mKBInterface;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View mRootView;

    public static KBLetterFragment newInstance(String param1, String param2) {
        KBLetterFragment fragment = new KBLetterFragment();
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

    public KBLetterFragment() {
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

        // The inflated root view is kept and reused when the view is created again.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_kbletter, container, false);
        }
        // The reused view may still be attached to its old container, and a view cannot be added
        // to a second parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        initListener();
        // The parent fragment must be an InputFragment, or this cast throws.
        setKBInterface((InputFragment) getParentFragment());
        return mRootView;
    }

    private void initListener() {
        mRootView.findViewById(R.id.kb_return).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_shift).setOnClickListener(this);
        ImageButton btnDelete = (ImageButton) mRootView.findViewById(R.id.kb_delete);
        btnDelete.setOnClickListener(this);
        // Tag 1 marks an ongoing long press. It is cleared on ACTION_UP or ACTION_CANCEL, which
        // also end the repeat delete.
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
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if ((int) v.getTag() == 1) {
                        v.setTag(0);
                        if (null != mKBInterface) {
                            mKBInterface.onLongDeleteEnd();
                        }
                    }
                }
                // Returning false lets the normal click and long-click detection still run on the
                // button.
                return false;
            }
        });
        mRootView.findViewById(R.id.kb_space).setOnClickListener(this);
        mRootView.findViewById(R.id.kb_back).setOnClickListener(this);

        ToggleButton tb = (ToggleButton) mRootView.findViewById(R.id.kb_shift);
        tb.setOnClickListener(this);
        // Starts unshifted, matching the lower-case labels that toLower leaves.
        tb.setChecked(false);

        TableLayout tableLayout = (TableLayout) mRootView.findViewById(R.id.letter_table);
        // Every letter key carries the id kb_self, so each one found in the table is wired to the
        // shared handler.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View button = row.getChildAt(j);
                if (button.getId() == R.id.kb_self) {
                    button.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (null != mKBInterface) {
            if (v.getId() == R.id.kb_back) {
                mKBInterface.onBack();
                // Back also clears shift, so the keyboard opens in lower case the next time.
                toLower();
            } else if (v.getId() == R.id.kb_return) {
                mKBInterface.onReturn();
            } else if (v.getId() == R.id.kb_delete) {
                mKBInterface.onDelete();
            } else if (v.getId() == R.id.kb_space) {
                mKBInterface.onSpace();
            } else if (v.getId() == R.id.kb_self) {
                // The label is sent as shown, so its case follows the shift state.
                Button button = (Button) v;
                mKBInterface.onTextClick(button.getText().toString());
            } else if (v.getId() == R.id.kb_shift) {
                // The toggle has already changed its checked state when the click arrives, so the
                // new state decides the case.
                ToggleButton tb = (ToggleButton) getActivity().findViewById(R.id.kb_shift);
                if (tb.isChecked()) {
                    toUpper();
                } else {
                    toLower();
                }
            }
        }
    }

    private void toUpper() {
        if (null != mRootView) {
            ToggleButton tb = (ToggleButton) mRootView.findViewById(R.id.kb_shift);
            tb.setOnClickListener(this);
            // Setting the state directly keeps the toggle in step when this is called from
            // anywhere other than a shift tap.
            tb.setChecked(true);
            TableLayout tableLayout = (TableLayout) mRootView.findViewById(R.id.letter_table);
            for (int i = 0; i < tableLayout.getChildCount(); i++) {
                TableRow row = (TableRow) tableLayout.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    View button = row.getChildAt(j);
                    if (button.getId() == R.id.kb_self) {
                        ((Button) button).setText(((Button) button).getText().toString().toUpperCase());
                    }
                }
            }
        }
    }

    private void toLower() {
        if (null != mRootView) {
            ToggleButton tb = (ToggleButton) mRootView.findViewById(R.id.kb_shift);
            tb.setOnClickListener(this);
            // Setting the state directly keeps the toggle in step when this is called from
            // anywhere other than a shift tap.
            tb.setChecked(false);
            TableLayout tableLayout = (TableLayout) mRootView.findViewById(R.id.letter_table);
            for (int i = 0; i < tableLayout.getChildCount(); i++) {
                TableRow row = (TableRow) tableLayout.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    View button = row.getChildAt(j);
                    if (button.getId() == R.id.kb_self) {
                        ((Button) button).setText(((Button) button).getText().toString().toLowerCase());
                    }
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Hiding resets to lower case, so the keyboard always shows unshifted.
            toLower();
        }
    }

    @Override
    public void onDetach() {
        // Dropping the parent reference means later clicks reach no receiver.
        mKBInterface = null;
        super.onDetach();
    }
}
