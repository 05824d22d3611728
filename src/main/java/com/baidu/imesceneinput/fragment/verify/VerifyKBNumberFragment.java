/*
 * Shows a numeric keypad from fragment_verify_kbnumber and passes its presses to the host activity
 * through KBInterface. onAttach takes the host as the listener. onCreateView wires the kb_delete
 * key and every table cell with id kb_self to the one onClick. onDetach drops the host, so presses
 * while detached are ignored. The two string arguments are only read into fields in onCreate.
 */
package com.baidu.imesceneinput.fragment.verify;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.fragment.SIBaseFragment;
import com.baidu.imesceneinput.fragment.input.KBInterface;
import com.baidu.imesceneinput.utils.BDLog;

/**
 * Digit pad for the connect code. The host activity implements KBInterface: a digit goes to
 * onTextClick, which appends it to the code field, and delete goes to onDelete.
 */
public class VerifyKBNumberFragment extends SIBaseFragment implements View.OnClickListener {
    public static final String TAG = "VerifyKBNumberFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private KBInterface mKBInterface;

    public VerifyKBNumberFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments go into a Bundle because the system rebuilds the fragment with the empty
     * constructor and no other state. onCreate reads them back from that Bundle.
     */
    public static VerifyKBNumberFragment newInstance(String param1, String param2) {
        VerifyKBNumberFragment fragment = new VerifyKBNumberFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host lacks the interface, mKBInterface stays null and onClick ignores every key
        // instead of throwing.
        if (context instanceof KBInterface) {
            mKBInterface = (KBInterface) context;
        } else {
            BDLog.e(TAG, "host does not implement KBInterface");
        }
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
        View view = inflater.inflate(R.layout.fragment_verify_kbnumber, container, false);
        view.findViewById(R.id.kb_delete).setOnClickListener(this);
        TableLayout tableLayout = (TableLayout) view.findViewById(R.id.verify_number_table);
        // All digit keys share the id kb_self, so findViewById would return only the first one;
        // the keys are found by walking rows and cells instead. The cast requires every child of
        // the table to be a TableRow.
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View button = row.getChildAt(j);
                if (button.getId() == R.id.kb_self) {
                    button.setOnClickListener(this);
                }
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (null == mKBInterface) {
            return;
        }
        if (v.getId() == R.id.kb_delete) {
            mKBInterface.onDelete();
        } else if (v.getId() == R.id.kb_self) {
            // The key's own label is the text sent, so a key labelled 7 sends "7"; the cast
            // requires every kb_self view to be a Button.
            mKBInterface.onTextClick(((Button) v).getText().toString());
        }
    }

    @Override
    public void onDetach() {
        // Clearing the reference stops the fragment from holding the activity, and the null check
        // in onClick drops any later click.
        mKBInterface = null;
        super.onDetach();
    }
}
